package galtazo.com.egged;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its Android host: {@code mvn -B test -Dtest=StartApp}. The backend and a
 * converter (id 7) are the stand-ins in stubs/, and the user has granted the manifest's permissions. MainActivity
 * goes through its real lifecycle; then a phone number is typed and shown as a QR code, and paid with at the
 * converter. Each screen's visible views and the latest toast are printed and its window is written to
 * target/NAME.png (main-activity, qr, converters, paid).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class StartApp {

    // The converter and backend are started before the app and stopped in a finally block even
    // when the run fails, so the next test can bind them again. The converter is stopped first,
    // the reverse of the start order.
    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer().start();
        // The app should find Bluetooth switched on when it starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConverterDevice converter = ConverterDevice.start(7, "C0:FF:EE:00:00:07");
        try {
            runApp();
        } finally {
            converter.stop();
            backend.stop();
        }
    }

    private static void runApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This grants every permission the manifest requests, so the app's runtime checks pass
        // without a dialog.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // setup() takes the activity through create, start, postCreate, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app runs for 2 s, so that answers from other threads (the login's) reach the main looper.
        run(2000);
        show(activity, "main-activity");
        // The rider types a phone number, shows it as a QR code, goes back and pays at the converter in range.
        ((EditText) activity.findViewById(R.id.et_phone)).setText("0521234567");
        activity.findViewById(R.id.btn_qr).performClick();
        run(100);
        show(activity, "qr");
        // The rider goes back to the main screen first, because btn_ble is clicked there.
        activity.findViewById(R.id.btn_back_qr).performClick();
        activity.findViewById(R.id.btn_ble).performClick();
        run(100);
        show(activity, "converters");
        activity.findViewById(R.id.btn_pay).performClick();
        run(2000);
        show(activity, "paid");
    }

    // Each 100 ms step advances the looper clock and also sleeps for real. This lets posted delays
    // and background threads both progress. ms is rounded up to steps: run(2000) takes 20 steps,
    // and run(150) takes 2 steps (200 ms). The closing idle() runs whatever has become due by
    // then.
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Prints the screen's visible views and the latest toast, and writes the window to target/NAME.png.
    private static void show(MainActivity activity, String name) throws Exception {
        System.out.println("---- " + name);
        View decor = activity.getWindow().getDecorView();
        print(decor);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        // createBitmap throws when the window has not been laid out (width or height 0).
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    // Prints each visible view that has an id or a text, with its id name and text.
    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (view.getId() != View.NO_ID || text != null) {
            String id;
            try {
                // An id with no resource entry throws, so it is printed in hex instead.
                id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = Integer.toHexString(view.getId());
            }
            System.out.println(id + " (" + view.getClass().getSimpleName() + ")" + (text == null ? "" : ": \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
