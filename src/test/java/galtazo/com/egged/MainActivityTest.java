package galtazo.com.egged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMainMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        assertTrue(activity.findViewById(R.id.et_phone) instanceof EditText);
        assertTrue(activity.findViewById(R.id.et_phone).isShown());
        assertTrue(activity.findViewById(R.id.btn_qr).isShown());
        assertTrue(activity.findViewById(R.id.btn_ble).isShown());
        TextView version = (TextView) activity.findViewById(R.id.tv_version);
        assertTrue(version.isShown());
        assertEquals("Version: 1.0(8)", version.getText().toString());
        controller.pause().stop().destroy();
    }
}
