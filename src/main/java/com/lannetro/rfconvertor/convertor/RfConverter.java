/*
 * Exposes accounts, stored tags, backups, reports and BLE converter transactions to an app through
 * one object and a listener. The constructor runs on the main thread and attaches an observer to
 * each event of the shared controller and sensor singletons. Public request methods check for root
 * and login, start an asynchronous request and report only immediate failures. The matching
 * observer later maps the controller's result to an RFCResult with tag data for the listener.
 * Scheduler callbacks handle token expiry, keep-alive, touch retries, scan-state polling and
 * backoff scan restarts. start and stop switch sensing on and off, and release frees the
 * singletons.
 */
package com.lannetro.rfconvertor.convertor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lannetro.rfconvertor.account.auth.AccountManager;
import com.lannetro.rfconvertor.account.auth.BackupController;
import com.lannetro.rfconvertor.account.auth.DataController;
import com.lannetro.rfconvertor.account.auth.RfidResponse;
import com.lannetro.rfconvertor.crypto.CredentialStore;
import com.lannetro.rfconvertor.records.RecordPair;
import com.lannetro.rfconvertor.ble.controller.ApiClient;
import com.lannetro.rfconvertor.ble.controller.BleTouchDetector;
import com.lannetro.rfconvertor.ble.controller.ReportSync;
import com.lannetro.rfconvertor.ble.controller.TouchDetector;
import com.lannetro.rfconvertor.ble.report.DatabaseState;
import com.lannetro.rfconvertor.ble.report.ReportLogger;
import com.lannetro.rfconvertor.ble.scan.DeviceListScanner;
import com.lannetro.rfconvertor.ble.scan.ProximityScanner;
import com.lannetro.rfconvertor.ble.scan.DeviceTracker.DeviceEntry;
import com.lannetro.rfconvertor.scan.ble.ScanManager;
import com.lannetro.rfconvertor.codec.DeviceInfo;
import com.lannetro.rfconvertor.codec.PermissionChecker;
import com.lannetro.rfconvertor.model.AppSettings;
import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.ExpiringValue;
import com.lannetro.rfconvertor.model.LockRecord;
import com.lannetro.rfconvertor.model.NamedItem;
import com.lannetro.rfconvertor.model.SignedData;
import com.lannetro.rfconvertor.model.ValidationResult;
import com.lannetro.rfconvertor.events.BaseMessage;
import com.lannetro.rfconvertor.events.MobileDetails;
import com.lannetro.rfconvertor.events.MobileEvent;
import com.lannetro.rfconvertor.types.EventType;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.rfconvertor.types.Platform;
import com.lannetro.rfconvertor.types.TagStatus;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.rfconvertor.convertor.entities.CLocation;
import com.lannetro.rfconvertor.convertor.entities.CValidation;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.rfconvertor.convertor.entities.StatusMapper;
import com.lannetro.tools.app.AppInfo;
import com.lannetro.tools.connectivity.BluetoothMonitor;
import com.lannetro.tools.connectivity.DeviceIntegrity;
import com.lannetro.tools.connectivity.LocationMonitor;
import com.lannetro.tools.connectivity.NfcAdapterMonitor;
import com.lannetro.tools.connectivity.PackageWatcher;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.connectivity.UnmeteredNetworkMonitor;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.TimeKeeper;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;
import com.lannetro.tools.model.TraceEvent;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;

/**
 * This class exposes all functionalities of SDK. Initialize it with correct AppKey and Context.
 * To authorize user, user of SDK should login using {@link #login(String, String)}
 * <p> all SDK results are returned via callbacks in IRFConverterListener.
 * <p> once event calling is finished release SDK by calling {@link #release(Object)} to clean up memory and SDK's runtime.
 * <p>  <b>You will need to create instance of object</b>
 */

@SuppressWarnings({"UnusedParameters", "SameParameterValue", "UnusedReturnValue", "WeakerAccess", "ConstantConditions", "unused"})
public final class RfConverter extends ReleasableObject {

    // Each constant names one listener method. dispatchCallback maps the constant to that method
    // and casts its positional args, so a sender must pass arguments in the order that case reads
    // them. onPreloadTimeout has no case there, so dispatching it falls through to the default
    // branch and does nothing.
    private enum CallbackType {
        onRegister,
        onLoginExpired,
        onClientUpdate,
        onLogin,
        onLogout,
        onForgotPassword,
        onPasswordReset,
        onPasswordChange,
        onDataTransaction,
        onTripValidation,
        onTagIssued,
        onTagRemoved,
        onTagQueried,
        onTagUpdate,
        onTagRefund,
        onTagTypes,
        onTransaction,
        onPreloadCompleted,
        onBtStatusChanged,
        onNfcStatusChanged,
        onLocationStatusChanged,
        onPermissionRequired,
        onUncaughtEvent,
        onTouch,
        onUntouch,
        onConnect,
        onDisconnect,
        onBLEScanningStateChanged,
        onBackupCompleted,
        onRestoreCompleted,
        onAck,
        onActivated,
        onHistory,
        onTagStatusChanged,
        onPreloadTimeout,
        onExecute,
        onPreConnect,
        onMagnetTouch,
        onMagnetUnTouch,
        onMoveAccount,
        onScanningWindowExpire,
        onBleDenied,
        onGroupModeExpire
    }

    //Fields
    private boolean scanningState = false;
    // Cleared when the magnet sensor fails or stops, or by enableTouchMagnet(false). While it is
    // false, the retry conditions in performTransaction and handleTransactionResult count a BLE
    // touch as a held touch.
    private boolean touchMagnetEnabled = true;
    // When true, a magnet touch that resolves a converter id calls performTransaction at once. The
    // flag is also passed to onTouch so the app knows whether payment was started for it.
    private boolean automaticTouchPayment = false;
    // Chooses the touch source that start turns on: true starts the BLE touch scanner, false
    // starts the magnet sensor when touchAvailable allows it.
    private boolean bleTouch = false;
    private final IRFConverterListener listener;
    // The process-wide handler that this instance installs, and the one it replaced.
    private Thread.UncaughtExceptionHandler crashHandler, previousHandler;
    private CredentialStore storage;
    private AccountManager accountSession;
    private DataController tagSession;
    private BackupController backupSession;
    // Set true in the constructor and cleared when the magnet sensor has failed or reports a stop.
    // It also decides which magnet configuration restoreSession and applySettings send to the
    // transaction session.
    private boolean touchAvailable;
    // Persisted state. sdkVersion makes the device-details report go out once per Android API
    // level, and activeTagId is the tag reselected when a saved login is resumed.
    private ConverterState state;
    private TouchDetector magnetSensor;
    private ScanManager scanController;
    private RfidResponse transactionSession;
    private BleTouchDetector touchSensor;
    // Guards start and stop so that each runs its body only when the sensing state actually
    // changes. Repeated calls to either one do nothing.
    private boolean started = false;
    private PackageWatcher rootDetector;
    private DeviceListScanner bridgeScanner;
    private ProximityScanner beaconScanner;
    private NfcAdapterMonitor nfcMonitor;
    private UnmeteredNetworkMonitor unmeteredMonitor;
    private BluetoothMonitor bluetoothMonitor;
    private DeviceIntegrity deviceIntegrity;
    private LocationMonitor locationMonitor;
    private ApiClient apiClient;
    // Set by performTouch and cleared by performUnTouch. While it is true, the touch retry loops
    // keep going as if the magnet read touched.
    private boolean performingTouch;

    static {
        // Loads the native library when the class is first initialised, before any constructor
        // runs. If the library is absent, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("native_utils");
    }

