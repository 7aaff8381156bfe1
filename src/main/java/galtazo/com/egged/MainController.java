/*
 * Holds one RfConverter for the activity's lifetime and relays its callbacks as events. The SDK is
 * created lazily by activityCreated or initSDK, started and stopped with resume and pause, and
 * released on destroy, after which the events are replaced. The payment flow calls preparePayment
 * to pick a converter and padData to set the text, then createQr or pay. SDK callbacks go through
 * raise to reach the main thread, while events fired from the activity's own calls run directly.
 */
package galtazo.com.egged;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lannetro.rfconvertor.convertor.IRFConverterListener;
import com.lannetro.rfconvertor.convertor.RFCResult;
import com.lannetro.rfconvertor.convertor.RfConverter;
import com.lannetro.rfconvertor.convertor.entities.CValidation;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.tools.helpers.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Drives the RfConverter SDK for MainActivity: creates it with the app's settings (res/values/settings.xml),
 * logs in with the app's account, follows the activity's lifecycle and turns the SDK's callbacks into the
 * five events that the activity observes.
 */
public class MainController implements IRFConverterListener {
    private static final String TAG = "MainController";
    // The converter command that carries the payment data.
    private static final byte PAY_COMMAND = 0x01;
    /**
     * Never cleared, so the controller outlives activities; only its SDK and events are reset.
     */
    private static MainController sInstance;

    // Replaced when the activity is destroyed, so a new activity does not find the old one's observers.
    public Event<MainController> permissionEvent = new Event<>(this);
    public Event<MainController> loginEvent = new Event<>(this);
    public Event<MainController> loginExpireEvent = new Event<>(this);
    public Event<MainController> dataTransactionEvent = new Event<>(this);
    public Event<MainController> unhandleEvent = new Event<>(this);

    // The SDK calls back while its constructor runs, before this field is assigned.
    private RfConverter mRfConverter;
    /**
     * Set when a login starts and cleared by onLogin or activityDestroyed, so repeated initSDK
     * calls do not send a second login.
     */
    private boolean mLoginPending;
    /**
     * Stays -1 until preparePayment picks a converter; pay sends whatever value is stored.
     */
    private int mConverterId = -1;
    /**
     * Empty until padData runs, so a pay before that sends no data bytes.
     */
    private String mPaymentData = "";

    public static MainController getInstance() {
        if (sInstance == null) sInstance = new MainController();
        return sInstance;
    }

    public void activityCreated() {
        createSdk();
    }

    // Called once the location settings are confirmed: logs in unless a user is stored or a login is under way.
    public void initSDK() {
        createSdk();
        // mRfConverter is null here when createSdk failed, and then no login is tried.
        if (mRfConverter != null && mRfConverter.getLoggedUser() == null && !mLoginPending) {
            Resources res = AppController.getIstance().getResources();
            // Set before the call, so an onLogin raised during login clears it and is not
            // overwritten afterwards.
            mLoginPending = true;
            mRfConverter.login(res.getString(R.string.login_username), res.getString(R.string.login_password));
        }
    }

    public void activityResumed() {
        if (mRfConverter != null) mRfConverter.start();
    }

    public void activityPaused() {
        if (mRfConverter != null) mRfConverter.stop();
    }

    // The SDK was stopped by activityPaused, which always comes first.
    public void activityDestroyed() {
        if (mRfConverter != null) {
            mRfConverter.release(this);
            // Cleared so the next activityCreated or initSDK builds a new SDK.
            mRfConverter = null;
        }
        // A login still running on the released SDK must not block the next activity's login.
        mLoginPending = false;
        permissionEvent = new Event<>(this);
        loginEvent = new Event<>(this);
        loginExpireEvent = new Event<>(this);
        dataTransactionEvent = new Event<>(this);
        unhandleEvent = new Event<>(this);
    }

    public RfConverter getRfConverter() {
        return mRfConverter;
    }

    public ArrayList<Integer> getVisibleDevices() {
        // An empty list instead of null lets callers iterate before the SDK exists.
        return mRfConverter == null ? new ArrayList<Integer>() : mRfConverter.getVisibleConverters();
    }

    public void preparePayment(int converterId) {
        mConverterId = converterId;
    }

    // The typed phone is the payment data, shown as a QR code or sent to a converter.
    public void padData(String phone) {
        mPaymentData = phone;
    }

