/*
 * Runs a single screen where the user enters a 10-digit phone number and then either shows a QR
 * code or picks a nearby device from a list and pays through it. onCreate binds the views,
 * attaches observers to the MainController singleton's events and forwards each lifecycle step to
 * it. Those events then drive permission requests, the progress bar, toasts and refreshing the
 * device list. Three panels (main menu, device list, QR) are swapped by visibility, and Back
 * returns to the main menu. The location settings check must pass, directly or through the system
 * dialog, before initSDK and activityResumed are called.
 */
package galtazo.com.egged;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.lannetro.rfconvertor.convertor.RFCResult;
import com.lannetro.tools.helpers.Event;

import java.util.ArrayList;

import galtazo.com.egged.genericrecycler.listener.OnEntityClickListener;

public class MainActivity extends AppCompatActivity implements OnEntityClickListener<Integer, Integer>, CustomOnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Matched in onRequestPermissionsResult so that results of any other permission request are
     * ignored here.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * Passed to startResolutionForResult in turnOnLocation and checked in onActivityResult to
     * recognise the location dialog's answer.
     */
    private static final int LOCATION_SETTINGS_REQUEST = 102;
    /**
     * Preference key under which the phone text is saved on every change and read back in
     * initViews.
     */
    private static final String KEY_PHONE = "key_phone";
    private static final String TAG = "MainActivity";
    /**
     * Filled by ButterKnife.bind in onCreate, so these views are null before that call.
     */
    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.btn_qr)
    CustomButton mBtnQr;
    @BindView(R.id.tv_or)
    TextView mTvOr;
    @BindView(R.id.btn_ble)
    CustomButton mBtnBle;
    @BindView(R.id.iv_qr)
    ImageView mIvQr;
    @BindView(R.id.rv_devices)
    RecyclerView mRvDevices;
    @BindView(R.id.btn_pay)
    Button mBtnPay;
    @BindView(R.id.v_main_menu)
    View mViMainMenu;
    @BindView(R.id.v_converters)
    View mViConverters;
    @BindView(R.id.v_qr_code)
    View mViQrCode;
    @BindView(R.id.srl_devices)
    SwipeRefreshLayout mSrlDevices;
    @BindView(R.id.tv_no_device)
    TextView mTvNoDevice;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.btn_back_converters)
    ImageView mIvBackConverters;
    @BindView(R.id.btn_back_qr)
    ImageView mIvBackQr;
    @BindView(R.id.tv_version)
    TextView mTvVersion;
    private MainController mMainController;
    private DeviceAdapter mDeviceAdapter;
    private SharedPreferences mSharedPreferences;
    /**
     * Expects objects[0] to be an ArrayList of permission names and copies it into the String[]
     * that requestPermissions needs; for example, a list of two names becomes an array of length
     * 2.
     */
    private Event.Observer<MainController> permissionObserver = new Event.Observer<MainController>(this) {
        @Override
        public void action(MainController mainController, Object... objects) {
            ArrayList< String > permissions = (ArrayList<String>) objects[ 0 ];
            String[] strings = new String[ permissions.size() ];
            for (int i = 0; i < permissions.size(); i++) {
                strings[i] = permissions.get(i);
            }
            // requestPermissions exists only from API 23, so on older devices nothing is requested
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(strings, PERMISSION_REQUEST_CODE);
            }
        }
    };

    /**
     * Receives the login result as objects[0] and hides the progress bar shown in onCreate; any
     * result other than SUCCESS is shown by enum name.
     */
    private Event.Observer<MainController> loginObserver = new Event.Observer<MainController>(this) {
        @Override
        public void action(MainController mainController, Object... objects) {
            RFCResult rfcResult = ( RFCResult ) objects[ 0 ];
            displayProgressBar(false);
            if (rfcResult != RFCResult.SUCCESS) {

                Toast.makeText(MainActivity.this, "Unable to login: " + rfcResult.name(), Toast.LENGTH_SHORT).show();
            }

        }
    };

    private Event.Observer<MainController> loginExpireObserver = new Event.Observer<MainController>(this) {
        @Override
        public void action(MainController mainController, Object... objects) {


        }
    };

    /**
     * Payload is [RFCResult, int, ArrayList<String>]; it ends the payment started by the pay
     * button by hiding the progress bar and re-enabling that button.
     */
    private Event.Observer<MainController> dataTransactionObserver = new Event.Observer<MainController>(this) {
        @Override
        public void action(MainController mainController, Object... objects) {
            RFCResult rfcResult = ( RFCResult ) objects[ 0 ];
            int amount = ( int ) objects[ 1 ];
            ArrayList<String> msg = ( ArrayList< String > ) objects[ 2 ];
            displayProgressBar(false);
            mBtnPay.setEnabled(true);
            // After 500 ms the list is reloaded and the pay button is enabled only if at least one
            // device remains, the same rule used in onRefresh and for btn_ble.
            mBtnPay.postDelayed(() -> {
                ArrayList<Integer> visibleDevices = mMainController.getVisibleDevices();
                mDeviceAdapter.setItems(visibleDevices);
                if (visibleDevices.size() == 0) {
                    mTvNoDevice.setVisibility(View.VISIBLE);
                    mBtnPay.setEnabled(false);

                } else {
                    mTvNoDevice.setVisibility(View.GONE);
                    mBtnPay.setEnabled(true);
                }
            }, 500);


            Toast.makeText(MainActivity.this, rfcResult.name(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Shows a long warning toast only for DEVICE_ROOTED, but hides the progress bar for every
     * result.
     */
    private Event.Observer<MainController> unhandleObserver = new Event.Observer<MainController>(this) {
        @Override
        public void action(MainController mainController, Object... objects) {
            RFCResult rfcResult = (RFCResult) objects[0];
            if (rfcResult == RFCResult.DEVICE_ROOTED) {
                Toast.makeText(MainActivity.this, "מכשיר רוט. לא ניתן להשתמש באפליקציה", Toast.LENGTH_LONG).show();
            }
            displayProgressBar(false);
        }
    };
    /**
     * Enables the QR and BLE buttons only when the text matches Patterns.PHONE and is exactly 10
     * characters long; "1234567890" enables them, while a 9-digit string fails the length check
     * and keeps them disabled.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            boolean enable = Patterns.PHONE.matcher(sequence).matches() && sequence.length() == 10;
            mBtnQr.setEnable(enable);
            mBtnBle.setEnable(enable);
            mTvOr.setEnabled(enable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Enabled buttons get a 5 dp shadow and disabled ones none; setElevation exists
                // only from API 21.
                int elevation = enable ? DpUtils.dpToPx(5) : DpUtils.dpToPx(0);
                mBtnQr.setElevation(elevation);
                mBtnBle.setElevation(elevation);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Views are bound first, so observers and listeners can touch them, and observers are attached
     * before activityCreated so that any event it raises finds them in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        mMainController = MainController.getInstance();
        mMainController.permissionEvent.attachObserver(permissionObserver);
        mMainController.loginEvent.attachObserver(loginObserver);
        mMainController.loginExpireEvent.attachObserver(loginExpireObserver);
        mMainController.dataTransactionEvent.attachObserver(dataTransactionObserver);
        mMainController.unhandleEvent.attachObserver(unhandleObserver);
        // The progress bar stays visible until a login or unhandled-result event hides it, or
        // until the check below finds a user already logged in.
        displayProgressBar(true);
        mMainController.activityCreated();
        // Must be set before initViews, which reads the saved phone number from it.
        mSharedPreferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
        initViews();
        // The location check and the logged-user check run only when the controller already holds
        // a converter.
        if (mMainController.getRfConverter() != null) {
            turnOnLocation();
            if (mMainController.getRfConverter().getLoggedUser() != null) {
                displayProgressBar(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK the SDK is started exactly as on the success path of turnOnLocation; on any other
        // result the check runs again, so the dialog reappears until location is enabled.
        if (requestCode == LOCATION_SETTINGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                mMainController.initSDK();
                mMainController.activityResumed();
            } else turnOnLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every lifecycle step is forwarded to the controller, which is shared rather than owned
        // by this activity.
        mMainController.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMainController.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMainController.activityDestroyed();
    }

    /**
     * Location setup proceeds only if every requested permission was granted; otherwise a toast is
     * shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean isAllGranted = true;
            // isAllGranted turns false at the first result that is not granted and stays false;
            // for example, [GRANTED, DENIED, GRANTED] gives false.
            for (int result : grantResults) {
                if (isAllGranted && result == PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = true;
                } else isAllGranted = false;
            }
            if (isAllGranted) {
                turnOnLocation();
            } else {
                Toast.makeText(this, "Permissions are missing", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Sets up a vertical device list with 1 dp light-gray dividers, hooks up all click, refresh
     * and text listeners, and restores the saved phone number.
     */
    private void initViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false);
        mRvDevices.setLayoutManager(layoutManager);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.LTGRAY);
        gradientDrawable.setSize(DpUtils.dpToPx(1), DpUtils.dpToPx(1));
        DividerItemDecorator dividerItemDecorator = new DividerItemDecorator(gradientDrawable);
        mRvDevices.addItemDecoration(dividerItemDecorator);
        mDeviceAdapter = new DeviceAdapter(this, this);
        mRvDevices.setAdapter(mDeviceAdapter);
        mEtPhone.addTextChangedListener(mTextWatcher);
        mBtnQr.setOnClickListener(this);
        mBtnBle.setOnClickListener(this);
        mSrlDevices.setOnRefreshListener(this);
        mBtnPay.setOnClickListener(this);
        mIvBackConverters.setOnClickListener(this);
        mIvBackQr.setOnClickListener(this);
        // Restoring the text fires mTextWatcher, so a saved valid number enables the buttons at
        // startup; the saving watcher is added only afterwards, so restoring does not write the
        // value back.
        mEtPhone.setText(mSharedPreferences.getString(KEY_PHONE, ""));
        mTvVersion.setText("Version: 1.0(8)");
        // Saves the phone text on every keystroke; apply writes the preference asynchronously.
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putString(KEY_PHONE, s.toString());
                edit.apply();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void displayProgressBar(boolean isDisplay) {
        mProgressBar.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks Play services whether the device's location settings satisfy a balanced-power request
     * with a 10 s interval and a 1 s fastest interval.
     */
    private void turnOnLocation() {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnCompleteListener(completedTask -> {
            try {
                // getResult rethrows a failed check as ApiException; reaching the next lines means
                // the settings already satisfy the request.
                completedTask.getResult(ApiException.class);
                Log.d("", "");
                mMainController.initSDK();
                mMainController.activityResumed();
            } catch (ApiException e) {
                switch (e.getStatusCode()) {
                    // Only RESOLUTION_REQUIRED is handled: it opens the system dialog, whose
                    // answer comes back through onActivityResult with LOCATION_SETTINGS_REQUEST.
                    // Any other status code leaves the screen as it is.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                            resolvableApiException.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_REQUEST);
                        } catch (IntentSender.SendIntentException ex) {

                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onItemClicked(Integer deviceId, Integer position) {
        // Only the device id is passed on. The position is ignored.
        mMainController.preparePayment(deviceId);
        // Choosing a device enables payment for it.
        mBtnPay.setEnabled(true);
    }

    @Override
    public void onViewClick(View view) {
        // Dispatches the clicks of every view that received this listener in initViews.
        switch (view.getId()) {
            case R.id.btn_qr:
                KeyboardUtils.hideKeyboard(this, mEtPhone);
                // The phone text is handed to the controller before the QR code is built from it;
                // a null bitmap keeps the main menu showing and displays a toast instead.
                mMainController.padData(mEtPhone.getText().toString());
                Bitmap bitmap = mMainController.createQr();
                if (bitmap != null) {
                    mIvQr.setImageBitmap(bitmap);
                    // The main menu is made INVISIBLE rather than GONE, so the layout keeps its
                    // space while the QR panel shows.
                    mViMainMenu.setVisibility(View.INVISIBLE);
                    mViQrCode.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(MainActivity.this, "Unable to create Qr code", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_pay:
                // The button stays disabled and the progress bar stays shown until
                // dataTransactionObserver reports the result.
                mBtnPay.setEnabled(false);
                displayProgressBar(true);
                mMainController.pay();
                break;
            case R.id.btn_back_converters:
            case R.id.btn_back_qr:
                onBackPressed();
                break;
            case R.id.btn_ble:
                KeyboardUtils.hideKeyboard(this, mEtPhone);
                // As with the QR code, the phone text is handed over first, then the device list
                // is read and shown; the pay button is enabled only if the list is not empty.
                mMainController.padData(mEtPhone.getText().toString());
                ArrayList<Integer> visibleDevices = mMainController.getVisibleDevices();
                mDeviceAdapter.setItems(visibleDevices);
                if (visibleDevices.size() == 0) {
                    mTvNoDevice.setVisibility(View.VISIBLE);
                    mBtnPay.setEnabled(false);

                } else {
                    mTvNoDevice.setVisibility(View.GONE);
                    mBtnPay.setEnabled(true);
                }
                mViMainMenu.setVisibility(View.INVISIBLE);
                mViConverters.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The QR or device panel closes back to the main menu, and only from the main menu does
        // the default back behaviour run.
        if (mViQrCode.getVisibility() == View.VISIBLE) {
            mViMainMenu.setVisibility(View.VISIBLE);
            mViQrCode.setVisibility(View.INVISIBLE);
        } else if (mViConverters.getVisibility() == View.VISIBLE) {
            mViConverters.setVisibility(View.INVISIBLE);
            mViMainMenu.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRefresh() {
        ArrayList<Integer> visibleDevices = mMainController.getVisibleDevices();
        mDeviceAdapter.setItems(visibleDevices);

        // The list is read synchronously, so the pull-to-refresh spinner is stopped right away.
        mSrlDevices.setRefreshing(false);
        if (visibleDevices.size() == 0) {
            mTvNoDevice.setVisibility(View.VISIBLE);
            mBtnPay.setEnabled(false);

        } else {
            mTvNoDevice.setVisibility(View.GONE);
            mBtnPay.setEnabled(true);
        }
    }

}
