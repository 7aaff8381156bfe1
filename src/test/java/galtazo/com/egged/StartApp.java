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
 * goes through its real lifecycle, then each visible view is printed and the window is written to
 * target/main-activity.png; the latest toast, if any, is printed too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer().start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConverterDevice converter = ConverterDevice.start(7, "C0:FF:EE:00:00:07");
        try {
            run();
        } finally {
            converter.stop();
            backend.stop();
        }
    }

    private static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app runs for 2 s, so that answers from other threads (the login's) reach the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        print(decor);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "main-activity.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    // Prints each visible view that has an id or a text, with its id name and text.
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (view.getId() != View.NO_ID || text != null) {
            String id;
            try {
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