    public Bitmap createQr() {
        try {
            // Width and height 0 leave the matrix at the QR code's own size.
            return BarCodeHelper.createBitmap(new QRCodeWriter().encode(mPaymentData, BarcodeFormat.QR_CODE, 0, 0));
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "QR code not created", e);
            return null;
        }
    }

    public void pay() {
        if (mRfConverter == null) {
            // Reports SDK_NOT_READY with the same argument shape as onDataTransaction (result,
            // amount 0, empty message list), so observers handle both alike; this runs on the
            // caller's thread, not through raise.
            dataTransactionEvent.invokeAll(RFCResult.SDK_NOT_READY, 0, new ArrayList<String>());
            return;
        }
        ArrayList<Byte> data = new ArrayList<>();
        for (char c : mPaymentData.toCharArray()) {
            // Each char is cast to one byte and keeps only its low 8 bits: "05" becomes 0x30 0x35.
            data.add((byte) c);
        }
        // The command list holds the single PAY_COMMAND byte, boxed as a Byte by Arrays.asList.
        mRfConverter.performDataTransaction(new ArrayList<>(Arrays.asList(PAY_COMMAND)), data, mConverterId);
    }

    private void createSdk() {
        // Returns early so activityCreated and initSDK can both call this without building a
        // second SDK.
        if (mRfConverter != null) return;
        AppController context = AppController.getIstance();
        try {
            Resources res = context.getResources();
            // The key, slot, token name and token come from resources; a missing resource throws
            // inside the try and is reported like an SDK failure.
            mRfConverter = new RfConverter(res.getString(R.string.sdk_app_key), this, res.getInteger(R.integer.sdk_slot),
                    res.getString(R.string.sdk_token_name), res.getString(R.string.sdk_token), context);
        } catch (Throwable t) {
            // The SDK stays null; the event hides the activity's spinner.
            Log.e(TAG, "SDK not created", t);
            unhandleEvent.invokeAll(RFCResult.SDK_NOT_READY, String.valueOf(t.getMessage()));
        }
    }

    // The activity's observers touch views, so events raised off the main thread are posted to it.
    private static void raise(final Event<MainController> event, final Object... args) {
        // On the main thread the observers run at once, so they see the event before raise
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            event.invokeAll(args);
        } else {
            // The event object is captured now, so a post still pending when activityDestroyed
            // swaps the events goes to the old observers.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    event.invokeAll(args);
                }
            });
        }
    }

    @Override
    public void onPermissionRequired(String[] permissions) {
        // The array is wrapped in an ArrayList so it travels as one argument; a String[] passed
        // directly would spread into the varargs.
        raise(permissionEvent, new ArrayList<>(Arrays.asList(permissions)));
    }

    @Override
    public void onLoginExpired() {
        raise(loginExpireEvent);
    }

    @Override
    public void onLogin(RFCResult rfcResult) {
        // Cleared before raising, so a loginEvent observer that calls initSDK can start a new
        // login.
        mLoginPending = false;
        raise(loginEvent, rfcResult);
    }

    @Override
    public void onDataTransaction(RFCResult rfcResult, int from, ArrayList<Byte> data) {
        // The amount and messages of a reply have no known format; the activity shows the result only.
        raise(dataTransactionEvent, rfcResult, 0, new ArrayList<String>());
    }

    @Override
    public void onUncaughtEvent(RFCResult rfcResult, String message) {
        raise(unhandleEvent, rfcResult, message);
    }

    @Override
    public void onException(Exception e, String result) {
        // Only logged; no event reaches the activity.
        Log.e(TAG, result, e);
    }

    @Override
    public void onGroupModeExpire() {
    }

    @Override
    public void onMoveAccount(RFCResult rfcResult) {
    }

    @Override
    public void onTagStatusChanged(ArrayList<Long> unregisteredTags) {
    }

    @Override
    public void onMagnetTouch() {
    }

    @Override
    public void onMagnetUnTouch() {
    }

    @Override
    public void onBtStatusChanged(boolean isBtEnabled) {
    }

    @Override
    public void onBackupCompleted(RFCResult rfcResult) {
    }

    @Override
    public void onRestoreCompleted(RFCResult rfcResult) {
    }

    @Override
    public void onLogout(RFCResult rfcResult) {
    }

    @Override
    public void onRegister(RFCResult rfcResult) {
    }

    @Override
    public void onForgotPassword(RFCResult rfcResult) {
    }

    @Override
    public void onPasswordChange(RFCResult rfcResult) {
    }

    @Override
    public void onPasswordReset(RFCResult rfcResult) {
    }

    @Override
    public void onActivated(RFCResult rfcResult) {
    }

    @Override
    public void onTagTypes(RFCResult rfcResult, ArrayList<RFCTagType> convertorTagTypes) {
    }

    @Override
    public void onHistory(RFCResult rfcResult, HashMap<String, ArrayList<Byte>> historyData) {
    }

    @Override
    public void onPreConnect(RFCResult rfcResult, int converterId) {
    }

    @Override
    public void onConnect(int converterId) {
    }

    @Override
    public void onPreloadCompleted(RFCResult rfcResult, int converterId) {
    }

    @Override
    public void onTransaction(RFCResult rfcResult, int convertorId, RFCTag rfcTag, HashMap<String, ArrayList<Byte>> eventsData) {
    }

    @Override
    public void onAckReceive(RFCResult rfcResult) {
    }

    @Override
    public void onExecute(RFCResult rfcResult, int type, RFCTag rfcTag, HashMap<String, ArrayList<Byte>> logs) {
    }

    @Override
    public void onDisconnect(RFCResult rfcResult, int converterId) {
    }

    @Override
    public void onTagIssued(RFCResult rfcResult, RFCTag rfcTag) {
    }

    @Override
    public void onTagUpdate(RFCResult rfcResult, RFCTag rfcTag) {
    }

    @Override
    public void onTagQueried(RFCResult rfcResult, RFCTag rfcTag) {
    }

    @Override
    public void onTagRemoved(RFCResult rfcResult, RFCTag rfcTag) {
    }

    @Override
    public void onTagRefund(RFCResult rfcResult, RFCTag rfcTag) {
    }

    @Override
    public void onClientUpdated(RFCResult rfcResult) {
    }

    @Override
    public void onTripValidation(RFCResult rfcResult, int convertorId, CValidation cValidation) {
    }

    @Override
    public void onLocationStatusChanged(boolean isEnabled) {
    }

    @Override
    public void onNfcStatusChanged(boolean isNfcEnabled) {
    }

    @Override
    public void onBLEScanningStateChanged(boolean isScanning) {
    }

    @Override
    public void onTouch(int from, boolean isTouched) {
    }

    @Override
    public void onUntouch() {
    }

    @Override
    public void onBleScanningExpire(long timeStamp) {
    }

    @Override
    public void onBleDenied() {
    }
}
