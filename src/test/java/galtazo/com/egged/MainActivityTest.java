package galtazo.com.egged;

import static com.lannetro.rfconvertor.convertor.SdkHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lannetro.rfconvertor.convertor.SdkHarness;
import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;
import com.lannetro.rfconvertor.account.auth.RfidResponse;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.tools.helpers.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs as its user runs them: MainActivity's views driven by touch, through MainController
 * and RfConverter, with the backend and converter stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class MainActivityTest {
    // Ten digits, the only length the entry accepts.
    private static final String PHONE = "0521234567";

    private BackendServer backend;
    private ConverterDevice converter, other;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; it is not destroyed twice.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (converter != null) converter.stop();
        if (other != null) other.stop();
        if (backend != null) backend.stop();
        // Runs whatever the stops posted, before the next test starts.
        idle(0);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Starts the app on a phone with a magnetometer and Bluetooth on. The backend stand-in gets a free port, which the
     * app's endpoint setting is pointed at; when it is to be down, nothing listens there.
     */
    private void launch(boolean granted, boolean backendUp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app requests, so start-up does not ask for them.
        if (granted) {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        // Started even when it is to be down, so the app is pointed at a port where nothing then
        // listens.
        if (backend == null) {
            backend = SdkHarness.startBackend();
            if (!backendUp) backend.stop();
        }
        SdkHarness.addMagnetometer();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the start-up work that setup posted.
        idle(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked: a wrong type for the id fails with ClassCastException where the result is
        // assigned.
        return (T) activity.findViewById(id);
    }

    /** Lets time pass, on the wall clock too, so that answers from other threads reach the main looper. */
    private static void pass(long ms) throws InterruptedException {
        // Sleeps as well as idling, since other threads run on the wall clock while idle only
        // moves the looper's clock.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            idle(10);
        }
    }

    /** Lets time pass until the condition holds, for 5 s at most. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 10 ms give about 5 s on both clocks.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pass(10);
        }
        // Checked once more, so a condition that turned true on the last step counts.
        return condition.getAsBoolean();
    }

    private static void locationOn(boolean on) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /** The location settings screen, when the app has opened it since the last look. */
    private Intent settingsScreen() {
        // Drains every activity started since the last call, so a second call returns null unless
        // the app opened the screen again.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.intent.getAction())) return started.intent;
        }
        return null;
    }

    private boolean spinnerShown() {
        return view(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    /** A finger on the view's middle; dragged down by dy pixels when dy is not 0. */
    private void touch(View v, int dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For a drag the finger starts 1 px below the view's top, so the pull runs from its edge;
        // a tap lands in the middle.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + (dy == 0 ? v.getHeight() / 2f : 1);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, spread the drag evenly: a dy of 400 moves 40 px per step.
        for (int i = 1; i <= 10 && dy != 0; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // 600 ms lets click handlers and short animations finish.
        idle(600);
    }

    private void tap(int id) {
        touch(view(id), 0);
    }

    private void type(String phone) {
        ((EditText) view(R.id.et_phone)).setText(phone);
        idle(0);
    }

    private ArrayList<String> rows() {
        RecyclerView list = view(R.id.rv_devices);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            // Bold marks the chosen row; the typeface is compared by identity.
            rows.add(row.getText() + (row.getTypeface() == Typeface.DEFAULT_BOLD ? " (bold)" : ""));
        }
        return rows;
    }

    private static String lastToast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    // ------------------------------------------------------------------ start-up

    /** Missing permissions are asked for; one refused shows the message, all granted goes on to the location check. */
    @Test
    public void missingPermissionsAreAskedForAndTheAnswerIsHandled() throws Exception {
        // Location is off, so the settings screen is the sign that the app went on to the location
        // check.
        locationOn(false);
        launch(false, false);
        // This first look also drains what start-up opened, so the next look sees only what the
        // answer opens.
        assertNotNull(settingsScreen());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] answer = new int[request.requestedPermissions.length];
        // Only the first permission is refused; the other entries stay 0, which is
        // PERMISSION_GRANTED.
        answer[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
        idle(0);
        assertEquals("Permissions are missing", lastToast());
        assertNull(settingsScreen());

        // Granted in the shadow too, so any check after the answer agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A zero-filled array means every permission is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle(0);
        assertNotNull(settingsScreen());
    }

    /** Location off opens the location settings screen; its answer logs in with the app's account, and the spinner hides. */
    @Test
    public void locationOffOpensTheSettingsAndItsResultLogsIn() throws Exception {
        locationOn(false);
        launch(true, true);
        Intent settings = settingsScreen();
        assertNotNull(settings);
        // With location still off, login waits: half a second later the spinner is up and no user
        // is logged in.
        pass(500);
        assertTrue(spinnerShown());
        assertNull(MainController.getInstance().getRfConverter().getLoggedUser());

        // Location goes on before the result, so the check that the result starts passes.
        locationOn(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(await(() -> !spinnerShown()));
        // Logged in under the app's account name.
        assertEquals("egged-service", MainController.getInstance().getRfConverter().getLoggedUser());
        // A successful login shows no toast.
        assertNull(lastToast());
    }

    /** A login that fails (no backend) hides the spinner and tells why. */
    @Test
    public void failedLoginShowsTheReason() throws Exception {
        launch(true, false);
        assertTrue(await(() -> !spinnerShown()));
        // The toast carries the status name of the failed request.
        assertEquals("Unable to login: NETWORK_FAILED", lastToast());
    }

    /** A rooted phone is told that the app can't be used there. */
    @Test
    public void rootedPhoneShowsTheMessage() throws Exception {
        // A build tagged test-keys counts as rooted.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        launch(true, false);
        assertTrue(ShadowToast.showedToast("מכשיר רוט. לא ניתן להשתמש באפליקציה"));
        // No spinner is left up on a rooted phone.
        assertFalse(spinnerShown());
    }

    // ------------------------------------------------------------------ phone entry and QR

    /** Ten digits enable both buttons (enabled background, 5 dp elevation); nine, eleven or a non-phone don't; the number is back at the next start. */
    @Test
    public void tenDigitsEnableTheButtonsAndAreKept() throws Exception {
        launch(true, false);
        CustomButton qr = view(R.id.btn_qr), ble = view(R.id.btn_ble);
        // Index 0 is the disabled background, index 1 the enabled one, picked by ok.
        int[] states = {R.drawable.button_ds_bg, R.drawable.button_en_bg};
        // Nine digits, eleven, letters with dashes, and the valid number last, so the buttons end
        // up enabled.
        for (String entry : new String[]{"052123456", "05212345678", "052-ab-4567", PHONE}) {
            type(entry);
            boolean ok = entry.equals(PHONE);
            for (CustomButton button : new CustomButton[]{qr, ble}) {
                assertEquals(entry, ok, button.isEnabled());
                // The background is checked by the drawable resource it was made from.
                assertEquals(entry, states[ok ? 1 : 0], shadowOf(button.getBackground()).getCreatedFromResId());
                // Elevation is compared in pixels through dpToPx, with no tolerance.
                assertEquals(entry, DpUtils.dpToPx(ok ? 5 : 0), button.getElevation(), 0);
            }
        }
        // Destroying the activity keeps the number; the next launch must show it.
        controller.pause().stop().destroy();

        launch(true, false);
        assertEquals(PHONE, ((EditText) view(R.id.et_phone)).getText().toString());
        assertTrue(view(R.id.btn_qr).isEnabled());
    }

    /** The QR button shows the phone as a QR code; with an empty or invalid entry it does nothing. */
    @Test
    public void qrButtonShowsThePhoneAsQrCode() throws Exception {
        launch(true, false);
        for (String entry : new String[]{"", "05212"}) {
            type(entry);
            tap(R.id.btn_qr);
            assertEquals(View.INVISIBLE, view(R.id.v_qr_code).getVisibility());
        }
        type(PHONE);
        tap(R.id.btn_qr);
        assertEquals(View.VISIBLE, view(R.id.v_qr_code).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.v_main_menu).getVisibility());

        // Decoding the bitmap checks the code's content, not just that a view became visible.
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // seen over the view's white background
            pixels[i] = (pixels[i] >>> 24) == 0 ? 0xFFFFFFFF : pixels[i];
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // PURE_BARCODE tells the reader the image is the code alone, with nothing around it to
        // search.
        assertEquals(PHONE, new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    // ------------------------------------------------------------------ converters

    /** With none in range the list says "no device" and pay is off; pulled down once one is in range, it lists it, bold and chosen. */
    @Test
    public void bleButtonListsTheConvertersInRange() throws Exception {
        launch(true, true);
        // Login must finish before the list is opened.
        assertTrue(await(() -> !spinnerShown()));
        type(PHONE);
        tap(R.id.btn_ble);
        assertEquals(View.VISIBLE, view(R.id.v_converters).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_no_device).getVisibility());
        assertFalse(view(R.id.btn_pay).isEnabled());
        assertEquals(0, rows().size());

        // Started after the list opened, so only a pull-down refresh can find it.
        converter = ConverterDevice.start(7, "C0:FF:EE:00:00:07");
        // Gives its advertising time to reach the scan.
        idle(300);
        SwipeRefreshLayout pull = view(R.id.srl_devices);
        // A 400 px drag down from the top starts the refresh.
        touch(pull, 400);
        assertTrue(pull.isRefreshing());
        // the end of the spinner's animation, which tells the listener (Robolectric never ends a view animation)
        ((Animation.AnimationListener) ReflectionHelpers.getField(pull, "mRefreshListener")).onAnimationEnd(null);
        idle(0);
        assertFalse(pull.isRefreshing());
        // The only row is chosen and shown bold.
        assertEquals(Collections.singletonList("Converter 7 (bold)"), rows());
        assertEquals(View.GONE, view(R.id.tv_no_device).getVisibility());
        assertTrue(view(R.id.btn_pay).isEnabled());
    }

    /** Tapping a row chooses it; pay sends the phone to that converter, not to the other one in range, shows the result and reads the list again. */
    @Test
    public void payingSendsThePhoneToTheChosenConverter() throws Exception {
        launch(true, true);
        assertTrue(await(() -> !spinnerShown()));
        converter = ConverterDevice.start(8, "C0:FF:EE:00:00:08");
        other = ConverterDevice.start(7, "C0:FF:EE:00:00:07");
        idle(300);
        type(PHONE);
        tap(R.id.btn_ble);
        // 7 is listed first although 8 started first, and the first row starts chosen.
        assertEquals(Arrays.asList("Converter 7 (bold)", "Converter 8"), rows());
        // Row 1 is converter 8.
        touch(((RecyclerView) view(R.id.rv_devices)).getChildAt(1), 0);
        assertEquals(Arrays.asList("Converter 7", "Converter 8 (bold)"), rows());

        // performClick, not tap, because tap idles 600 ms and the spinner must be checked before
        // the payment runs.
        view(R.id.btn_pay).performClick();
        assertTrue(spinnerShown());
        assertFalse(view(R.id.btn_pay).isEnabled());
        assertTrue(await(() -> !spinnerShown()));
        assertEquals("SUCCESS", lastToast());
        assertTrue(view(R.id.btn_pay).isEnabled());
        // The other converter got no command at all.
        assertNull(other.commands.lastCommand);
        assertEquals(CommandType.DATA_TRANSACTION, converter.commands.lastCommand);
        // the converter's data line answers with what it got: the phone
        ArrayList<Byte> answered = ((RfidResponse) ReflectionHelpers.getStaticField(RfidResponse.class, "instance")).getData();
        assertEquals(PHONE, new String(CryptoUtils.toByteArray(answered), StandardCharsets.US_ASCII));
        // After paying the app reads the list again; both converters are still in it.
        idle(500);
        assertEquals(2, rows().size());
    }

    /** A tapped row is reported with its own position. */
    @Test
    public void tappedRowIsReportedWithItsPosition() throws Exception {
        launch(true, false);
        type(PHONE);
        tap(R.id.btn_ble);
        ArrayList<Integer> positions = new ArrayList<>();
        // A fresh adapter replaces the activity's one; its listener records the reported
        // positions.
        DeviceAdapter adapter = new DeviceAdapter(activity, (id, position) -> positions.add(position));
        RecyclerView list = view(R.id.rv_devices);
        list.setAdapter(adapter);
        adapter.setItems(Arrays.asList(7, 8));
        idle(0);
        // Only the tap below is counted.
        positions.clear();
        touch(list.getChildAt(1), 0);
        assertEquals(Integer.valueOf(1), positions.get(0));
        // A tapped row must never be reported as NO_POSITION.
        assertFalse(positions.contains(RecyclerView.NO_POSITION));
    }

    // ------------------------------------------------------------------ back

    /** The back buttons and the system back close the QR and converter screens; from the menu back leaves and releases the SDK. */
    @Test
    public void backClosesTheScreensThenLeaves() throws Exception {
        launch(true, false);
        type(PHONE);
        tap(R.id.btn_qr);
        tap(R.id.btn_back_qr);
        assertEquals(View.INVISIBLE, view(R.id.v_qr_code).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.v_main_menu).getVisibility());
        tap(R.id.btn_ble);
        tap(R.id.btn_back_converters);
        assertEquals(View.INVISIBLE, view(R.id.v_converters).getVisibility());
        tap(R.id.btn_ble);
        // System back closes the converter screen as its back button does.
        pressBack();
        assertEquals(View.INVISIBLE, view(R.id.v_converters).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.v_main_menu).getVisibility());
        assertFalse(activity.isFinishing());

        pressBack();
        assertTrue(activity.isFinishing());
        // Receivers stay registered while the activity finishes; they go only when it is
        // destroyed.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        controller.pause().stop().destroy();
        // Destroying the activity releases the SDK: the controller no longer holds a converter.
        assertNull(MainController.getInstance().getRfConverter());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    private void pressBack() {
        // Sends both the down and the up event, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }
}