    // Exponent used by nextBackoffDelay. It is static, so every instance shares it, and
    // touchScanTask resets it to 0 whenever scanning produced a recent result.
    private static int backoffStep;
    private static final String logTag = "RfConverter";
    // Permissions checked by the constructor on API levels above 21. The two location entries are
    // reported only as a pair; see the reduction in the constructor.
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
    };
    // Set when a magnet touch resolved a converter id, and cleared on untouch or when the retry
    // sees a pending untouch. It decides which branch magnetUntouchObserver takes. The field is
    // static and package-visible, so it is shared across instances.
    static boolean touchActive;
    // Raised by magnetUntouchObserver and lowered again before that observer returns.
    // touchWindowTask has its own branch for the case where it finds the flag set.
    static boolean untouchPending;
    // Static so that ErrorHandler, a static nested class, can log through it. It is assigned in
    // the constructor.
    private static ReportLogger reportLogger;
    private ReportSync reportSyncer;

    // Scheduled for the token's expiry time. While a transaction is in progress (session state
    // neither READY nor CONNECTED), it reschedules itself every second, so expiry waits for the
    // transaction to finish. Once the session is idle, it sends onLoginExpired, logs a
    // TOKEN_EXPIRED report, and clearSession stops sensing and cancels both timers.
    private final Scheduler.Callback tokenExpiryTask = new Scheduler.Callback() {
        @Override
        public void run() {
            if (transactionSession.getState() != RfidResponse.State.READY && transactionSession.getState() != RfidResponse.State.CONNECTED)
                Scheduler.schedule(1000L, this);
            else {
                dispatchCallback(CallbackType.onLoginExpired);
                sendStateReport(EventType.TOKEN_EXPIRED, "token expired");
                clearSession();
            }
        }
    };
    // Keep-alive step. The immediate result of keepAlive decides what happens next: any result
    // other than SUCCESS retries here in 60 s. On SUCCESS, the follow-up comes from
    // sessionObserver on keepAliveEvent, which either schedules this task again or starts expiry.
    private final Scheduler.Callback sessionTimeoutTask = new Scheduler.Callback() {
        @Override
        public void run() {
            if (accountSession.keepAlive().type != AccountManager.Status.SUCCESS)
                Scheduler.schedule(60000L, sessionTimeoutTask);
        }
    };

    // Attached to the logger's reportEvent in the constructor. Each event it receives leads to a
    // sync attempt through ReportSync.
    private final Event.Observer<ReportLogger> reportObserver = new Event.Observer<ReportLogger>(this) {
        @Override
        public void action(ReportLogger invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(ReportLogger sender, Object... args) {
            syncReports();
        }
    };

    // Static and starts at class-load time. touchScanTask updates it only on API 24 and above, and
    // it is read only to print the interval in a debug log.
    static long lastToggleTime = TimeKeeper.currentTime();

    // Converts the fetched LockRecord list into RFCTagType values of id and name. If the
    // conversion throws partway, the error is logged and the types built so far are still
    // delivered with the SUCCESS result. A failure result is delivered with a null list.
    private final Event.Observer<DataController> tagTypesObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                ArrayList<LockRecord> types = sender.tagTypes;
                ArrayList<RFCTagType> tagTypes = new ArrayList<>();
                try {
                    for (LockRecord type : types) {
                        tagTypes.add(new RFCTagType(type.id, type.name));
                    }
                } catch (Exception ex) {
                    Diagnostics.logException(logTag, "", ex);
                }
                dispatchCallback(CallbackType.onTagTypes, ResultMapper.toRFCResult((DataController.Result) e.type), tagTypes);
            } else {
                dispatchCallback(CallbackType.onTagTypes, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            }
        }
    };
    // On success, the new tag id is looked up among the stored tags through getTags. onTagIssued
    // therefore carries the tag only if storage already holds it; if no id matches, the tag
    // argument is null even with SUCCESS.
    private final Event.Observer<DataController> tagIssuedObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                long id = sender.getTagId();
                RFCTag tag = null;
                for (RFCTag t : getTags()) {
                    if (id == t.id) {
                        tag = t;
                        break;
                    }
                }
                dispatchCallback(CallbackType.onTagIssued, ResultMapper.toRFCResult((DataController.Result) e.type), tag);
            } else {
                dispatchCallback(CallbackType.onTagIssued, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            }
        }
    };
    // Clears the active tag by setting it to -1 before reporting, whatever the backup result was.
    private final Event.Observer<BackupController> backupObserver = new Event.Observer<BackupController>(this) {
        @Override
        public void action(BackupController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(BackupController sender, Object... args) {
            transactionSession.setActiveTag(-1L);
            BackupController.Result t = (BackupController.Result) sender.getResult().type;
            dispatchCallback(CallbackType.onBackupCompleted, ResultMapper.toRFCResult(t));

        }
    };

    // Reports the restore outcome only. The controller's Result is mapped to an RFCResult and no
    // other state changes.
    private final Event.Observer<BackupController> restoreObserver = new Event.Observer<BackupController>(this) {
        @Override
        public void action(BackupController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(BackupController sender, Object... args) {
            BackupController.Result t = (BackupController.Result) sender.getResult().type;
            dispatchCallback(CallbackType.onRestoreCompleted, ResultMapper.toRFCResult(t));
        }
    };

    // Attached to backupSession.onChange, the reply to ackRestore, and reported to the app as
    // onAck.
    private final Event.Observer<BackupController> ackObserver = new Event.Observer<BackupController>(this) {
        @Override
        public void action(BackupController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(BackupController sender, Object... args) {
            BackupController.Result t = (BackupController.Result) sender.getResult().type;
            dispatchCallback(CallbackType.onAck, ResultMapper.toRFCResult(t));
        }
    };

    // Builds the reported RFCTag from the controller's current tag, the one just removed. It uses
    // the same conversion as toRFCTag: type fields become a name-to-bytes map, and portable means
    // the tag has at least one category. Local storage is not touched here.
    private final Event.Observer<DataController> tagRemovedObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                Device device = sender.getCurrentTag();
                RFCTagType type = new RFCTagType(device.type.id, device.type.name);
                HashMap<String, ArrayList<Byte>> data = new HashMap<>();
                for (NamedItem item : device.type.fields) {
                    data.put(item.name, item.value);
                }
                boolean portable = device.categories.size() > 0;

                RFCTag tag = new RFCTag(device.id, CryptoUtils.convert(device.data.uid), type, device.name, data, device.meta, portable, StatusMapper.toTagStatus(device.status));
                dispatchCallback(CallbackType.onTagRemoved, ResultMapper.toRFCResult((DataController.Result) e.type), tag);
            } else {
                dispatchCallback(CallbackType.onTagRemoved, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            }
        }
    };
    // Keeps the stored copy in step with an update reply. On success, the tag file is renamed for
    // the new uid and the new tag is stored with the returned key. A failure other than
    // COMMUNICATION_ERROR stores an UNREGISTERED copy when findTag returns null. In both cases, a
    // stored tag that is the selected one is selected again so the session picks up the new data.
    private final Event.Observer<DataController> tagUpdateObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            Device tagResult = null;
            TraceEvent e = sender.getLastResult();

            if (e.type == DataController.Result.SUCCESS) {
                Device current = sender.getCurrentTag();
                // The tag file name depends on the uid. The file is moved from the old name to
                // the new one, and the key returned by the move is stored with the tag.
                String oldName = storage.fileNameFor(current.data.uid);
                tagResult = sender.getResponseTag();
                String newName = storage.fileNameFor(tagResult.data.uid);
                long key = transactionSession.relocateTagFile(oldName, newName);
                storage.updateTag(tagResult, key, false);
                // The selected tag is compared by id. A different active tag keeps its selection.
                if (transactionSession.getSelectedTag() != null && transactionSession.getSelectedTag().id == tagResult.id) {
                    transactionSession.setActiveTag(tagResult.id);
                }
            } else {
                // After COMMUNICATION_ERROR, storage is left as updateTag set it (PENDING),
                // tagResult stays null, and onTagUpdate carries no tag.
                Device current = sender.getCurrentTag();
                if (e.type != DataController.Result.COMMUNICATION_ERROR && storage.findTag(current.type.id) == null) {
                    // Round-trips the tag through writeTo and the Device(Iterator) constructor.
                    // This builds a new Device from the bytes, whose status can be changed without
                    // editing the controller's current tag object.
                    ArrayList<Byte> serialized = new ArrayList<>();
                    current.writeTo(serialized);
                    Device result = null;
                    try {
                        result = new Device(serialized.iterator());
                        tagResult = result;
                        result.status = TagStatus.UNREGISTERED;
                        storage.storeTag(result);
                        Device selected = transactionSession.getSelectedTag();
                        if (selected != null && selected.id == result.id) {
                            transactionSession.setActiveTag(selected.id);
                        }
                    } catch (Exception ex) {
                        // Parse and store errors are only printed. tagResult is assigned as soon
                        // as parsing succeeds, so a failed store still reports the tag.
                        ex.printStackTrace();
                    }
                }
            }
            RFCTag rfcTag = null;
            if (tagResult != null) {
                rfcTag = toRFCTag(tagResult);
            }
            dispatchCallback(CallbackType.onTagUpdate, ResultMapper.toRFCResult((DataController.Result) e.type), rfcTag);
        }
    };
    // Success follows the update path: the tag file moves to the name for the new uid, the
    // response tag is stored with the returned key and selected again if active, and onTagRefund
    // receives it. On failure, a copy of the current tag is stored with a status chosen from the
    // result, and that copy is reported.
    private final Event.Observer<DataController> refundObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                Device current = sender.getCurrentTag();
                String oldName = storage.fileNameFor(current.data.uid);
                Device response = sender.getResponseTag();
                String newName = storage.fileNameFor(response.data.uid);
                long key = transactionSession.relocateTagFile(oldName, newName);
                storage.updateTag(response, key, false);
                if (transactionSession.getSelectedTag() != null && transactionSession.getSelectedTag().id == response.id) {
                    transactionSession.setActiveTag(response.id);
                }
                RFCTagType type = new RFCTagType(response.type.id, response.type.name);
                HashMap<String, ArrayList<Byte>> data = new HashMap<>();
                for (NamedItem item : response.type.fields) {
                    data.put(item.name, item.value);
                }
                boolean portable = response.categories.size() > 0;

                RFCTag tag = new RFCTag(response.id, CryptoUtils.convert(response.data.uid), type, response.name, data, response.meta, portable, StatusMapper.toTagStatus(response.status));
                dispatchCallback(CallbackType.onTagRefund, ResultMapper.toRFCResult((DataController.Result) e.type), tag);
            } else {
                // Example: TAG_NOT_BELONG_TO_USER or ISSUER_ERROR marks the stored copy
                // UNREGISTERED. Any other failure, including COMMUNICATION_ERROR, leaves it
                // PENDING.
                TagStatus tagStatus = TagStatus.PENDING;
                switch ((DataController.Result) e.type) {
                    case TAG_NOT_BELONG_TO_USER:
                    case INVALID_REQUEST_INPUT:
                    case UNEXPECTED_RESPONSE:
                    case ISSUER_ERROR:
                        tagStatus = TagStatus.UNREGISTERED;
                        break;
                    default:
                        break;
                }
                // This branch reads the current tag from the tagSession field rather than from
                // sender. If copying or storing throws, tag stays null and the failure is reported
                // without a tag.
                Device current = tagSession.getCurrentTag();
                ArrayList<Byte> serialized = new ArrayList<>();
                current.writeTo(serialized);
                Device result = null;
                RFCTag tag = null;
                try {
                    result = new Device(serialized.iterator());
                    result.status = tagStatus;
                    storage.storeTag(result);
                    Device selected = transactionSession.getSelectedTag();
                    if (selected != null && selected.id == result.id) {
                        transactionSession.setActiveTag(selected.id);
                    }
                    Device device = result;
                    RFCTagType type = new RFCTagType(device.type.id, device.type.name);
                    HashMap<String, ArrayList<Byte>> data = new HashMap<>();
                    for (NamedItem item : device.type.fields) {
                        data.put(item.name, item.value);
                    }
                    boolean portable = device.categories.size() > 0;

                    tag = new RFCTag(device.id, CryptoUtils.convert(device.data.uid), type, device.name, data, device.meta, portable, StatusMapper.toTagStatus(device.status));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dispatchCallback(CallbackType.onTagRefund, ResultMapper.toRFCResult((DataController.Result) e.type), tag);
            }
        }
    };
    // Check-in path: the validation comes from DataController. It carries a location only when the
    // phone had a fix to send, as in the converter path below.
    private final Event.Observer<DataController> tripValidationObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                RecordPair validationResult = sender.getValidation();
                // hasLocation is a TriState, so only TRUE builds a CLocation from latitude,
                // longitude and accuracy. Any other value gives a validation with a null location.
                CValidation validation = new CValidation(validationResult.validation.validatorTime,
                        validationResult.validation.hasLocation == TriState.TRUE
                                ? new CLocation(validationResult.validation.location.latitude,
                                validationResult.validation.location.longitude,
                                validationResult.validation.location.accuracy) : null);
                // The converter id comes from the controller's reply, not from the argument given
                // to performTripValidation.
                dispatchCallback(CallbackType.onTripValidation, RFCResult.SUCCESS, Integer.valueOf(sender.getConverterId()), validation);
            } else {
                dispatchCallback(CallbackType.onTripValidation, ResultMapper.toRFCResult((DataController.Result) e.type), Integer.valueOf(sender.getConverterId()), null);
            }
        }
    };
    // Delivers the result of a trip validation that is not a check-in, raised by
    // RfidResponse.resultEvent. It has the same onTripValidation shape as tripValidationObserver,
    // so both validation paths look alike to the app.
    private final Event.Observer<RfidResponse> transactionResultObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            TraceEvent e = sender.getResult();
            int converterId = sender.getConverterId();
            if (e.type == RfidResponse.RfidResult.SUCCESS) {
                ValidationResult result = sender.getValidation().validation;
                CValidation validation = new CValidation(result.validatorTime,
                        result.hasLocation == TriState.TRUE
                                ? new CLocation(result.location.latitude, result.location.longitude, result.location.accuracy)
                                : null);
                dispatchCallback(CallbackType.onTripValidation, RFCResult.SUCCESS, Integer.valueOf(converterId), validation);
            } else {
                dispatchCallback(CallbackType.onTripValidation, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type),
                        Integer.valueOf(converterId), null);
            }
        }
    };
    // Reports the queried tag, built from the controller's current tag in the same way as
    // toRFCTag. Storage is not updated by a query.
    private final Event.Observer<DataController> tagQueriedObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                Device device = sender.getCurrentTag();
                RFCTagType rfcType = new RFCTagType(device.type.id, device.type.name);
                HashMap<String, ArrayList<Byte>> data = new HashMap<>();
                for (NamedItem item : device.type.fields) {
                    data.put(item.name, item.value);
                }
                boolean portable = device.categories.size() > 0;

                RFCTag tag = new RFCTag(device.id, CryptoUtils.convert(device.data.uid), rfcType, device.name, data, device.meta, portable, StatusMapper.toTagStatus(device.status));
                dispatchCallback(CallbackType.onTagQueried, ResultMapper.toRFCResult((DataController.Result) e.type), tag);
            } else {
                dispatchCallback(CallbackType.onTagQueried, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            }
        }
    };
    // Turns the history records into a name-to-bytes map. Records with the same name collapse to
    // the last one, because HashMap.put replaces earlier values.
    private final Event.Observer<DataController> historyObserver = new Event.Observer<DataController>(this) {
        @Override
        public void action(DataController invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(DataController sender, Object... args) {
            TraceEvent e = sender.getLastResult();
            if (e.type == DataController.Result.SUCCESS) {
                HashMap<String, ArrayList<Byte>> history = new HashMap<>();
                int count = sender.getHistoryRecords().size();
                for (int i = 0; i < count; i++) {
                    history.put(sender.getHistoryRecords().get(i).name, sender.getHistoryRecords().get(i).value);
                }
                dispatchCallback(CallbackType.onHistory, ResultMapper.toRFCResult((DataController.Result) e.type), history);
            } else {
                dispatchCallback(CallbackType.onHistory, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            }
        }
    };
    // Login and move-account replies share handleLoginResult. The two differ only in the callback
    // type they report.
    private final Event.Observer<AccountManager> loginObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            handleLoginResult(CallbackType.onLogin, sender);
        }
    };
    private final Event.Observer<AccountManager> moveAccountObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            handleLoginResult(CallbackType.onMoveAccount, sender);
        }
    };
    // Maps the activation result straight to onActivated, with no change to stored state.
    private final Event.Observer<AccountManager> activatedObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            AccountManager.Status result = (AccountManager.Status) sender.getResult().type;
            dispatchCallback(CallbackType.onActivated, ResultMapper.toRFCResult(result));
        }
    };

    // Maps the client-update result straight to onClientUpdate, with no change to stored state.
    private final Event.Observer<AccountManager> clientUpdateObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            AccountManager.Status result = (AccountManager.Status) sender.getResult().type;
            dispatchCallback(CallbackType.onClientUpdate, ResultMapper.toRFCResult(result));
        }
    };
    // Handles keep-alive replies. LOGIN_EXPIRED runs tokenExpiryTask at once, and that task itself
    // waits for an idle transaction. SUCCESS reloads settings into the session and sensors. Every
    // result except LOGIN_EXPIRED schedules the next keep-alive in 60 s.
    private final Event.Observer<AccountManager> sessionObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            TraceEvent e = sender.getResult();
            if (e.type == AccountManager.Status.LOGIN_EXPIRED) {
                tokenExpiryTask.run();
            } else {
                if (e.type == AccountManager.Status.SUCCESS) {
                    applySettings();
                }
                Scheduler.schedule(60000L, sessionTimeoutTask);
            }
        }
    };
    // Reports the registration result. register stored the trimmed credentials before sending the
    // request.
    private final Event.Observer<AccountManager> registerObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            dispatchCallback(CallbackType.onRegister, ResultMapper.toRFCResult((AccountManager.Status) sender.getResult().type));
        }
    };
    private final Event.Observer<AccountManager> forgotPasswordObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            dispatchCallback(CallbackType.onForgotPassword, ResultMapper.toRFCResult((AccountManager.Status) sender.getResult().type));
        }
    };
    private final Event.Observer<AccountManager> passwordChangeObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            dispatchCallback(CallbackType.onPasswordChange, ResultMapper.toRFCResult((AccountManager.Status) sender.getResult().type));
        }
    };
    private final Event.Observer<AccountManager> passwordResetObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            dispatchCallback(CallbackType.onPasswordReset, ResultMapper.toRFCResult((AccountManager.Status) sender.getResult().type));
        }
    };

    // Reports the result first. The session is cleared only for SUCCESS or ACCESS_DENIED: the
    // stored credentials and password are wiped, the store is locked, sensing stops and both
    // timers are cancelled. Other failures keep everything, so logout can be retried.
    private final Event.Observer<AccountManager> logoutObserver = new Event.Observer<AccountManager>(this) {
        @Override
        public void action(AccountManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(AccountManager sender, Object... args) {
            TraceEvent e = sender.getResult();
            dispatchCallback(CallbackType.onLogout, ResultMapper.toRFCResult((AccountManager.Status) sender.getResult().type));
            if (e.type == AccountManager.Status.SUCCESS || e.type == AccountManager.Status.ACCESS_DENIED) {
                storage.setPassword(null);
                storage.setUsername(null);
                storage.lockStore();
                storage.removePassword();
                stop();
                tokenExpiryTask.cancel();
                sessionTimeoutTask.cancel();
            }
        }
    };

    // Any location-provider change re-sends the current state through reportLocationStatus.
    private final Event.Observer<LocationMonitor> locationObserver = new Event.Observer<LocationMonitor>(this) {
        @Override
        public void action(LocationMonitor invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(LocationMonitor sender, Object... args) {
            reportLocationStatus();
        }
    };

    // BLE touch path: sends onMagnetTouch, then onTouch with the touched id and the auto-payment
    // flag. Unlike the magnet path, it does not start a transaction itself.
    private final Event.Observer<BleTouchDetector> touchObserver = new Event.Observer<BleTouchDetector>(this) {
        @Override
        public void action(BleTouchDetector invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(BleTouchDetector event, Object... args) {
            dispatchCallback(CallbackType.onMagnetTouch);
            Diagnostics.writeLog(Log.DEBUG, logTag, "ble touch");
            dispatchCallback(CallbackType.onTouch, event.getTouchedId(), automaticTouchPayment);
        }
    };

    // Interrupts any running transaction before telling the app that the BLE touch ended.
    private final Event.Observer<BleTouchDetector> untouchObserver = new Event.Observer<BleTouchDetector>(this) {
        @Override
        public void action(BleTouchDetector invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(BleTouchDetector event, Object... args) {
            transactionSession.interruptTransaction(true);
            Diagnostics.writeLog(Log.DEBUG, logTag, "ble untouch");
            dispatchCallback(CallbackType.onUntouch);
        }
    };
    // When the magnet sensor stops, touch falls back to BLE. Both magnet flags are cleared, and
    // enableBleTouch(true) stops the magnet and starts BLE touch scanning.
    private final Event.Observer<TouchDetector> magnetStopObserver = new Event.Observer<TouchDetector>(this) {
        @Override
        public void action(TouchDetector invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(TouchDetector event, Object... args) {
            touchAvailable = false;
            touchMagnetEnabled = false;
            enableBleTouch(true);
        }
    };
    // Magnet touch, ignored while Bluetooth is off. getConverter(true) gives a converter id or -1.
    // With an id, touchActive is set, onTouch fires, and auto-payment may start a transaction.
    // With -1, touchWindowTask retries after touchRetryInterval, unless scanning is throttled
    // while the session is READY; then onScanningWindowExpire reports the postponement in ms.
    private final Event.Observer<TouchDetector> magnetTouchObserver = new Event.Observer<TouchDetector>(this) {
        @Override
        public void action(TouchDetector invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(TouchDetector event, Object... args) {
            if (!bluetoothMonitor.isEnabled()) return;
            dispatchCallback(CallbackType.onMagnetTouch);
            int id = transactionSession.getConverter(true);
            Diagnostics.writeLog(Log.DEBUG, logTag, id + "");
            if (id == -1) {
                touchActive = false;
                long timeout = scanController.getPostponeMillis(storage.getSettings().stopScanning, "Touch", false);
                if (scanController.isThrottled() && transactionSession.getState() == RfidResponse.State.READY)
                    dispatchCallback(CallbackType.onScanningWindowExpire, timeout);
                else {
                    Scheduler.schedule(storage.getSettings().touchRetryInterval, touchWindowTask);
                }
            } else {
                touchActive = true;
                dispatchCallback(CallbackType.onTouch, id, automaticTouchPayment);
                if (automaticTouchPayment) performTransaction(id);
            }
        }
    };
    // Retry step for a magnet touch that found no converter, using getConverter(false). It
    // reschedules itself while the magnet still reads at or above touchOnLevel or performTouch is
    // active, and stops without a callback once neither holds. Throttled scanning with a READY
    // session ends the retries with onScanningWindowExpire.
    private final Scheduler.Callback touchWindowTask = new Scheduler.Callback() {
        @Override
        public void run() {
            int id = transactionSession.getConverter(false);
            Diagnostics.writeLog(Log.DEBUG, logTag, id + "");
            if (!untouchPending) {
                if (id != -1) {
                    touchActive = true;
                    dispatchCallback(CallbackType.onTouch, id, automaticTouchPayment);
                    if (automaticTouchPayment) performTransaction(id);
                } else {
                    //retry
                    if (magnetSensor.getTouchState().ordinal() >= TouchDetector.touchOnLevel || performingTouch) {
                        long timeout = scanController.getPostponeMillis(storage.getSettings().stopScanning, "Touch", false);
                        if (scanController.isThrottled() && transactionSession.getState() == RfidResponse.State.READY)
                            dispatchCallback(CallbackType.onScanningWindowExpire, timeout);
                        else
                            Scheduler.schedule(storage.getSettings().touchRetryInterval, this);
                    }
                }
            } else {
                // With untouchPending set, the touch is reported with whatever id was found, which
                // may be -1, and auto-payment may start. The transaction is then interrupted and
                // onUntouch follows, so the app sees a touch and an untouch in one step.
                untouchPending = false;
                touchActive = false;
                dispatchCallback(CallbackType.onTouch, id, automaticTouchPayment);
                if (automaticTouchPayment)
                    performTransaction(id);
                transactionSession.interruptTransaction(true);
                dispatchCallback(CallbackType.onUntouch);
            }
        }
    };
    // Logs an UNTOUCH report tagged with the session id, then ends the touch. Exactly one of the
    // two blocks below runs, because the first leaves touchActive unchanged. Without an active
    // touch, only the pending retry is cancelled; with one, the running transaction is interrupted
    // as well. Both blocks clear untouchPending and send onUntouch.
    private final Event.Observer<TouchDetector> magnetUntouchObserver = new Event.Observer<TouchDetector>(this) {
        @Override
        public void action(TouchDetector invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(TouchDetector event, Object... args) {
            dispatchCallback(CallbackType.onMagnetUnTouch);
            BaseMessage untouchReport = new BaseMessage(MessageType.UNTOUCH, "unTouch", "" + transactionSession.getSessionId());
            reportLogger.log(untouchReport);
            untouchPending = true;
            if (!touchActive) {
                touchWindowTask.cancel();
                untouchPending = false;
                dispatchCallback(CallbackType.onUntouch);
            }
            if (touchActive) {
                Diagnostics.writeLog(Log.DEBUG, logTag, "unTouchObserver called");
                touchActive = false;
                untouchPending = false;
                transactionSession.interruptTransaction(true);
                touchWindowTask.cancel();
                dispatchCallback(CallbackType.onUntouch);
            }
        }
    };
    // Polls once a second. A device seen within the last 2000 ms means scanning is live. The empty
    // else pairs with the inner if, so an already true state stays as it is.
    // onBLEScanningStateChanged fires only on a change. Example: last seen 1500 ms ago with the
    // state false sets it true; last seen 2500 ms ago with the state true sets it false.
    private final Scheduler.Callback scanningStateTask = new Scheduler.Callback() {
        @Override
        public void run() {
            if (TimeKeeper.currentTime() - scanController.getLastSeen() < 2000L)
                if (!scanningState) {
                    scanningState = true;
                    dispatchCallback(CallbackType.onBLEScanningStateChanged, true);
                } else ;
            else if (scanningState) {
                scanningState = false;
                dispatchCallback(CallbackType.onBLEScanningStateChanged, false);
            }
            Scheduler.schedule(1000L, this);
        }
    };
    // Watchdog for BLE listening, rescheduled with exponential backoff. A scan result within 2000
    // ms resets backoffStep, so the next check is 1 s away. Otherwise, listening is stopped and
    // restarted when androidToggleScanning is set, scanning runs and Bluetooth is on. The
    // API-level branches only write debug logs. Example: with no results, checks come after 1, 2,
    // 4, 8 and 16 s, then 1 s again.
    private final Scheduler.Callback touchScanTask = new Scheduler.Callback() {
        @Override
        public void run() {

            long time = TimeKeeper.currentTime();
            if (time - scanController.getTimestamp() < 2000L)
                backoffStep = 0;
            else {
                if (Build.VERSION.SDK_INT >= 24) {
                    if (transactionSession.getState() == RfidResponse.State.READY || transactionSession.getState() == RfidResponse.State.CONNECTED) {
                        Diagnostics.writeLog(Log.DEBUG, logTag, "toggle scanning " + (time - lastToggleTime));
                        lastToggleTime = time;
                    }
                } else if (Build.VERSION.SDK_INT >= 21) {
                    if (transactionSession.getState() == RfidResponse.State.READY || transactionSession.getState() == RfidResponse.State.CONNECTED) {
                        Diagnostics.writeLog(Log.DEBUG, logTag, "toggle scanning");
                    }
                }
                if (storage.getSettings().androidToggleScanning && scanController.isRunning() && bluetoothMonitor.isEnabled()) {
                    transactionSession.stopListening();
                    transactionSession.startListening();
                }
            }
            Scheduler.schedule((long) nextBackoffDelay(), touchScanTask);
        }
    };
    // Transaction replies go to handleTransactionResult, which may retry instead of reporting.
    private Event.Observer<RfidResponse> transactionObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            handleTransactionResult(CallbackType.onTransaction, sender);
        }
    };
    // Execute replies take the same path as transactions but are reported as onExecute.
    private Event.Observer<RfidResponse> executeObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            handleTransactionResult(CallbackType.onExecute, sender);
        }
    };

    // Success passes the slot and the response data. Failure passes the slot with null data.
    private Event.Observer<RfidResponse> dataTransactionObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            if (sender.getResult().type == RfidResponse.RfidResult.SUCCESS)
                dispatchCallback(CallbackType.onDataTransaction, RFCResult.SUCCESS, sender.getSlot(), sender.getData());
            else
                dispatchCallback(CallbackType.onDataTransaction, ResultMapper.toRFCResult((RfidResponse.RfidResult) sender.getResult().type), sender.getSlot(), null);

        }
    };

    // args[0] is a Boolean: true marks the start of a Bluetooth adapter reset and false its end.
    // Both are sent as onUncaughtEvent with BLE_FAILED.
    private Event.Observer<RfidResponse> uncaughtObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            if ((Boolean) args[0])
                dispatchCallback(CallbackType.onUncaughtEvent, RFCResult.BLE_FAILED, "start reset bluetooth adapter");
            else
                dispatchCallback(CallbackType.onUncaughtEvent, RFCResult.BLE_FAILED, "finish reset bluetooth adapter");
        }
    };

    // Reads isEnabled from the monitor field at call time rather than from the event arguments.
    private Event.Observer<NfcAdapterMonitor> nfcObserver = new Event.Observer<NfcAdapterMonitor>(this) {
        @Override
        public void action(NfcAdapterMonitor invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(NfcAdapterMonitor sender, Object... args) {
            dispatchCallback(CallbackType.onNfcStatusChanged, nfcMonitor.isEnabled());
        }
    };

    // args[0] is a BluetoothAdapter state. Only STATE_ON counts as enabled; STATE_TURNING_OFF is
    // already reported as disabled, and STATE_TURNING_ON is ignored. Each reported change is also
    // logged as a BT_ENABLED or BT_DISABLED event.
    private Event.Observer<BluetoothMonitor> btStateObserver = new Event.Observer<BluetoothMonitor>(this) {
        @Override
        public void action(BluetoothMonitor invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(BluetoothMonitor sender, Object... args) {
            int state = (Integer) args[0];
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    boolean enabled = state == BluetoothAdapter.STATE_ON;
                    MobileEvent report = new MobileEvent("bluetooth state change", enabled ? EventType.BT_ENABLED : EventType.BT_DISABLED);
                    reportLogger.log(report);
                    dispatchCallback(CallbackType.onBtStatusChanged, enabled);
                    break;
                }

            }
        }
    };

    // args[0] is the postponement in ms, logged in whole seconds rounded up. For example, 2500 ms
    // is logged as 3.0, because Math.ceil returns a double.
    private Event.Observer<ScanManager> scanWindowObserver = new Event.Observer<ScanManager>(this) {
        @Override
        public void action(ScanManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(ScanManager sender, Object... args) {
            long timeout = (Long) args[0];
            BaseMessage report = new BaseMessage(MessageType.MESSAGE, "scanning window closed for " + Math.ceil(timeout / 1000d) + " seconds");
            reportLogger.log(report);
        }
    };

    // Every scanner error is reported as onBleDenied. The event arguments are not read.
    private Event.Observer<ScanManager> bleDeniedObserver = new Event.Observer<ScanManager>(this) {
        @Override
        public void action(ScanManager invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(ScanManager sender, Object... args) {
            dispatchCallback(CallbackType.onBleDenied);
        }
    };

    // Reports the connect outcome together with the session slot.
    private Event.Observer<RfidResponse> preConnectObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            dispatchCallback(CallbackType.onPreConnect, ResultMapper.toRFCResult((RfidResponse.RfidResult) sender.getResult().type), sender.getSlot());
        }
    };

    // Reports the preload outcome together with the session slot.
    private Event.Observer<RfidResponse> preloadObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            dispatchCallback(CallbackType.onPreloadCompleted, ResultMapper.toRFCResult((RfidResponse.RfidResult) sender.getResult().type), sender.getSlot());
        }
    };

    // A failed disconnect closes the session locally before the app is told.
    private Event.Observer<RfidResponse> disconnectObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {
            if (sender.getResult().type != RfidResponse.RfidResult.SUCCESS)
                transactionSession.closeSession();
            dispatchCallback(CallbackType.onDisconnect, ResultMapper.toRFCResult((RfidResponse.RfidResult) sender.getResult().type), sender.getSlot());
        }
    };

    // Group mode is turned off in the session before onGroupModeExpire is sent, so the listener
    // already sees it disabled.
    private Event.Observer<RfidResponse> groupModeObserver = new Event.Observer<RfidResponse>(this) {
        @Override
        public void action(RfidResponse invoker, Object[] args) {
            handle(invoker, args);
        }

        public void handle(RfidResponse sender, Object... args) {

            transactionSession.setGroupEnabled(false);
            dispatchCallback(CallbackType.onGroupModeExpire);
        }
    };


    /**
     * public constructor , throws exception if it is not called on the main thread or any error occurred during constructing.
     *
     * @param appKey    application key
     * @param listener  a class that implements IRFConverterListener this will be used as callback object
     * @param slot      slot user is using
     * @param tokenName name of token for api authentication
     * @param token     token value for api authentication
     * @param context   instance of android context usually is {@code getApplicationContext()}
     */
    public RfConverter(@NonNull String appKey, @NonNull IRFConverterListener listener, int slot, @NonNull String tokenName, @NonNull String token, @NonNull Context context) throws Exception {

        //check whether is called from main thread
        if (Looper.getMainLooper() != Looper.myLooper())
            throw new RuntimeException("can be created on main thread only");
        if (appKey == null || tokenName == null || token == null || listener == null)
            throw new NullPointerException("one or more params was null");
        // Below API 18, construction fails with a checked Exception, after the thread and null
        // checks.
        if (Build.VERSION.SDK_INT < 18) {
            throw new Exception("sdk require minimum api 18");
        }

        this.listener = listener;
        // Permission checks run only on API 22 and above.
        if (Build.VERSION.SDK_INT > 21) {
            HashSet<String> missingPermissions = PermissionChecker.getDeniedPermissions(context, requiredPermissions);
            if (missingPermissions.size() > 0) {
                // The location pair is reduced: if only one of coarse and fine is denied, neither
                // is reported. Example: denied {COARSE} keeps COARSE past the first test, then the
                // second test removes it because FINE is absent, leaving nothing. Denied {COARSE,
                // FINE} reports both.
                if (!missingPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    missingPermissions.remove(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (!missingPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    missingPermissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                int count = missingPermissions.size();
                if (count > 0) {
                    String[] required = new String[count];
                    int i = 0;
                    for (String missing : missingPermissions) {
                        required[i++] = missing;
                    }
                    // Calls the listener directly rather than through dispatchCallback, so an
                    // exception thrown by the listener leaves the constructor. Otherwise
                    // construction continues after the callback.
                    this.listener.onPermissionRequired(required);
                    if (missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        throw new RuntimeException("SDK needs WRITE_EXTERNAL_STORAGE permission to start service");
                }
            }
        }
        // The application context is stored first; getVersion and storeAppVersion read it back
        // through AppContextHolder.
        AppContextHolder.init(context.getApplicationContext());

        // The doNothing calls only make TimeKeeper and CryptoUtils load and run their static
        // initialisers here.
        TimeKeeper.doNothing();
        Diagnostics.init();
        Environment.init();
        CryptoUtils.doNothing();
        // ErrorHandler is a Handler created on this thread, the main one, so it handles messages
        // on the main looper.
        Event.setExceptionHandler(new ErrorHandler());
        storage = CredentialStore.getInstance();
        storage.setSlot(slot);
        storeAppVersion();
        reportLogger = ReportLogger.getInstance();
        reportSyncer = ReportSync.getInstance();
        reportLogger.reportEvent.attachObserver(reportObserver);
        long currentTime = TimeKeeper.currentTime();
        // The state key is getClass().getName(). Since the class is final, that key is the same
        // for every instance.
        state = new ConverterState(getClass().getName());
        // readState returns false when nothing was read back, and the defaults below are then
        // used. sdkVersion -1 forces the device-details report, and activeTagId -1 means there is
        // no tag to reselect.
        if (!state.readState()) {
            state.startTime = currentTime;
            state.sdkVersion = -1;
            state.activeTagId = -1L;
        }
        storage.setAppKey(appKey);
        accountSession = AccountManager.getInstance();
        // Each observer was created with this instance as owner. Attaching it here routes the
        // singleton's results back to this instance until release.
        accountSession.registerEvent.attachObserver(registerObserver);

        accountSession.loginEvent.attachObserver(loginObserver);
        accountSession.logoutEvent.attachObserver(logoutObserver);
        accountSession.forgotEvent.attachObserver(forgotPasswordObserver);
        accountSession.resetEvent.attachObserver(passwordResetObserver);
        accountSession.changeEvent.attachObserver(passwordChangeObserver);
        accountSession.activatedEvent.attachObserver(activatedObserver);
        accountSession.updateEvent.attachObserver(clientUpdateObserver);
        accountSession.keepAliveEvent.attachObserver(sessionObserver);
        accountSession.moveAccountEvent.attachObserver(moveAccountObserver);
        tagSession = DataController.getInstance();
        tagSession.onTagReceived.attachObserver(tagIssuedObserver);
        tagSession.onTypeReceived.attachObserver(tagTypesObserver);
        tagSession.onRemoveReceived.attachObserver(tagRemovedObserver);
        tagSession.onUpdateReceived.attachObserver(tagUpdateObserver);
        tagSession.onQueryReceived.attachObserver(tagQueriedObserver);
        tagSession.onHistoryReceived.attachObserver(historyObserver);
        tagSession.onRefundReceived.attachObserver(refundObserver);
        tagSession.onTripValidated.attachObserver(tripValidationObserver);
        backupSession = BackupController.getInstance();
        backupSession.onBackupDone.attachObserver(backupObserver);
        backupSession.onRestoreDone.attachObserver(restoreObserver);
        backupSession.onChange.attachObserver(ackObserver);
        touchAvailable = true;
        touchMagnetEnabled = true;
        magnetSensor = TouchDetector.getInstance();
        magnetSensor.touchListeners.attachObserver(magnetTouchObserver);
        magnetSensor.untouchListeners.attachObserver(magnetUntouchObserver);
        magnetSensor.stopListeners.attachObserver(magnetStopObserver);
        apiClient = ApiClient.getInstance();
        apiClient.setHeader(tokenName, token);
        // A failed magnet sensor disables magnet touch for this instance and is reported as
        // MISSING_SENSOR_MAGNETIC_FIELD.
        if (magnetSensor.isFailed()) {
            touchAvailable = false;
            touchMagnetEnabled = false;
            dispatchCallback(CallbackType.onUncaughtEvent, RFCResult.MISSING_SENSOR_MAGNETIC_FIELD, "SENSOR MAGNETIC FIELD IS MISSING");
        }
        // Device details are logged once per Android API level. The first run, or the first run
        // after an OS update, finds a different sdkVersion in the saved state.
        if (state.sdkVersion != Build.VERSION.SDK_INT) {
            String app = MessageFormat.format("{0}[{1}]: v{2}({3}), SDK: v{4}, details: [{5}]", Diagnostics.getAppLabel(), AppInfo.packageName,
                    String.valueOf(Diagnostics.getAppVersionNumber()),
                    Integer.valueOf(Diagnostics.getAppVersionCode()),
                    "0.17.9(9)",
                    DeviceInfo.describe());

            // touchAvailable here already reflects the magnet check above.
            MobileDetails mobileDetails = new MobileDetails(app, Build.MODEL, Build.MANUFACTURER, Platform.ANDROID, Build.VERSION.SDK, "" + Build.VERSION.SDK_INT, touchAvailable);
            reportLogger.log(mobileDetails);
            state.sdkVersion = Build.VERSION.SDK_INT;
        }
        // Saved on every construction, so both the defaults and the new sdkVersion persist.
        state.saveState();
        scanController = ScanManager.getInstance();
        // scanWindowObserver expects a Long postponement in ms in args[0].
        scanController.onDeviceListChanged.attachObserver(scanWindowObserver);
        scanController.onError.attachObserver(bleDeniedObserver);
        // locationMonitor stays null below API 21. release checks for null, and
        // reportLocationStatus reads it only from API 23.
        if (Build.VERSION.SDK_INT >= 21) {
            locationMonitor = LocationMonitor.getInstance();
            locationMonitor.networkChanged.attachObserver(locationObserver);
        }
        rootDetector = PackageWatcher.getInstance();
        transactionSession = RfidResponse.getInstance();
        transactionSession.transactionEvent.attachObserver(transactionObserver);
        transactionSession.dataTransactionEvent.attachObserver(dataTransactionObserver);
        transactionSession.uncaughtEvent.attachObserver(uncaughtObserver);
        transactionSession.resultEvent.attachObserver(transactionResultObserver);
        touchSensor = BleTouchDetector.getInstance();
        touchSensor.touchEvent.attachObserver(touchObserver);
        touchSensor.untouchEvent.attachObserver(untouchObserver);
        bridgeScanner = DeviceListScanner.getInstance();
        beaconScanner = ProximityScanner.getInstance();
        // NFC setup errors are logged and skipped. nfcMonitor may then stay null, which release
        // checks for.
        try {
            nfcMonitor = NfcAdapterMonitor.getInstance();
            nfcMonitor.events.attachObserver(nfcObserver);
            dispatchCallback(CallbackType.onNfcStatusChanged, nfcMonitor.isEnabled());
        } catch (Exception ex) {
            Diagnostics.logException(logTag, "", ex);
        }
        unmeteredMonitor = UnmeteredNetworkMonitor.getInstance();
        bluetoothMonitor = BluetoothMonitor.getInstance();
        bluetoothMonitor.stateChanged.attachObserver(btStateObserver);
        // The starting Bluetooth state is pushed to the listener at once, as NFC was above, so the
        // app does not wait for a change.
        dispatchCallback(CallbackType.onBtStatusChanged, bluetoothMonitor.isEnabled());
        transactionSession.preConnectEvent.attachObserver(preConnectObserver);
        transactionSession.executeEvent.attachObserver(executeObserver);
        transactionSession.preloadEvent.attachObserver(preloadObserver);
        transactionSession.disconnectEvent.attachObserver(disconnectObserver);
        transactionSession.groupModeEvent.attachObserver(groupModeObserver);
        // Sends the starting location state; this does nothing below API 23.
        reportLocationStatus();
        deviceIntegrity = DeviceIntegrity.getInstance();
        initDeviceIntegrity();
        // On a rooted device, handleRootedDevice wipes the stored login and data, and
        // DEVICE_ROOTED goes to the listener directly. Otherwise restoreSession tries to resume
        // the saved login.
        if (handleRootedDevice()) {
            this.listener.onUncaughtEvent(RFCResult.DEVICE_ROOTED, "device rooted");
        } else
            restoreSession();

        // Replaces the process-wide default handler until release. Uncaught throwables from any
        // thread go to listener.onException instead of the previous handler; an Error goes wrapped
        // in an Exception.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                RfConverter.this.listener.onException(e instanceof Exception ? (Exception) e : new Exception(e), e.getMessage());
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * @return get version name and code of sdk in [versionName(versionCode)] sample format
     */
    public static String getVersion() {
        // Static; reads the context stored by a constructor. If the lookup fails, for example
        // because no context is stored yet, the error is logged and the bracketed app part stays
        // empty.
        String v = "";
        try {
            PackageInfo pInfo = AppContextHolder.getContext().getPackageManager().getPackageInfo(AppContextHolder.getContext().getPackageName(), 0);
            v = (pInfo.versionName + "(" + pInfo.versionCode + ")");
        } catch (Exception ex) {
            Diagnostics.logException(logTag, "", ex);
        }

        return "0.17.9(9)[" + v + "]";
    }

    @Contract(pure = true)
    public boolean isAuthomaticTouchPaymentEnabled() {
        return automaticTouchPayment;
    }

    @Contract(pure = true)
    public boolean isBleTouch() {
        return bleTouch;
    }

    /**
     * @return true if app was marked as being in background
     */
    @Contract(pure = true)
    public boolean isAppInBackground() {
        return storage.isInBackground();
    }

    // Reflects the scan manager's running state, which is shared through the singleton rather than
    // held by this instance.
    public boolean isScanning() {
        return scanController.isRunning();
    }

    @Contract(pure = true)
    public boolean isTouchAvailable() {
        return touchAvailable;
    }

    public void enablePreload(boolean enabled) {
        transactionSession.setPreloadEnabled(enabled);
    }

    public void enablePreconnect(boolean enabled) {
        transactionSession.setPreconnectEnabled(enabled);
    }


    public void enabledAutomaticTouchPayment(boolean enabled) {
        automaticTouchPayment = enabled;
    }

    // Only changes the flag read by the retry conditions; it does not start or stop the magnet
    // sensor.
    public void enableTouchMagnet(boolean enabled) {
        touchMagnetEnabled = enabled;
    }

    // Switches the touch source at once, stopping one and starting the other, even when start has
    // not been called. start later reads the same flag.
    public void enableBleTouch(boolean enabled) {
        bleTouch = enabled;
        if (bleTouch) { //stopping magnet sensor and starting ble touch scanning
            magnetSensor.stop();
            touchSensor.startScanning();
        } else { //ble touch scanning stopped and magnet sensor started
            touchSensor.stopScanning();
            magnetSensor.start();
        }
    }

    public void disableWifi(boolean disabled) {
        transactionSession.setWifiDisabled(disabled);
    }

    public void stopScanningBeforeConnect(boolean enabled) {
        transactionSession.setStopScanningBeforeConnect(enabled);
    }

    /**
     * return amount of time which SDK will keep screen on for
     */
    @Contract(pure = true)
    public int getScreenTime() {
        return storage.getSettings().keepScreenTime;
    }

    @Contract(pure = true)
    public int getBridgeMinRssi() {
        return storage.getSettings().androidBridgeMinRssi;
    }

    @Contract(pure = true)
    public int getMaxBridgeRssi() {
        return storage.getSettings().maxBridge;
    }

    @Contract(pure = true)
    public long getUnlockScreenDelta() {
        return storage.getSettings().unlockScreenDelta;
    }

    /**
     * @return id of the converter to use, -1 if none is available
     */
    public int getConverter() {
        // Uses the same argument (true) as the first magnet-touch lookup; touchWindowTask retries
        // with false.
        return transactionSession.getConverter(true);
    }


    public ArrayList<Integer> getConverters(boolean checkLogin) {
        return transactionSession.getConverters(checkLogin);
    }

    /**
     * Get Visible converters
     *
     * @return ArrayList of ids of visible converters
     */
    public ArrayList<Integer> getVisibleConverters() {
        // The set is copied into a list, so the order follows HashSet iteration.
        HashSet<Integer> visibleConverters = transactionSession.getVisibleConverters(true);
        return new ArrayList<>(visibleConverters);
    }

    /**
     * get stored tag {code RFCTag } by tag id
     * return null in case tag was not found.
     *
     * @param tagId id of the tag
     * @return RFCTag
     */
    @Nullable
    public RFCTag getTag(long tagId) {
        // Looks up a stored tag by id; an unknown id gives null.
        Device tag = storage.getTagMap().get(tagId);
        return tag == null ? null : toRFCTag(tag);
    }

    /**
     * @return currently active tag
     */
    @Nullable
    public RFCTag getActiveTag() {
        Device selectedTag = transactionSession.getSelectedTag();
        return selectedTag == null ? null : toRFCTag(selectedTag);
    }

    /**
     * @return an ArrayList of {code RFCTag}
     */
    public ArrayList<RFCTag> getTags() {
        // Builds a fresh RFCTag for each stored tag, in HashMap iteration order. A null tag map
        // from storage yields an empty list.
        ArrayList<RFCTag> tags = new ArrayList<>();
        HashMap<Long, Device> tagMap = storage.getTagMap();
        if (tagMap != null) {
            for (Device tag : tagMap.values()) {
                HashMap<String, ArrayList<Byte>> data = new HashMap<>();
                for (NamedItem item : tag.type.fields) {
                    data.put(item.name, item.value);
                }
                RFCTagType tagTypes = new RFCTagType(tag.type.id, tag.type.name);
                boolean portable = tag.categories.size() > 0;
                RFCTag rfcTag = new RFCTag(tag.id, CryptoUtils.convert(tag.data.uid), tagTypes, tag.name, data, tag.meta, portable, StatusMapper.toTagStatus(tag.status));
                tags.add(rfcTag);
            }
        }
        return tags;
    }

    @Nullable
    public String getLoggedUser() {
        // Both a stored username and a token must be present; either one alone gives null.
        if (storage.getUsername() != null && storage.getToken() != null)
            return storage.getUsername();
        return null;
    }

    public void getTagTypes() {
        // Pattern shared by the request methods below. ensureNotRooted, which wipes the store on a
        // rooted device, and isLoggedIn guard the call. The request starts asynchronously, and
        // only an immediate failure is reported here. Otherwise the result arrives through
        // tagTypesObserver.
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTagTypes, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTagTypes, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = tagSession.requestTagTypes();
        if (e.type != DataController.Result.SUCCESS)
            dispatchCallback(CallbackType.onTagTypes, ResultMapper.toRFCResult((DataController.Result) e.type), null);
    }


    /**
     * Sets the tag as active tag so for next changes the same tagId is used.
     *
     * @param tagId tag id fo the active tag.
     */
    public void setActiveTag(long tagId) {
        // Acts only when something differs: the persisted id, or the tag the session has selected.
        // Example: with 7 persisted and 7 selected, setActiveTag(7) does nothing. After a restart
        // with no selection, the same call selects the tag again. Each change is persisted and
        // logged as TAG_SELECTED.
        if (tagId != state.activeTagId || transactionSession.getSelectedTag() == null || transactionSession.getSelectedTag().id != tagId) {
            transactionSession.setActiveTag(tagId);
            state.activeTagId = tagId;
            state.saveState();
            sendStateReport(EventType.TAG_SELECTED, "user change tag");
        }
    }

    public void setDeviceToken(@NonNull String token) {
        apiClient.setDeviceToken(token);
    }

    public void setAppInBackground(boolean inBackground) {
        storage.setInBackground(inBackground);
    }

    public void setGroupMode(boolean enable) {
        // Group mode also switches magnet sensitivity, so the two change together.
        transactionSession.setGroupEnabled(enable);
        magnetSensor.setSensitivity(enable);
    }

    /**
     * This method deletes tag with given id from locally stored tags.
     *
     * @param tagId id of the tag
     * @return true if the deletion was successful
     */
    public boolean deleteTag(long tagId) {
        // Removes the tag from local storage only; removeTag is the server request.
        return storage.removeTag(tagId);
    }

    /**
     * Start magnet listener or ble touch scanner and BLE listening.
     *
     * <code>
     * this method should called on start event of activity usually after SDK is logged in.
     * <p/> sample usage:
     * <pre>
     * class MainActivity extends Activity{
     *   void onStart(){
     *   converterService.start();
     *   }
     * }
     * </pre>
     * </code>
     */
    public void start() {
        // Runs once until stop is called. It unpauses the session and starts one touch source: the
        // BLE scanner if bleTouch is set, else the magnet when available. It then begins BLE
        // listening, starts the backoff watchdog and the 1 s scan-state poll, and logs a STARTED
        // event.
        if (!started) {
            started = true;
            transactionSession.setPaused(false);
            if (bleTouch) {
                touchSensor.startScanning();
            } else if (touchAvailable) {
                magnetSensor.start();
            }
            Diagnostics.writeLog(Log.DEBUG, logTag, "start scanning");
            transactionSession.startListening();
            Scheduler.schedule((long) nextBackoffDelay(), touchScanTask);
            Scheduler.schedule(1000L, scanningStateTask);
            MobileEvent message = new MobileEvent("", EventType.STARTED);
            reportLogger.log(message);
        }
    }

    /**
     * Stop listeners and scanning.
     * <code>
     * This method should usually be called on stop event of activity ,
     * basically when the user switch to another app or lock the phone.
     * <p/> sample usage:
     * <pre>
     * class MainActivity extends Activity{
     *   void onStop(){
     *   converterService.stop();
     *   }
     * }
     * </pre>
     * </code>
     */
    public void stop() {
        if (started) {
            // Pauses the session and cancels pending touch retries, then interrupts any
            // transaction before the sensors and listening stop. Both touch sources are stopped,
            // whichever one was running. scanningState is reset without an
            // onBLEScanningStateChanged callback.
            transactionSession.setPaused(true);
            touchWindowTask.cancel();
            transactionSession.interruptTransaction(true);
            magnetSensor.stop();
            touchSensor.stopScanning();
            transactionSession.stopListening();
            touchScanTask.cancel();
            scanningStateTask.cancel();
            Diagnostics.writeLog(Log.DEBUG, logTag, "stop scanning");
            MobileEvent message = new MobileEvent("", EventType.STOPPED);
            reportLogger.log(message);
            scanningState = false;
            started = false;
        }
    }

    // Reports immediate failures only. Otherwise the result arrives through backupObserver, which
    // also clears the active tag.
    public void backupData() {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onBackupCompleted, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onBackupCompleted, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = backupSession.backup();
        if (e.type != BackupController.Result.SUCCESS)
            dispatchCallback(CallbackType.onBackupCompleted, ResultMapper.toRFCResult((BackupController.Result) e.type));
    }

    public void restoreData() {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onRestoreCompleted, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onRestoreCompleted, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = backupSession.restore();
        if (e.type != BackupController.Result.SUCCESS)
            dispatchCallback(CallbackType.onRestoreCompleted, ResultMapper.toRFCResult((BackupController.Result) e.type));
    }

    // Needs a pending backup in storage. Without one, NO_DATA_TO_RESTORE is reported and nothing
    // is sent.
    public void ackRestore() {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onAck, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onAck, RFCResult.ACCESS_DENIED, null);
            return;
        }
        SignedData pendingBackup = storage.getPendingBackup();
        if (pendingBackup == null) {
            dispatchCallback(CallbackType.onAck, RFCResult.NO_DATA_TO_RESTORE);
            return;
        }
        TraceEvent e = backupSession.ack(pendingBackup);
        if (e.type != BackupController.Result.SUCCESS)
            dispatchCallback(CallbackType.onAck, ResultMapper.toRFCResult((BackupController.Result) e.type));
    }

    /**
     * Issue new tag for current user
     *
     * @param tagType tag type to issue for
     */
    public void issueTag(@NonNull RFCTagType tagType) {
        issueTag(tagType, null);
    }

    // data may be null and is passed with the type id. The issued tag reaches the app through
    // tagIssuedObserver.
    public void issueTag(@NonNull RFCTagType tagType, @Nullable HashMap<String, String> data) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTagIssued, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTagIssued, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = tagSession.generateTag(tagType.id, data);
        if (e.type != DataController.Result.SUCCESS)
            dispatchCallback(CallbackType.onTagIssued, ResultMapper.toRFCResult((DataController.Result) e.type), null);
    }

    /**
     * remove tag from cloud
     *
     * @param tagId id of tag
     */
    public void removeTag(long tagId) {
        removeTag(tagId, null);
    }

    // Sends a server-side removal; this method does not change local storage. The removed tag is
    // reported through tagRemovedObserver.
    public void removeTag(long tagId, @Nullable HashMap<String, String> data) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTagRemoved, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTagRemoved, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = tagSession.removeTag(tagId, data);
        if (e.type != DataController.Result.SUCCESS) {
            dispatchCallback(CallbackType.onTagRemoved, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            return;
        }
    }

    /**
     * Query tags
     *
     * @param tagId id of tag
     */
    public void queryTag(long tagId) {
        queryTag(tagId, null);
    }

    // meta may be null. The result arrives through tagQueriedObserver.
    public void queryTag(long tagId, @Nullable HashMap<String, String> meta) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTagQueried, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTagQueried, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = tagSession.queryTag(tagId, meta);
        if (e.type != DataController.Result.SUCCESS) {
            dispatchCallback(CallbackType.onTagQueried, ResultMapper.toRFCResult((DataController.Result) e.type), null);
            return;
        }
    }

    /**
     * Update tag. Once the request is sent, the locally stored tag is marked as pending.
     *
     * @param tagId id of the tag
     */
    public void updateTag(long tagId) {
        updateTag(tagId, null);
    }

    public void updateTag(long tagId, @Nullable HashMap<String, String> data) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTagUpdate, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTagUpdate, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = tagSession.updateTag(tagId, data);
        if (e.type != DataController.Result.SUCCESS) {
            dispatchCallback(CallbackType.onTagUpdate, ResultMapper.toRFCResult((DataController.Result) e.type), null);
        } else {
            // Once the request is sent, the stored copy is marked PENDING (unless it already is)
            // through a serialized copy. It is selected again if it is the active tag, so the
            // session uses the PENDING copy until tagUpdateObserver handles the reply.
            Device tag = tagSession.getCurrentTag();
            if (tag.status != TagStatus.PENDING) {
                ArrayList<Byte> arr = new ArrayList<>();
                tag.writeTo(arr);
                Device result;
                try {
                    result = new Device(arr.iterator());
                    result.status = TagStatus.PENDING;
                    storage.storeTag(result);
                    Device selected = transactionSession.getSelectedTag();
                    if (selected != null && selected.id == result.id)
                        transactionSession.setActiveTag(selected.id);
                } catch (Exception ex) {
                    // A failed copy or store is only printed; the update request has already been
                    // sent.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Request refund of the tag.
     *
     * @param tagId id of the tag
     */
    public void refundTag(long tagId) {
        refundTag(tagId, null);
    }

    // The reply, success or failure, reaches refundObserver, which stores the tag with its new
    // status.
    public void refundTag(long tagId, @Nullable HashMap<String, String> data) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTagRefund, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTagRefund, RFCResult.ACCESS_DENIED, null);
            return;
        }
        TraceEvent e = tagSession.refundTag(tagId, data);
        if (e.type != DataController.Result.SUCCESS)
            dispatchCallback(CallbackType.onTagRefund, ResultMapper.toRFCResult((DataController.Result) e.type), null);
    }

    /**
     * Get tag usage history
     *
     * @param tagId     id of the tag
     * @param startTime starting point
     * @param endTime   ending point
     */
    public void getTagHistory(long tagId, long startTime, long endTime) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onHistory, RFCResult.DEVICE_ROOTED, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onHistory, RFCResult.ACCESS_DENIED, null);
            return;
        }
        // Equal start and end times are accepted; only a reversed range gives BAD_INPUT.
        if (startTime > endTime) {
            dispatchCallback(CallbackType.onHistory, RFCResult.BAD_INPUT, null);
            return;
        }
        TraceEvent e = tagSession.getHistory(tagId, startTime, endTime);
        if (e.type != DataController.Result.SUCCESS)
            dispatchCallback(CallbackType.onHistory, ResultMapper.toRFCResult((DataController.Result) e.type), null);
    }

    /**
     * Pass the phone number or email to this function for starting password reset procedure.
     * one of these is needed.
     *
     * @param phone phone number
     * @param email email address
     */
    public void forgotPassword(String phone, String email) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onForgotPassword, RFCResult.DEVICE_ROOTED);
            return;
        }
        // Both arguments must be non-null; pass an empty string for the one not used. The account
        // manager takes them in email, phone order.
        if (phone.equalsIgnoreCase("") && email.equalsIgnoreCase("")) {
            dispatchCallback(CallbackType.onForgotPassword, RFCResult.BAD_INPUT);
            return;
        }
        TraceEvent e = accountSession.forgotPassword(email, phone);
        if (e.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(CallbackType.onForgotPassword, ResultMapper.toRFCResult((AccountManager.Status) e.type));
        }
    }

    /**
     * With this function you can set new password for the user.
     * verification code is required.
     *
     * @param email           email address of the client
     * @param phone           phone number
     * @param newPassword     new password
     * @param verificationKey verification key required for validation on password change
     */
    public void resetPassword(String email, String phone, @NonNull String newPassword, @NonNull String verificationKey) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onPasswordReset, RFCResult.DEVICE_ROOTED);
            return;
        }

        // Checks run in this order: a phone or email to identify the account, a key and a new
        // password, then the phone and email formats when given, then the strength of the trimmed
        // password. Example: with an email given and an empty phone, the phone format test is
        // skipped.
        if ((phone.isEmpty() && email.isEmpty()) || (verificationKey.isEmpty()) || (newPassword.isEmpty())) {
            dispatchCallback(CallbackType.onPasswordReset, RFCResult.BAD_INPUT);
            return;
        }

        if (!phone.isEmpty() && !isValidPhone(phone)) {
            dispatchCallback(CallbackType.onPasswordReset, RFCResult.INVALID_PHONE_NUMBER);
            return;
        }

        if (!email.isEmpty() && !isValidEmail(email)) {
            dispatchCallback(CallbackType.onPasswordReset, RFCResult.INVALID_EMAIL);
            return;
        }

        // Trimming comes before validation, so " abc1234 " is accepted and sent as "abc1234".
        String newPasswordString = newPassword.trim();

        if (!isValidPassword(newPasswordString)) {
            dispatchCallback(CallbackType.onPasswordReset, RFCResult.INVALID_PASSWORD);
            return;
        }

        TraceEvent e = accountSession.resetPassword(email, phone, verificationKey, newPasswordString);
        if (e.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(CallbackType.onPasswordReset, ResultMapper.toRFCResult((AccountManager.Status) e.type));
        }
    }

    /**
     * You can change current password using this function
     *
     * @param oldPassword current password
     * @param newPassword new password value
     */
    public void changePassword(@NonNull String oldPassword, @NonNull String newPassword) {

        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onPasswordChange, RFCResult.DEVICE_ROOTED);
            return;
        }

        // The empty test runs before trimming. "   " passes it, trims to "" and fails
        // isValidPassword, which gives INVALID_PASSWORD rather than BAD_INPUT.
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            dispatchCallback(CallbackType.onPasswordChange, RFCResult.BAD_INPUT);
            return;
        }

        String oldPasswordString = oldPassword.trim();
        String newPasswordString = newPassword.trim();

        if (!isValidPassword(newPasswordString)) {
            dispatchCallback(CallbackType.onPasswordChange, RFCResult.INVALID_PASSWORD);
            return;
        }

        TraceEvent e = accountSession.changePassword(oldPasswordString, newPasswordString);
        if (e.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(CallbackType.onPasswordChange, ResultMapper.toRFCResult((AccountManager.Status) e.type));
        }

    }

    /**
     * Register new user
     *
     * @param username username provided by user
     * @param password password provided by user
     * @param email    email address
     * @param phone    phone number must be a number
     */
    public void register(@NonNull String username, @NonNull String password, String email, String phone) {

        // Checks run in this order, and the first failure is reported: email format (only when
        // given), phone present and valid, password present and valid, username present.
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onRegister, RFCResult.DEVICE_ROOTED);
            return;
        }

        if (!email.isEmpty() && !isValidEmail(email)) {
            dispatchCallback(CallbackType.onRegister, RFCResult.INVALID_EMAIL);
            return;
        }

        if (phone.isEmpty()) {
            dispatchCallback(CallbackType.onRegister, RFCResult.INVALID_PHONE_NUMBER);
            return;
        }

        if (!isValidPhone(phone)) {
            dispatchCallback(CallbackType.onRegister, RFCResult.INVALID_PHONE_NUMBER);
            return;
        }
        if (password.isEmpty()) {
            dispatchCallback(CallbackType.onRegister, RFCResult.INVALID_PASSWORD);
            return;

        }
        // The strength check sees the untrimmed password. For example, "abc1234 " with a trailing
        // space fails here, because a space is outside the allowed characters.
        if (!isValidPassword(password)) {
            dispatchCallback(CallbackType.onRegister, RFCResult.INVALID_PASSWORD);
            return;
        }

        if (username.isEmpty()) {
            dispatchCallback(CallbackType.onRegister, RFCResult.INVALID_USER_NAME);
            return;
        }
        if (username == null || username.isEmpty() || (password == null || password.isEmpty()) || (email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            dispatchCallback(CallbackType.onRegister, RFCResult.BAD_INPUT);
            return;
        }
        String usernameString = username.trim();
        String passString = password.trim();

        // The trimmed credentials are stored before the request is sent.
        storage.setUsername(usernameString);
        storage.setPassword(passString);
        TraceEvent e = accountSession.register(usernameString, passString, email, phone);
        if (e.type != AccountManager.Status.SUCCESS)
            dispatchCallback(CallbackType.onRegister, ResultMapper.toRFCResult((AccountManager.Status) e.type));
    }

    /**
     * Login method takes username and password for authenticating user against the cloud server
     *
     * @param username username of user
     * @param password user password
     */
    public void login(@NonNull String username, @NonNull String password) {
        // login and moveAccount share authenticate and differ only in the move flag and the
        // callback type.
        authenticate(username, password, false, CallbackType.onLogin);
    }

    public void moveAccount(@NonNull String username, @NonNull String password) {
        authenticate(username, password, true, CallbackType.onMoveAccount);
    }

    /**
     * Logs out the current user; result is returned via callback.
     * if an error occurred then user can re-try the logout
     */
    public void logout() {
        // Without a token, SDK_NOT_READY is reported. Otherwise logoutObserver handles the reply,
        // and only an immediate failure is reported here.
        if (isLoggedIn()) {
            TraceEvent e = accountSession.logout();
            if (e.type != AccountManager.Status.SUCCESS)
                dispatchCallback(CallbackType.onLogout, ResultMapper.toRFCResult((AccountManager.Status) e.type));
        } else {
            dispatchCallback(CallbackType.onLogout, RFCResult.SDK_NOT_READY);
        }
    }

    public void updateClient(String email, String mobile) {

        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onClientUpdate, RFCResult.DEVICE_ROOTED);
            return;
        }

        // At least one of email and mobile must be non-empty, and both must be non-null.
        if (email.isEmpty() && mobile.isEmpty()) {
            dispatchCallback(CallbackType.onClientUpdate, RFCResult.BAD_INPUT);
            return;
        }
        TraceEvent e = accountSession.updateClient(email, mobile);
        if (e.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(CallbackType.onClientUpdate, ResultMapper.toRFCResult((AccountManager.Status) e.type));
        }
    }

    // Format checks apply only to the values that are given; then a key and at least one of email
    // or phone are required. Neither the root check nor the login check guards this call.
    public void activate(String email, String phone, @NonNull String key) {
        if (!email.isEmpty() && !isValidEmail(email)) {
            dispatchCallback(CallbackType.onActivated, RFCResult.INVALID_EMAIL);
            return;
        }
        if (!phone.isEmpty() && !isValidPhone(phone)) {
            dispatchCallback(CallbackType.onActivated, RFCResult.INVALID_PHONE_NUMBER);
            return;
        }

        if (key == null || key.isEmpty() || (email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            dispatchCallback(CallbackType.onActivated, RFCResult.BAD_INPUT);
            return;
        }
        TraceEvent e = accountSession.activate(email, phone, key);
        if (e.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(CallbackType.onActivated, ResultMapper.toRFCResult((AccountManager.Status) e.type));
        }
    }

    /**
     * Store a message report; stored reports are synced later.
     *
     * @param details any details associated with report
     */
    public void sendReport(String details) {
        // Only stores the report. Sending happens in a later sync.
        BaseMessage report = new BaseMessage(MessageType.MESSAGE, details);
        reportLogger.log(report);
    }

    /**
     * Sync reports stored on local db
     */
    public void syncReports() {
        reportSyncer.sync();
    }

    /**
     * Store a bug report with the given details together with the recently seen beacons and bridges,
     * then sync stored reports.
     *
     * @param details any details associated with report
     * @return id of the current session
     */

    public int syncReports(String details) {
        // The beacon list is read first; the bridge list is read after
        // bridgeScanner.expire(1000L). The returned value is the session id stored with the
        // report.
        ArrayList<DeviceEntry> before = beaconScanner.getSortedDevices();
        bridgeScanner.expire(1000L);
        ArrayList<DeviceEntry> after = bridgeScanner.getSortedDevices();
        String message = MessageFormat.format("message: {0}\nbeacons: {1}\nbridges: {2}", details, before.toString(), after.toString());
        BaseMessage report = new BaseMessage(MessageType.BUG_REPORT, message, "" + transactionSession.getSessionId());
        reportLogger.log(report);
        syncReports();
        return transactionSession.getSessionId();
    }

    /**
     * Perform transaction on best visible converter
     * must be called once start on converter was called.
     */
    public void performTransaction() {
        // Passes getConverter(), which is -1 when no converter is available, through to transact
        // unchanged.
        performTransaction(getConverter());
    }

    /**
     * Perform transaction on a specific converter.
     * must be called once start on converter was called.
     *
     * @param converterId converter id
     */
    public void performTransaction(int converterId) {
        if (!ensureNotRooted()) {
            // The rooted branch passes the session slot in the id position, while the login branch
            // passes converterId.
            dispatchCallback(CallbackType.onTransaction, RFCResult.DEVICE_ROOTED, transactionSession.getSlot(), null, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTransaction, RFCResult.ACCESS_DENIED, converterId, null, null);
            return;
        }

        TraceEvent e = transactionSession.transact(converterId);
        if (e.type != RfidResponse.RfidResult.SUCCESS) {
            // On BLE_NOT_VISIBLE the call retries every 50 ms while a touch is held. A touch
            // counts as held when performTouch is active, when the magnet reads at or above
            // touchOnLevel, or when magnet touch is disabled and the BLE sensor is touched; &&
            // binds tighter than ||. Any other failure, or a released touch, is reported as
            // onTransaction. Success arrives through transactionObserver.
            if (e.type == RfidResponse.RfidResult.BLE_NOT_VISIBLE && (performingTouch || magnetSensor.getTouchState().ordinal() >= TouchDetector.touchOnLevel || !touchMagnetEnabled && touchSensor.isTouched())) {
                Scheduler.schedule(50L, new Scheduler.Callback() {
                    @Override
                    public void run() {
                        performTransaction(converterId);
                    }
                });
            } else {
                dispatchCallback(CallbackType.onTransaction, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId, null, null);
            }
        }
    }


    public void performDataTransaction(@NonNull ArrayList<Byte> cmd, @NonNull ArrayList<Byte> data) {
        performDataTransaction(cmd, data, getConverter());
    }

    public void performDataTransaction(@NonNull ArrayList<Byte> cmd, @NonNull ArrayList<Byte> data, int converterId) {
        performDataTransaction(cmd, data, converterId, false);
    }

    /**
     * Perform data transaction
     *
     * @param cmd         command to execute
     * @param data        data relating to command
     * @param converterId converter id
     */
    public void performDataTransaction(@NonNull ArrayList<Byte> cmd, @NonNull ArrayList<Byte> data, final int converterId, boolean autoCmd) {
        if (!ensureNotRooted()) {
            // The failure callbacks here pass cmd in the data position of onDataTransaction.
            dispatchCallback(CallbackType.onDataTransaction, RFCResult.DEVICE_ROOTED, converterId, cmd);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onDataTransaction, RFCResult.ACCESS_DENIED, converterId, cmd);
            return;
        }
        // Commands longer than 1024 bytes are rejected; data has no size check here.
        if (cmd.size() > 1024) {
            dispatchCallback(CallbackType.onDataTransaction, RFCResult.BAD_INPUT, converterId, cmd);
            return;
        }
        TraceEvent e = transactionSession.transactData(converterId, cmd, data, autoCmd);
        if (e.type != RfidResponse.RfidResult.SUCCESS) {
            // Only BLE_NOT_VISIBLE is retried, while the magnet reads at or above touchOnLevel or
            // the BLE touch sensor reports touched. Any other failure goes to the listener.
            if (e.type == RfidResponse.RfidResult.BLE_NOT_VISIBLE && (magnetSensor.getTouchState().ordinal() >= TouchDetector.touchOnLevel || touchSensor.isTouched())) {
                Scheduler.schedule(50L, new Scheduler.Callback() {
                    @Override
                    public void run() {
                        // Retries go through the three-argument overload, so every retry runs with
                        // autoCmd false.
                        performDataTransaction(cmd, data, converterId);
                    }
                });
            } else {
                dispatchCallback(CallbackType.onDataTransaction, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId, cmd);
            }
        }
    }

    /**
     * Validate trip with an active tag
     *
     * @param converterId converter id
     */
    public void performTripValidation(int converterId, boolean checkIn) {
        if (!ensureNotRooted()) {
            dispatchCallback(CallbackType.onTripValidation, RFCResult.DEVICE_ROOTED, converterId, null);
            return;
        }
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onTripValidation, RFCResult.ACCESS_DENIED, converterId, null);
            return;
        }
        // checkIn chooses the controller: DataController for a check-in, RfidResponse otherwise.
        // Each reports through its own observer, and both reports arrive as onTripValidation.
        if (checkIn) {
            TraceEvent e = tagSession.validateTrip(converterId);
            if (e.type != DataController.Result.SUCCESS) {
                dispatchCallback(CallbackType.onTripValidation, ResultMapper.toRFCResult((DataController.Result) e.type), converterId, null);
            }
        } else {
            TraceEvent e = transactionSession.validateTrip(converterId);
            if (e.type != RfidResponse.RfidResult.SUCCESS) {
                dispatchCallback(CallbackType.onTripValidation, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId, null);
            }
        }
    }


    /**
     * Interrupt current transaction
     *
     * @param interrupted interrupt flag Value
     */
    public void interruptTransaction(boolean interrupted) {
        transactionSession.interruptTransaction(interrupted);
    }


    /**
     * Preload command to converter
     *
     * @param converterId converter id
     */
    public void preloadCommand(int converterId) {
        // Login is the only guard here. The root check is not applied to preload, retrieve,
        // execute, quick execute, connect or closeSession.
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onPreloadCompleted, RFCResult.ACCESS_DENIED, converterId);
            return;
        }
        TraceEvent e = transactionSession.preload(converterId, TriState.TRUE, true);
        if (e.type != RfidResponse.RfidResult.SUCCESS) {
            dispatchCallback(CallbackType.onPreloadCompleted, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId);
        }
    }


    public void retriveResponse(int converterId) {
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onPreloadCompleted, RFCResult.ACCESS_DENIED, converterId);
            return;
        }
        // Immediate retrieve failures are reported as onPreloadCompleted, the same callback
        // preload uses.
        TraceEvent e = transactionSession.retrieve(converterId, TriState.FALSE, true, false);
        if (e.type != RfidResponse.RfidResult.SUCCESS) {
            dispatchCallback(CallbackType.onPreloadCompleted, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId);
        }
    }


    /**
     * execute command on converter.
     *
     * @param converterId converter id
     */
    public void executeCommand(int converterId) {
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onExecute, RFCResult.ACCESS_DENIED, converterId, null, null);
            return;
        }
        TraceEvent e = transactionSession.execute(converterId, TriState.FALSE);
        if (e.type != RfidResponse.RfidResult.SUCCESS)
            dispatchCallback(CallbackType.onExecute, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId, null, null);
    }

    public void quickExecuteCommand(int converterId) {
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onExecute, RFCResult.ACCESS_DENIED, converterId, null, null);
            return;
        }
        // Immediate failures of the quick form are reported as onExecute, like executeCommand.
        TraceEvent e = transactionSession.quickExecute(converterId, TriState.FALSE);
        if (e.type != RfidResponse.RfidResult.SUCCESS)
            dispatchCallback(CallbackType.onExecute, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId, null, null);
    }

    /**
     * Disconnect from converter
     *
     * @return true if connection was disconnected successfully
     */
    public boolean closeSession() {
        // Closes only when the session is idle and open. A busy or absent session returns false
        // and nothing changes.
        if (!isLoggedIn()) return false;
        if (transactionSession.isIdle() && transactionSession.hasSession()) {
            transactionSession.closeSession();
            return true;
        }
        return false;
    }

    public void connect(int converterId) {
        if (!isLoggedIn()) {
            dispatchCallback(CallbackType.onPreConnect, RFCResult.ACCESS_DENIED, converterId);
            return;
        }
        // Immediate failures are reported as onPreConnect; later results arrive through
        // preConnectObserver.
        TraceEvent e = transactionSession.connect(converterId, TriState.TRUE, true);
        if (e.type != RfidResponse.RfidResult.SUCCESS)
            dispatchCallback(CallbackType.onPreConnect, ResultMapper.toRFCResult((RfidResponse.RfidResult) e.type), converterId);
    }

    public void performTouch() {
        // Simulates a magnet touch. performingTouch keeps the retries going as if the magnet read
        // touched, and the magnet observer then runs directly on this thread with the magnet
        // sensor as sender.
        performingTouch = true;
        magnetTouchObserver.action(magnetSensor);
    }

    public void performUnTouch() {
        // Clears the simulated touch and runs the untouch observer, which interrupts any
        // transaction and cancels the pending retry.
        performingTouch = false;
        magnetUntouchObserver.action(magnetSensor);
    }

    private double nextBackoffDelay() {
        // Returns 2^backoffStep seconds in ms and advances the step, wrapping after 16000. Trace:
        // steps 0 to 4 give 1000, 2000, 4000, 8000 and 16000; the next call sees 5, resets to 0
        // and returns 1000.
        if (backoffStep == 5) {
            backoffStep = 0;
        }
        return Math.pow(2.0, backoffStep++) * 1000.0;
    }

    @NonNull
    private RFCTag toRFCTag(@NonNull Device tag) {
        // The same conversion several observers do inline. It copies the type's id and name and
        // maps field names to byte values, so a repeated field name keeps the last value. The uid
        // goes through CryptoUtils.convert, portable means the tag has any category, and
        // StatusMapper maps the status.
        RFCTagType type = new RFCTagType(tag.type.id, tag.type.name);
        HashMap<String, ArrayList<Byte>> data = new HashMap<>();
        for (NamedItem item : tag.type.fields) {
            data.put(item.name, item.value);
        }
        boolean portable = tag.categories.size() > 0;
        return new RFCTag(tag.id, CryptoUtils.convert(tag.data.uid), type, tag.name, data, tag.meta, portable, StatusMapper.toTagStatus(tag.status));
    }


    private void authenticate(String username, String password, boolean moveAccount, CallbackType e) {

        // Checks rootDetector directly rather than calling ensureNotRooted, so the rooted-tags
        // report is not sent on this path. The credentials are still checked offline against
        // storage. If they match and a database exists, a ROOTED report is logged and synced. The
        // store is then cleared and DEVICE_ROOTED is reported.
        if (rootDetector.isRooted()) {

            if (username != null && password != null) {
                String usernameString = username.trim();
                String passString = password.trim();

                storage.setUsername(usernameString);
                storage.setPassword(passString);

                if (storage.verifyPassword(usernameString, passString) == CredentialStore.AuthResult.SUCCESS && isDatabaseValid(usernameString)) {
                    MobileEvent message = new MobileEvent("Device is rooted", EventType.ROOTED);
                    reportLogger.log(message);
                    reportSyncer.sync();
                }
            }
            storage.clearStore();
            dispatchCallback(e, RFCResult.DEVICE_ROOTED);
            return;
        }

        if (!ensureNotRooted()) {
            dispatchCallback(e, RFCResult.DEVICE_ROOTED);
            return;
        }

        // "Empty" means exactly "" here. A username made only of spaces passes this test and is
        // trimmed to "" before it is sent.
        if (username == null || username.equalsIgnoreCase("") || (password == null || password.equalsIgnoreCase(""))) {
            dispatchCallback(e, RFCResult.BAD_INPUT);
            return;
        }

        String usernameString = username.trim();
        String passString = password.trim();

        storage.setUsername(usernameString);
        storage.setPassword(passString);

        // Only immediate failures are reported here; the reply goes to handleLoginResult through
        // the login or move-account observer.
        TraceEvent result = accountSession.login(usernameString, passString, moveAccount);
        if (result.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(e, ResultMapper.toRFCResult((AccountManager.Status) result.type));
        }

    }

    private boolean isDatabaseValid(String username) {
        // Besides checking that the user's database exists, this always runs validateTags, which
        // may delete every stored tag. The tag check runs even when the database is missing.
        DatabaseState.DatabaseStatus state = storage.checkDatabase(username, false);
        validateTags();
        return state != DatabaseState.DatabaseStatus.DATABASE_NOT_FOUND;
    }


    // Expects msg.obj to be a Throwable and logs it through the static reportLogger. It is
    // installed with Event.setExceptionHandler in the constructor.
    private static final class ErrorHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            reportLogger.log((Throwable) msg.obj);
        }
    }

    private boolean isValidEmail(String email) {
        // The local part is letters, digits, underscores and hyphens in dot-separated groups. The
        // domain is letters and digits in dot-separated labels ending in a label of two or more
        // letters. A domain with no dot fails, as does a hyphen anywhere in the domain.
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher m = pattern.matcher(email);
        return m.matches();
    }

    private boolean isValidPhone(String phone) {
        // An optional leading "+", then 6 to 14 digits and nothing else. "+12345678" passes;
        // "12345" (5 digits) and "123 456 789" (spaces) fail.
        Pattern pattern = Pattern.compile("^[+]?[0-9]{6,14}$");
        Matcher m = pattern.matcher(phone);
        return m.matches();
    }

    private boolean isValidPassword(String pass) {
        if (pass.length() < 7) return false;
        // 7 to 256 characters drawn from letters, digits and $@!%*#?&, with at least one digit and
        // one letter. "abc1234" passes. "abcdefg" (no digit), "abc 1234" (space) and "ab12" (too
        // short) fail.
        Pattern pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9$@$!%*#?&]){7,256}$");
        Matcher m = pattern.matcher(pass);
        return m.matches();
    }

    // Central bridge to the listener. args are read by position and cast to the listener's
    // parameter types; extra args are ignored. Any exception, whether from a wrong cast, a missing
    // arg or the listener itself, is caught and logged as an EXCEPTION report naming the callback,
    // followed by a sync. The caller never sees it.
    private void dispatchCallback(CallbackType e, Object... args) {
        try {
            switch (e) {
                case onRegister:
                    listener.onRegister((RFCResult) args[0]);
                    break;
                case onLoginExpired:
                    listener.onLoginExpired();
                    break;
                case onLogin:
                    listener.onLogin((RFCResult) args[0]);
                    break;
                case onLogout:
                    listener.onLogout((RFCResult) args[0]);
                    break;
                case onForgotPassword:
                    listener.onForgotPassword((RFCResult) args[0]);
                    break;
                case onPasswordReset:
                    listener.onPasswordReset((RFCResult) args[0]);
                    break;
                case onTagIssued:
                    listener.onTagIssued((RFCResult) args[0], (RFCTag) args[1]);
                    break;
                case onTagRemoved:
                    listener.onTagRemoved((RFCResult) args[0], (RFCTag) args[1]);
                    break;
                case onTagQueried: {
                    listener.onTagQueried((RFCResult) args[0], (RFCTag) args[1]);
                    break;
                }
                case onTagTypes:
                    listener.onTagTypes((RFCResult) args[0], (ArrayList) args[1]);
                    break;
                case onTagUpdate:
                    listener.onTagUpdate((RFCResult) args[0], (RFCTag) args[1]);
                    break;
                case onTagRefund:
                    listener.onTagRefund((RFCResult) args[0], (RFCTag) args[1]);
                    break;
                case onTransaction:
                    listener.onTransaction((RFCResult) args[0], (Integer) args[1], (RFCTag) args[2], (HashMap) args[3]);
                    break;
                case onDataTransaction:
                    listener.onDataTransaction((RFCResult) args[0], (Integer) args[1], (ArrayList) args[2]);
                    break;
                case onTripValidation:
                    listener.onTripValidation((RFCResult) args[0], (Integer) args[1], (CValidation) args[2]);
                    break;
                case onPreloadCompleted: {
                    listener.onPreloadCompleted((RFCResult) args[0], (Integer) args[1]);
                    break;
                }
                case onBtStatusChanged:
                    listener.onBtStatusChanged((Boolean) args[0]);
                    break;
                case onNfcStatusChanged:
                    listener.onNfcStatusChanged((Boolean) args[0]);
                    break;
                case onLocationStatusChanged:
                    listener.onLocationStatusChanged((Boolean) args[0]);
                    break;
                case onPermissionRequired:
                    listener.onPermissionRequired((String[]) args[0]);
                    break;
                case onUncaughtEvent:
                    listener.onUncaughtEvent((RFCResult) args[0], (String) args[1]);
                    break;
                case onTouch:
                    listener.onTouch((Integer) args[0], (Boolean) args[1]);
                    break;

                case onConnect:
                    listener.onConnect((Integer) args[0]);
                    break;
                case onDisconnect:
                    listener.onDisconnect((RFCResult) args[0], (Integer) args[1]);
                    break;
                case onBLEScanningStateChanged:
                    listener.onBLEScanningStateChanged((Boolean) args[0]);
                    break;
                case onBackupCompleted:
                    listener.onBackupCompleted((RFCResult) args[0]);
                    break;
                case onRestoreCompleted:
                    listener.onRestoreCompleted((RFCResult) args[0]);
                    break;
                case onAck:
                    listener.onAckReceive((RFCResult) args[0]);
                    break;
                case onActivated:
                    listener.onActivated((RFCResult) args[0]);
                    break;
                case onClientUpdate:
                    listener.onClientUpdated((RFCResult) args[0]);
                    break;
                case onHistory:
                    listener.onHistory((RFCResult) args[0], (HashMap) args[1]);
                    break;
                case onPasswordChange:
                    listener.onPasswordChange((RFCResult) args[0]);
                    break;
                case onTagStatusChanged:
                    listener.onTagStatusChanged((ArrayList) args[0]);
                    break;
                case onMoveAccount:
                    listener.onMoveAccount((RFCResult) args[0]);
                    break;
                case onExecute:
                    listener.onExecute((RFCResult) args[0], (Integer) args[1], (RFCTag) args[2], (HashMap) args[3]);
                    break;
                case onPreConnect:
                    listener.onPreConnect((RFCResult) args[0], (Integer) args[1]);
                    break;
                case onMagnetTouch:
                    listener.onMagnetTouch();
                    break;
                case onMagnetUnTouch:
                    listener.onMagnetUnTouch();
                    break;
                case onScanningWindowExpire:
                    listener.onBleScanningExpire((Long) args[0]);
                    break;
                case onBleDenied:
                    listener.onBleDenied();
                    break;

                case onUntouch:
                    listener.onUntouch();
                    break;
                case onGroupModeExpire:
                    listener.onGroupModeExpire();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {

            // The report text is the callback name, " : ", then the exception's localized message.
            String message = e.name() + " : " + ex.getLocalizedMessage();
            BaseMessage report = new BaseMessage(MessageType.EXCEPTION, message);
            reportLogger.log(report);
            syncReports();
        }
    }

    @Contract(pure = true)
    private boolean isLoggedIn() {
        return storage.getToken() != null;
    }

    private boolean ensureNotRooted() {
        //check whether device isRooted
        if (rootDetector.isRooted()) {
            reportRootedTags();
            storage.clearStore();
            return false;
        }
        return true;
    }

    private boolean handleRootedDevice() {
        // Constructor-time variant of the root check. It logs a ROOTED report only for a known
        // user whose database exists, then removes the username, the token and the store contents.
        // It returns true when rooted, so the constructor skips restoreSession.
        if (rootDetector.isRooted()) {
            String username = storage.getUsername();
            if (username != null)
                if (isDatabaseValid(username)) {
                    MobileEvent message = new MobileEvent("Device is rooted", EventType.ROOTED);
                    reportLogger.log(message);
                    reportSyncer.sync();
                }
            storage.setUsername(null);
            storage.setToken((ExpiringValue) null);
            storage.clearStore();
            return true;
        } else
            return false;
    }

    private boolean restoreSession() {
        // Resumes a saved login. With a known user and an existing database, settings go to the
        // session and sensors. If no backup awaits acknowledgement and the token is still valid,
        // expiry is scheduled for the remaining time and a keep-alive for 5 s later, and the saved
        // tag is selected again. An expired token is reported as onLoginExpired. Any known user
        // whose session is not resumed gets clearSession, and the username is always forgotten
        // when false is returned.
        if (!ensureNotRooted()) return false; //ensure its not rooted

        if (storage.getUsername() != null && isDatabaseValid(storage.getUsername())) {
            enablePreconnect(storage.getSettings().preConnectEnabled);
            enablePreload(storage.getSettings().preloadEnabled);
            disableWifi(storage.getSettings().disableWifi);
            transactionSession.setInterruptConfig(storage.getSettings().interruptDelay, storage.getSettings().interruptTimeout);
            transactionSession.setGroupEnabled(storage.getSettings().groupEnable);
            if (touchAvailable) {
                magnetSensor.setThreshold(storage.getSettings().androidTouchFactor);
                transactionSession.setMagnetConfig(storage.getSettings().androidBeaconMisRssi, storage.getSettings().androidPreloadMinRssi);
            } else {
                transactionSession.setMagnetConfig(storage.getSettings().buttonPaymentDistance, storage.getSettings().androidPreloadMinRssi);
            }
            touchSensor.setThresholds(storage.getSettings().bleTouchMinAppearances, storage.getSettings().bleTouchMinRssi);

            if (storage.getPendingBackup() == null) {
                ExpiringValue session = storage.getToken();
                if (session != null) {
                    if (session.expireAt > TimeKeeper.currentTime()) {
                        // Example: expireAt 30000 ms ahead of now schedules tokenExpiryTask 30 s
                        // from now.
                        Scheduler.schedule(session.expireAt - TimeKeeper.currentTime(), tokenExpiryTask);
                        Scheduler.schedule(5000L, sessionTimeoutTask);
                        // "> 0" skips both the -1 default and 0.
                        if (state.activeTagId > 0L) {
                            setActiveTag(state.activeTagId);
                        }
                        return true;
                    } else {
                        dispatchCallback(CallbackType.onLoginExpired);
                        sendStateReport(EventType.TOKEN_EXPIRED, "token expired on sdk initialize");
                    }
                }
            }
            clearSession();
        }
        storage.setUsername(null);
        return false;
    }

    private void clearSession() {
        // Locks the store, cancels both session timers and stops sensing.
        storage.lockStore();
        tokenExpiryTask.cancel();
        sessionTimeoutTask.cancel();
        stop(); //disable services
    }

    private void storeAppVersion() {
        // Stores the SDK version followed by the host app's versionName(versionCode) in brackets.
        // If the lookup fails, the brackets are empty.
        String v = "";
        try {
            PackageInfo pInfo = AppContextHolder.getContext().getPackageManager().getPackageInfo(AppContextHolder.getContext().getPackageName(), 0);
            AppContextHolder.getContext().getPackageManager().getApplicationLabel(pInfo.applicationInfo).toString();
            v = (pInfo.versionName + "(" + pInfo.versionCode + ")");
        } catch (Exception ex) {
            Diagnostics.logException(logTag, "", ex);
        }
        storage.setVersion("0.17.9(9)[" + v + "]");
    }

    // Registers storage.getTagDirectory() with deviceIntegrity once. Returns true only when it was
    // registered now; exceptions are logged and give false.
    private boolean initDeviceIntegrity() {
        try {
            String tagDirectory = storage.getTagDirectory();
            if (!deviceIntegrity.isRegistered(tagDirectory)) {
                deviceIntegrity.register(tagDirectory);
                return true;
            }
        } catch (Exception ex) {
            Diagnostics.logException(logTag, "", ex);
        }
        return false;
    }

    private void validateTags() {
        // Checks each stored tag's file. Its path must be registered with deviceIntegrity, and its
        // modification time XOR the stored key must equal the saved timestamp. If any tag fails,
        // all stored tags are removed, not only the failing ones. The listener is then told, a 3 s
        // toast is shown and a SECURITY_VALIDATION report lists the failing tags. An empty or
        // missing tag map returns at once.
        HashMap<Long, Device> tagList = storage.getTagMap();
        if (tagList == null || tagList.size() <= 0) return;
        HashMap<Long, Long> tagTimestamps = storage.getTagTimestamps();
        String directory = storage.getTagDirectory();
        ArrayList<Device> invalidTags = new ArrayList<>();
        for (Device tag : tagList.values()) {
            String fileName = storage.fileNameFor(tag.data.uid);
            String completeFileName = directory + fileName;
            if (deviceIntegrity.isRegistered(completeFileName)) {
                File tagFile = new File(completeFileName);
                long lastModified = tagFile.lastModified();
                long key = storage.getTagKey(fileName);
                // Example: lastModified 12 and key 10 give 12 ^ 10 = 6, so the saved timestamp
                // must be 6.
                long storedModified = tagTimestamps.get(tag.id);
                // a mismatch means the tag file was modified outside the SDK
                if ((lastModified ^ key) != storedModified) {
                    invalidTags.add(tag);
                }
            } else {
                invalidTags.add(tag);
            }
        }
        if (invalidTags.size() > 0) {
            storage.removeTags();
            dispatchCallback(CallbackType.onUncaughtEvent, RFCResult.TAG_DATA_VALIDATION_ERROR, "Tag validation error , tags deleted from checkTag");
            Diagnostics.showToast("Tag validation error , tags deleted from checkTag", 3000L);
            reportDeletedTags(invalidTags);
        }

    }

    private void sendStateReport(EventType eventType, String details) {
        MobileEvent report = new MobileEvent(details, eventType);
        reportLogger.log(report);
    }

    private void reportDeletedTags(ArrayList<Device> deletedTags) {
        // Writes one line per tag as id,type name,name, then logs the report and syncs at once.
        String details = "Tag validation error , deleted tags:\n";
        int count = deletedTags.size();
        for (int i = 0; i < count; i++) {
            Device tag = deletedTags.get(i);
            details += tag.id + "," + tag.type.name + "," + tag.name + "\n";
        }
        MobileEvent report = new MobileEvent(details, EventType.SECURITY_VALIDATION);
        reportLogger.log(report);
        syncReports();
    }

    private void reportRootedTags() {
        // Reads the tags through getTags and puts each tag's toString in the report, so it has to
        // run before the store is cleared.
        ArrayList<RFCTag> deletedTags = getTags();
        String details = "Phone rooted validation error , deleted tags:\n";
        int count = deletedTags.size();
        for (int i = 0; i < count; i++) {
            RFCTag tag = deletedTags.get(i);
            details += tag.toString() + "\n";
        }
        MobileEvent report = new MobileEvent(details, EventType.ROOTED);
        reportLogger.log(report);
        syncReports();
    }

    private void applySettings() {

        // The same settings push as restoreSession, used after a login or keep-alive success. With
        // the magnet available, the magnet threshold is set and androidBeaconMisRssi goes into the
        // magnet config; without it, buttonPaymentDistance takes that place. BLE touch thresholds
        // are set in both cases.
        AppSettings settings = storage.getSettings();
        enablePreconnect(settings.preConnectEnabled);
        enablePreload(settings.preloadEnabled);
        disableWifi(settings.disableWifi);
        transactionSession.setInterruptConfig(settings.interruptDelay, settings.interruptTimeout);
        transactionSession.setGroupEnabled(settings.groupEnable);
        if (touchAvailable) {
            magnetSensor.setThreshold(settings.androidTouchFactor);
            transactionSession.setMagnetConfig(settings.androidBeaconMisRssi, settings.androidPreloadMinRssi);
        } else {
            transactionSession.setMagnetConfig(settings.buttonPaymentDistance, settings.androidPreloadMinRssi);
        }

        touchSensor.setThresholds(settings.bleTouchMinAppearances, settings.bleTouchMinRssi);
    }

    private void handleLoginResult(CallbackType e, AccountManager m) {
        // Any result other than SUCCESS clears the stored username and password and is reported,
        // and the three failure branches deliver the same mapped result. SUCCESS applies settings,
        // validates the stored tags, schedules expiry at getExpireTime minus now and a keep-alive
        // in 60 s, and reports. onTagStatusChanged follows when the reply lists changed tags.
        TraceEvent result = m.getResult();
        if (result.type != AccountManager.Status.SUCCESS) {
            storage.setUsername(null);
            storage.setPassword(null);
        }
        if (result.type == AccountManager.Status.LOGGED_ON_OTHER_DEVICE) {
            dispatchCallback(e, ResultMapper.toRFCResult((AccountManager.Status) result.type));
        } else if (result.type == AccountManager.Status.ACCESS_DENIED) {
            dispatchCallback(e, ResultMapper.toRFCResult((AccountManager.Status) result.type));
        } else if (result.type != AccountManager.Status.SUCCESS) {
            dispatchCallback(e, ResultMapper.toRFCResult((AccountManager.Status) result.type));
        } else {
            applySettings();
            validateTags();
            Scheduler.schedule(m.getExpireTime() - TimeKeeper.currentTime(), tokenExpiryTask);
            Scheduler.schedule(60000L, sessionTimeoutTask);
            dispatchCallback(e, ResultMapper.toRFCResult((AccountManager.Status) result.type));

            if (!m.getChangedTags().isEmpty()) {
                dispatchCallback(CallbackType.onTagStatusChanged, m.getChangedTags());
            }

        }
    }

    private void handleTransactionResult(CallbackType e, final RfidResponse r) {
        // BLE_NOT_VISIBLE with a held touch retries performTransaction for the reply's converter
        // after 50 ms instead of reporting. Otherwise the update counts decide the result. 0
        // updated with SUCCESS gives NO_UPDATE_RECEIVED, and 0 updated with a failure gives that
        // failure. 2 of 5 gives PARTIAL_UPDATE, and 5 of 5 gives SUCCESS. Only SUCCESS and
        // PARTIAL_UPDATE attach the selected tag, and the slot, not the converter id, goes in the
        // Integer position.
        RfidResponse.RfidResult result = (RfidResponse.RfidResult) r.getResult().type;
        if (result == RfidResponse.RfidResult.BLE_NOT_VISIBLE && (performingTouch || magnetSensor.getTouchState().ordinal() >= TouchDetector.touchOnLevel || !touchMagnetEnabled && touchSensor.isTouched())) {
            Scheduler.schedule(50L, new Scheduler.Callback() {
                @Override
                public void run() {
                    performTransaction(r.getConverterId());
                }
            });
        } else {
            RFCResult res;
            RfidResponse.TransactionUpdate update = r.getUpdate();
            if (update.updated == 0) {
                if (result == RfidResponse.RfidResult.SUCCESS)
                    res = RFCResult.NO_UPDATE_RECEIVED;
                else
                    res = ResultMapper.toRFCResult(result);
            } else if (update.updated < update.total)
                res = RFCResult.PARTIAL_UPDATE;
            else
                res = RFCResult.SUCCESS;
            RFCTag tag = null;
            if (res == RFCResult.SUCCESS || res == RFCResult.PARTIAL_UPDATE) {
                Device selectedTag = transactionSession.getSelectedTag();
                if (selectedTag != null) {
                    RFCTagType type = new RFCTagType(selectedTag.type.id, selectedTag.type.name);
                    HashMap<String, ArrayList<Byte>> data = new HashMap<>();
                    for (NamedItem item : selectedTag.type.fields) {
                        data.put(item.name, item.value);
                    }
                    boolean portable = selectedTag.categories.size() > 0;
                    tag = new RFCTag(selectedTag.id, CryptoUtils.convert(selectedTag.data.uid), type, selectedTag.name, data, selectedTag.meta, portable, StatusMapper.toTagStatus(selectedTag.status));
                }
            }
            dispatchCallback(e, res, Integer.valueOf(r.getSlot()), tag, transactionSession.getResponseData());
        }
    }

    private void reportLocationStatus() {
        // Below API 23 nothing is sent. From 23 on, isNetworkEnabled is passed on as
        // onLocationStatusChanged.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!locationMonitor.isNetworkEnabled()) {
                dispatchCallback(CallbackType.onLocationStatusChanged, false);
            } else {
                dispatchCallback(CallbackType.onLocationStatusChanged, true);

            }
        }
    }

    // Persisted record keyed by the outer class name; BinarySerialized supplies readState and
    // saveState. startTime is set only when no saved state was read.
    private static final class ConverterState extends BinarySerialized {
        private long startTime;
        private int sdkVersion;
        private long activeTagId;

        public ConverterState(String key) {
            super(key);
        }
    }

    @Override
    public void release(Object invoker) {
        // Releases every singleton this instance used, passing this instance as invoker, with null
        // checks for the two that may not exist. The default crash handler is put back only if
        // ours is still installed, so a handler installed later by other code stays in place.
        super.release(invoker);
        accountSession.release(this);
        magnetSensor.release(this);
        if (locationMonitor != null) //noinspection ConstantConditions
            locationMonitor.release(this);
        transactionSession.release(this);
        deviceIntegrity.release(this);
        rootDetector.release(this);
        tagSession.release(this);
        backupSession.release(this);

        reportSyncer.release(this);
        storage.release(this);
        reportLogger.release(this);

        scanController.release(this);
        touchSensor.release(this);
        bridgeScanner.release(this);
        beaconScanner.release(this);
        if (nfcMonitor != null) //noinspection ConstantConditions
            nfcMonitor.release(this);
        unmeteredMonitor.release(this);
        bluetoothMonitor.release(this);
        apiClient.release(this);
        if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }
}
