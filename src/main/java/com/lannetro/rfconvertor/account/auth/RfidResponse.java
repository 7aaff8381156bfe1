package com.lannetro.rfconvertor.account.auth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.lannetro.rfconvertor.ble.controller.BleBridgeController;
import com.lannetro.rfconvertor.ble.controller.BridgeController;
import com.lannetro.rfconvertor.ble.scan.AdvertisingScanner;
import com.lannetro.rfconvertor.ble.scan.DeviceListScanner;
import com.lannetro.rfconvertor.ble.scan.DeviceTracker.DeviceEntry;
import com.lannetro.rfconvertor.ble.scan.ProximityScanner;
import com.lannetro.rfconvertor.crypto.CredentialStore;
import com.lannetro.rfconvertor.crypto.RecordCipher;
import com.lannetro.rfconvertor.message.request.CdpkRequest;
import com.lannetro.rfconvertor.message.request.DataTransaction;
import com.lannetro.rfconvertor.message.request.DisconnectRequest;
import com.lannetro.rfconvertor.message.request.TagRequest;
import com.lannetro.rfconvertor.message.request.TransactionMessage;
import com.lannetro.rfconvertor.message.request.TransactionRequest;
import com.lannetro.rfconvertor.message.response.AcknowledgedResponse;
import com.lannetro.rfconvertor.message.response.BaseResponse;
import com.lannetro.rfconvertor.message.response.DataResponse;
import com.lannetro.rfconvertor.message.response.HistoryLogResponse;
import com.lannetro.rfconvertor.message.response.TagInfoResponse;
import com.lannetro.rfconvertor.model.AppSettings;
import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.KeyBlock;
import com.lannetro.rfconvertor.model.KeyBundle;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.model.ValidationResult;
import com.lannetro.rfconvertor.records.RecordPair;
import com.lannetro.rfconvertor.scan.ble.ScanManager;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.rfconvertor.types.TagStatus;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.connectivity.BluetoothMonitor;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.detect.ExtendedBeacon;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.utils.NativeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * The BLE transaction session with the RF converters. It keeps the converters that the scanners
 * see, sends one command at a time to a converter's bridge through {@link BleBridgeController}
 * and raises the event of that command when the converter has answered. Each getInstance call
 * must be matched by one release call.
 */
public class RfidResponse extends ReleasableObject {

    private static final String TAG = "RfidResponse";

    /**
     * Scan results older than this are dropped before a converter is picked.
     */
    private static final long VISIBILITY_MILLIS = 1000L;

    private static RfidResponse instance;
    private static int refCount;

    /**
     * READY: no command is running and no link is kept. SENDING: a command waits for its answer.
     * CONNECTED: the last command succeeded and the converter keeps the link open.
     */
    public enum State {
        READY,
        SENDING,
        CONNECTED
    }

    public enum RfidResult {
        UNKNOWN,
        SUCCESS,
        BUSY,
        BLE_NOT_VISIBLE,
        COMMUNICATION_ERROR,
        MISSING_DATA,
        TAG_NOT_EXIST,
        READER_NOT_VISIBLE,
        MISSING_MANUFACTURE_BLOCK,
        ANTI_COLLISION_FAILED,
        AUTHENTICATION_TAG_FAILED,
        AUTHENTICATION_READER_FAILED,
        ACTIVATION_NOT_RECEIVED,
        INTERRUPT_TOO_FAST,
        TAG_LOCKED,
        UNEXPECTED_RESPONSE,
        INVALID_DATA_SIGNATURE,
        DATA_RESPONSE_NOT_RECEIVED,
        TAG_PENDING
    }

    /**
     * Tag areas written by the last transaction, against the number the tag asks for.
     */
    public static class TransactionUpdate {
        public int updated;
        public int total;
    }

    public final Event<RfidResponse> transactionEvent = new Event<>(this);
    public final Event<RfidResponse> dataTransactionEvent = new Event<>(this);
    /**
     * args[0] is true when the Bluetooth adapter reset starts and false when it has finished.
     */
    public final Event<RfidResponse> uncaughtEvent = new Event<>(this);
    public final Event<RfidResponse> resultEvent = new Event<>(this);
    public final Event<RfidResponse> preConnectEvent = new Event<>(this);
    public final Event<RfidResponse> executeEvent = new Event<>(this);
    public final Event<RfidResponse> preloadEvent = new Event<>(this);
    public final Event<RfidResponse> disconnectEvent = new Event<>(this);
    public final Event<RfidResponse> groupModeEvent = new Event<>(this);

    private final CredentialStore storage;
    private final BleBridgeController bridge;
    private final ScanManager scanManager;
    private final DeviceListScanner bridges;
    private final ProximityScanner beacons;
    private final AdvertisingScanner preconnectables;
    private final BluetoothMonitor bluetooth;
    private final RecordCipher cipher;

    private State state = State.READY;
    private TraceEvent<RfidResult> result = new TraceEvent<>(this, RfidResult.UNKNOWN);
    private int converterId = -1;
    private BridgeBeacon beacon;
    /**
     * A random start in 0..0xFFFF, which later links count up from.
     */
    private int sessionId = new Random().nextInt(0x10000);
    private long activeTagId = -1L;
    // Id of the transaction that the last acknowledgement announced; -1 when there is none.
    private long transactionId = -1L;

    // The command that waits for its answer.
    private CommandType pendingType;
    private TriState pendingDisconnect;
    private Event<RfidResponse> pendingEvent;
    private boolean pendingNotify;

    private ArrayList<Byte> data = new ArrayList<>();
    private RecordPair validation;
    private TransactionUpdate update = new TransactionUpdate();
    private HashMap<String, ArrayList<Byte>> responseData = new HashMap<>();

    private boolean preloadEnabled;
    private boolean preconnectEnabled;
    private boolean wifiDisabled;
    private boolean wifiRestore;
    private boolean stopScanningBeforeConnect;
    private boolean resetting;
    private int errorCount;

    // Every beacon the scan manager reports reaches the converter lists here.
    private final Event.Observer<ScanManager> scanObserver = new Event.Observer<ScanManager>(this) {
        @Override
        public void action(ScanManager scan, Object... args) {
            bridges.addScanResult(scan.getDevice(), scan.getRssi(), scan.getScanRecord(), scan.getLastSeen());
            beacons.addScanResult(scan.getDevice(), scan.getRssi(), scan.getScanRecord(), scan.getLastSeen());
            preconnectables.addScanResult(scan.getDevice(), scan.getRssi(), scan.getScanRecord(), scan.getLastSeen());
        }
    };

    // A preconnectable bridge in range is pre-connected while nothing else runs.
    private final Event.Observer<AdvertisingScanner> preconnectObserver = new Event.Observer<AdvertisingScanner>(this) {
        @Override
        public void action(AdvertisingScanner scanner, Object... args) {
            BridgeBeacon record = scanner.getLastBeacon();
            // Pre-connects only from READY, so never over a running command or an open link, and
            // never to the converter of the last command. It raises no event and keeps the link
            // open.
            if (preconnectEnabled && state == State.READY && record != null && record.id != converterId) {
                connect(record.id, TriState.FALSE, false);
            }
        }
    };

    private final Event.Observer<BridgeController> responseObserver = new Event.Observer<BridgeController>(this) {
        @Override
        public void action(BridgeController controller, Object... args) {
            onResponse();
        }
    };

    // Drives the adapter reset: off, then on again.
    private final Event.Observer<BluetoothMonitor> bluetoothObserver = new Event.Observer<BluetoothMonitor>(this) {
        @Override
        public void action(BluetoothMonitor monitor, Object... args) {
            // args[0] has to be the adapter state as an Integer, one of the BluetoothAdapter
            // STATE_ values.
            int adapterState = (Integer) args[0];
            // Adapter changes are followed only during a reset started by countError. An adapter
            // that was turned off some other way is not turned back on.
            if (!resetting) return;
            if (adapterState == BluetoothAdapter.STATE_OFF) {
                monitor.enable();
            } else if (adapterState == BluetoothAdapter.STATE_ON) {
                resetting = false;
                uncaughtEvent.invokeAll(false);
            }
        }
    };

    private final Scheduler.Callback groupModeTask = new Scheduler.Callback() {
        @Override
        public void run() {
            groupModeEvent.invokeAll();
        }
    };

    private RfidResponse() {
        storage = CredentialStore.getInstance();
        bridge = BleBridgeController.getInstance();
        scanManager = ScanManager.getInstance();
        bridges = DeviceListScanner.getInstance();
        beacons = ProximityScanner.getInstance();
        preconnectables = AdvertisingScanner.getInstance();
        bluetooth = BluetoothMonitor.getInstance();
        cipher = RecordCipher.getInstance();
        scanManager.onBeaconFound.attachObserver(scanObserver);
        preconnectables.changed.attachObserver(preconnectObserver);
        bridge.responseEvent.attachObserver(responseObserver);
        bluetooth.stateChanged.attachObserver(bluetoothObserver);
    }

    public static RfidResponse getInstance() {
        // Every call counts one owner, whether or not it built the instance.
        if (instance == null) {
            instance = new RfidResponse();
        }
        refCount++;
        return instance;
    }

    // region properties

    public State getState() {
        return state;
    }

    public TraceEvent<RfidResult> getResult() {
        return result;
    }

    /**
     * @return the converter of the last command
     */
    public int getConverterId() {
        return converterId;
    }

    /**
     * @return the user's slot
     */
    public int getSlot() {
        return storage.getSlot();
    }

    public ArrayList<Byte> getData() {
        return data;
    }

    public RecordPair getValidation() {
        return validation;
    }

    public TransactionUpdate getUpdate() {
        return update;
    }

    public HashMap<String, ArrayList<Byte>> getResponseData() {
        return responseData;
    }

    /**
     * @return the id of the current link; it goes out as the port of each command, so the
     * command reports carry it too
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * True in READY and in CONNECTED.
     */
    public boolean isIdle() {
        return state != State.SENDING;
    }

    public boolean hasSession() {
        return state == State.CONNECTED;
    }

    public Device getSelectedTag() {
        // Null when no tag map is stored.
        HashMap<Long, Device> tags = storage.getTagMap();
        return tags == null ? null : tags.get(activeTagId);
    }

    /**
     * @param tagId the tag used by the next tag commands, -1 for none
     */
    public void setActiveTag(long tagId) {
        activeTagId = tagId;
    }

    // endregion

    // region converters

    /**
     * @param firstLookup true to prefer the converter whose touch beacon is the closest
     * @return the converter to use, -1 when none is visible
     */
    public int getConverter(boolean firstLookup) {
        bridges.expire(VISIBILITY_MILLIS);
        if (firstLookup) {
            beacons.expire(VISIBILITY_MILLIS);
            DeviceEntry closest = beacons.getStrongestEntry();
            // The closest touch beacon wins only when its converter also has a bridge beacon in
            // the list. Otherwise the strongest bridge is used.
            if (closest != null && bridges.findByType(((ExtendedBeacon) closest.frame).id) != null) {
                return ((ExtendedBeacon) closest.frame).id;
            }
        }
        ArrayList<DeviceEntry> sorted = bridges.getSortedDevices();
        // -1 when no bridge beacon was seen within VISIBILITY_MILLIS.
        return sorted.isEmpty() ? -1 : ((BridgeBeacon) sorted.get(0).frame).id;
    }

    /**
     * @param checkLogin true to list nothing while no user is logged in
     * @return the visible converters, strongest first
     */
    public ArrayList<Integer> getConverters(boolean checkLogin) {
        ArrayList<Integer> result = new ArrayList<>();
        if (checkLogin && storage.getToken() == null) return result;
        bridges.expire(VISIBILITY_MILLIS);
        for (DeviceEntry entry : bridges.getSortedDevices()) {
            int id = ((BridgeBeacon) entry.frame).id;
            // A converter seen on several entries is listed once, at its strongest place.
            if (!result.contains(id)) result.add(id);
        }
        return result;
    }

    /**
     * @param withBeacons true to count a converter seen only by its touch beacon too
     */
    public HashSet<Integer> getVisibleConverters(boolean withBeacons) {
        // The set keeps no order.
        HashSet<Integer> result = new HashSet<>(getConverters(false));
        if (withBeacons) {
            beacons.expire(VISIBILITY_MILLIS);
            for (DeviceEntry entry : beacons.getSortedDevices()) {
                result.add(((ExtendedBeacon) entry.frame).id);
            }
        }
        return result;
    }

    // endregion

    // region settings

    public void startListening() {
        scanManager.acquire(this);
    }

    public void stopListening() {
        scanManager.removeOwner(this);
    }

    /**
     * While paused, a link that comes up holds its write until the next command.
     */
    public void setPaused(boolean paused) {
        bridge.setPaused(paused);
    }

    public void setPreloadEnabled(boolean enabled) {
        preloadEnabled = enabled;
    }

    public void setPreconnectEnabled(boolean enabled) {
        preconnectEnabled = enabled;
    }

    /**
     * @param disabled true to turn Wi-Fi off while a command runs
     */
    public void setWifiDisabled(boolean disabled) {
        wifiDisabled = disabled;
    }

    public void setStopScanningBeforeConnect(boolean enabled) {
        stopScanningBeforeConnect = enabled;
    }

    /**
     * Group mode ends by itself after the group mode timeout, and groupModeEvent tells of it.
     */
    public void setGroupEnabled(boolean enabled) {
        if (enabled) {
            // groupModeTimeout is passed to the scheduler as it is.
            Scheduler.schedule(storage.getSettings().groupModeTimeout, groupModeTask);
        } else {
            groupModeTask.cancel();
        }
    }

    /**
     * @param delay   the least time between the last write and an interrupt, in ms
     * @param timeout how long an interrupted exchange waits for the converter, in ms
     */
    public void setInterruptConfig(int delay, int timeout) {
        bridge.setTiming(delay, timeout);
    }

    public void setMagnetConfig(byte beaconMinRssi, byte preloadMinRssi) {
        beacons.setThresholds(beaconMinRssi, preloadMinRssi);
    }

    // endregion

    // region tag files

    /**
     * Moves the tag file to its new name, creating it when there is none.
     *
     * @return the key of the file, which the stored file time is XORed with
     */
    public long relocateTagFile(String oldName, String newName) {
        String directory = storage.getTagDirectory();
        // The directory string is joined to the name as it is, so it has to end with a separator.
        File target = new File(directory + newName);
        try {
            File source = new File(directory + oldName);
            // A rename happens only when the names differ, the old file exists and the new one
            // does not. An existing target is kept and the old file is left in place.
            if (!oldName.equals(newName) && source.exists() && !target.exists()) {
                if (!source.renameTo(target)) Diagnostics.writeLog(android.util.Log.ERROR, TAG, "unable to move " + oldName);
            }
            // When the rename failed or there was no old file, an empty file takes the new name.
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                target.createNewFile();
            }
        } catch (Exception ex) {
            Diagnostics.logException(TAG, ex);
        }
        // The key is returned even when the file work failed.
        return storage.getTagKey(newName);
    }

    // endregion

    // region commands

    /**
     * RF transaction with the active tag; the answer comes through transactionEvent.
     */
    public TraceEvent<RfidResult> transact(int converterId) {
        return send(converterId, CommandType.RF_TRANSACTION, TriState.TRUE, transactionEvent, true, null, null);
    }

    /**
     * Sends cmd and data to the converter's data line; the answer comes through
     * dataTransactionEvent.
     *
     * @param autoCmd true when the converter ends the link by itself after the answer
     */
    public TraceEvent<RfidResult> transactData(int converterId, ArrayList<Byte> cmd, ArrayList<Byte> data, boolean autoCmd) {
        return send(converterId, CommandType.DATA_TRANSACTION, autoCmd ? TriState.TRUE : TriState.FALSE, dataTransactionEvent, true, cmd, data);
    }

    /**
     * The answer comes through resultEvent, with the record in getValidation().
     */
    public TraceEvent<RfidResult> validateTrip(int converterId) {
        return send(converterId, CommandType.VALIDATE_TRIP, TriState.TRUE, resultEvent, true, null, null);
    }

    /**
     * @param notify false for a preload the session starts by itself, which raises no event
     */
    public TraceEvent<RfidResult> preload(int converterId, TriState disconnect, boolean notify) {
        return send(converterId, CommandType.PRE_LOAD, disconnect, preloadEvent, notify, null, null);
    }

    /**
     * Fetches the answer of a transaction that the converter ran while the link was down.
     *
     * @param asExecute true to answer through executeEvent, false through preloadEvent
     */
    public TraceEvent<RfidResult> retrieve(int converterId, TriState disconnect, boolean notify, boolean asExecute) {
        return send(converterId, CommandType.RETRIEVE_RESPONSE, disconnect, asExecute ? executeEvent : preloadEvent, notify, null, null);
    }

    /**
     * Runs the preloaded transaction; the answer comes through executeEvent.
     */
    public TraceEvent<RfidResult> execute(int converterId, TriState disconnect) {
        return send(converterId, CommandType.EXECUTE, disconnect, executeEvent, true, null, null);
    }

    public TraceEvent<RfidResult> quickExecute(int converterId, TriState disconnect) {
        return send(converterId, CommandType.QUICK_EXECUTE, disconnect, executeEvent, true, null, null);
    }

    /**
     * Pre-connect; the answer comes through preConnectEvent.
     */
    public TraceEvent<RfidResult> connect(int converterId, TriState disconnect, boolean notify) {
        return send(converterId, CommandType.PRE_CONNECT, disconnect, preConnectEvent, notify, null, null);
    }

    /**
     * Asks the converter of the open link to disconnect (disconnectEvent). Without an open link,
     * or when the command cannot go out, the session is closed locally.
     */
    public void closeSession() {
        // A DISCONNECT that went out leaves the state at SENDING until its answer arrives.
        if (state == State.CONNECTED
                && send(converterId, CommandType.DISCONNECT, TriState.TRUE, disconnectEvent, true, null, null).type == RfidResult.SUCCESS) {
            return;
        }
        // A running command is left alone, so its answer is still handled.
        if (state != State.SENDING) {
            state = State.READY;
        }
    }

    /**
     * Interrupts the running command; the converter then answers at once.
     */
    public void interruptTransaction(boolean interrupted) {
        if (state == State.SENDING) {
            // Without a pending command there is nothing to interrupt, and the call does nothing.
            bridge.interrupt(interrupted);
        }
    }

    // endregion

    // region internal

    private TraceEvent<RfidResult> send(int id, CommandType type, TriState disconnect, Event<RfidResponse> event, boolean notify,
                                        ArrayList<Byte> cmd, ArrayList<Byte> payload) {
        // Only one command at a time. While one waits, every new command is refused with BUSY.
        if (state == State.SENDING) {
            return new TraceEvent<>(this, RfidResult.BUSY);
        }
        // The tag commands carry the active tag.
        Device tag = getSelectedTag();
        // Only these two commands need the active tag, and both refuse a tag that is still
        // pending.
        if (type == CommandType.RF_TRANSACTION || type == CommandType.PRE_LOAD) {
            if (tag == null) return new TraceEvent<>(this, RfidResult.TAG_NOT_EXIST);
            if (tag.status == TagStatus.PENDING) return new TraceEvent<>(this, RfidResult.TAG_PENDING);
        }
        // An execute needs the id from an earlier acknowledged answer.
        if ((type == CommandType.EXECUTE || type == CommandType.QUICK_EXECUTE) && transactionId == -1L) {
            return new TraceEvent<>(this, RfidResult.MISSING_DATA, "no preloaded transaction");
        }
        // The converter must have a bridge beacon seen within VISIBILITY_MILLIS.
        bridges.expire(VISIBILITY_MILLIS);
        Map.Entry<BluetoothDevice, BridgeBeacon> entry = bridges.findByType(id);
        if (entry == null) {
            return new TraceEvent<>(this, RfidResult.BLE_NOT_VISIBLE);
        }
        BridgeBeacon record = entry.getValue();
        DisconnectRequest request;
        if (type == CommandType.DISCONNECT) {
            request = new DisconnectRequest(type, disconnect);
        } else if (type == CommandType.QUICK_EXECUTE) {
            // DISCONNECT and QUICK_EXECUTE go out without signature or keyed response.
            request = new TransactionRequest(type, disconnect, transactionId);
        } else {
            // The signed commands carry the user's keys (the cdpk as sealed for the converter, under
            // its master key), the server's signature of the command and a response keyed by the
            // bridge's PIN.
            KeyBundle user = storage.getUserData();
            ArrayList<Byte> signature = user == null ? null : user.signatures.get(type);
            // A missing user also ends here, before user is dereferenced below.
            if (signature == null) {
                return new TraceEvent<>(this, RfidResult.MISSING_DATA, "no signature for " + type.name());
            }
            long pin = NativeUtils.generatePin(record.challenge, record.id);
            byte[] salt = CryptoUtils.toByteArray(user.did.data);
            byte[] secret = user.cdpk == null ? new byte[0] : CryptoUtils.toByteArray(user.cdpk);
            ArrayList<Byte> response = CryptoUtils.toByteList(NativeUtils.generateResponse(pin, user.userId, salt, secret));
            switch (type) {
                case RF_TRANSACTION:
                case PRE_LOAD:
                    // tag is not null here, because the checks above already returned for these
                    // types.
                    request = new TagRequest(type, disconnect, response, signature, user.did, user.cdpkEncCMK, tag.data);
                    break;
                case EXECUTE:
                    request = new TransactionMessage(type, disconnect, response, signature, user.did, transactionId);
                    break;
                case DATA_TRANSACTION:
                    // The command goes in the block's iv list and its data in the data list.
                    request = new DataTransaction(disconnect, response, signature, user.did, user.cdpkEncCMK,
                            new SignedKeyBlock(KeyType.UNKNOWN, cmd, payload, null));
                    break;
                default:
                    request = new CdpkRequest(type, disconnect, response, signature, user.did, user.cdpkEncCMK);
                    break;
            }
        }
        // A new link gets a new session id.
        if (state != State.CONNECTED || id != converterId) {
            // Every new link, or a switch to another converter, moves to the next 16-bit id, which
            // wraps from 0xFFFF to 0. A command on the open link of the same converter keeps the
            // id.
            sessionId = (sessionId + 1) & 0xFFFF;
        }
        // The command counts as sent before the controller is called, which may answer at once.
        State previous = state;
        converterId = id;
        beacon = record;
        pendingType = type;
        pendingDisconnect = disconnect;
        pendingEvent = event;
        pendingNotify = notify;
        state = State.SENDING;
        // Wi-Fi is turned off only for the command that is going out. It is turned back on by the
        // answer or by a failed send.
        setWifiOff();
        TraceEvent<BridgeController.Status> sent = bridge.connectAndSend(entry.getKey(), record, request, timeoutOf(type),
                !stopScanningBeforeConnect, (short) sessionId);
        if (sent.type != BridgeController.Status.SUCCESS) {
            // Roll back only if the state is still SENDING. When the controller answers at once,
            // onResponse has already run, set the state and restored Wi-Fi, and those must not be
            // overwritten.
            if (state == State.SENDING) {
                state = previous;
                restoreWifi();
            }
            // A busy controller maps to BUSY. Every other failure maps to COMMUNICATION_ERROR, and
            // the controller's report goes along.
            return new TraceEvent<>(this, sent.type == BridgeController.Status.BUSY ? RfidResult.BUSY : RfidResult.COMMUNICATION_ERROR, sent);
        }
        return new TraceEvent<>(this, RfidResult.SUCCESS);
    }

    /**
     * @return how long the converter may take to answer the command, in ms
     */
    private long timeoutOf(CommandType type) {
        AppSettings settings = storage.getSettings();
        switch (type) {
            case DATA_TRANSACTION:
                return settings.dataTransactionTimeout;
            case PRE_LOAD:
                return settings.preloadTimeout;
            case PRE_CONNECT:
                return settings.preConnectTimeout;
            case DISCONNECT:
                return settings.disconnectTimeout;
            // RF_TRANSACTION, VALIDATE_TRIP, RETRIEVE_RESPONSE, EXECUTE and QUICK_EXECUTE all use
            // the transaction timeout.
            default:
                return settings.transactionTimeout;
        }
    }

    private void onResponse() {
        // Answers that arrive while no command is pending are dropped, such as a late answer after
        // a failed send has rolled back.
        if (state != State.SENDING) return;
        restoreWifi();
        TraceEvent<BridgeController.Status> sent = bridge.getResult();
        BaseResponse response = bridge.getResponse();
        RfidResult code;
        if (sent.type != BridgeController.Status.SUCCESS || response == null) {
            // An answer that could not be parsed is UNEXPECTED_RESPONSE. Any other link failure,
            // or a missing response, is COMMUNICATION_ERROR, which counts toward the adapter
            // reset.
            code = sent.type == BridgeController.Status.UNABLE_TO_PARSE ? RfidResult.UNEXPECTED_RESPONSE : RfidResult.COMMUNICATION_ERROR;
        } else {
            code = toResult(response.result);
        }
        // Fresh objects are made for every answer. A caller holding the previous update or map
        // keeps the old values.
        update = new TransactionUpdate();
        responseData = new HashMap<>();
        // A tag that the converter wrote is kept even when the command failed afterwards.
        if (response instanceof TagInfoResponse) {
            applyTagInfo((TagInfoResponse) response);
        }
        if (code == RfidResult.SUCCESS) {
            code = accept(response);
        }
        // The link is kept only after a success, when the command did not ask to disconnect (FALSE
        // and any other non-TRUE value keep it) and was not itself a DISCONNECT.
        state = code == RfidResult.SUCCESS && pendingDisconnect != TriState.TRUE && pendingType != CommandType.DISCONNECT
                ? State.CONNECTED : State.READY;
        result = new TraceEvent<>(this, code, sent);
        countError(code);
        if (pendingNotify) {
            // The event is raised after state and result are final, so an observer can read them
            // and send its next command from here.
            pendingEvent.invokeAll();
        }
        // A pre-connected, preloadable bridge gets the active tag preloaded.
        if (code == RfidResult.SUCCESS && pendingType == CommandType.PRE_CONNECT && preloadEnabled
                && state == State.CONNECTED && beacon.preloadable && getSelectedTag() != null) {
            preload(converterId, TriState.FALSE, false);
        }
    }

    /**
     * Checks that a successful answer holds what the command asks for, and keeps it.
     */
    private RfidResult accept(BaseResponse response) {
        // Any acknowledged answer replaces the stored transaction id. A PRE_LOAD without one
        // clears it, and the check below then reports UNEXPECTED_RESPONSE.
        if (response instanceof AcknowledgedResponse && ((AcknowledgedResponse) response).containAcknowledge == TriState.TRUE) {
            transactionId = readTransactionId(((AcknowledgedResponse) response).transactionId);
        } else if (pendingType == CommandType.PRE_LOAD) {
            transactionId = -1L;
        }
        switch (pendingType) {
            case RF_TRANSACTION:
            case EXECUTE:
            case QUICK_EXECUTE:
                // The tag areas have already been applied by onResponse by this point, even when
                // this check fails.
                if (!(response instanceof TagInfoResponse)) return RfidResult.UNEXPECTED_RESPONSE;
                // A successful EXECUTE or QUICK_EXECUTE uses up the preloaded transaction, so the
                // next execute returns MISSING_DATA until a new preload is acknowledged.
                // RF_TRANSACTION keeps the id.
                if (pendingType != CommandType.RF_TRANSACTION) transactionId = -1L;
                return RfidResult.SUCCESS;
            case PRE_LOAD:
                return transactionId == -1L ? RfidResult.UNEXPECTED_RESPONSE : RfidResult.SUCCESS;
            case DATA_TRANSACTION:
                if (!(response instanceof DataResponse)) return RfidResult.UNEXPECTED_RESPONSE;
                DataResponse answer = (DataResponse) response;
                // On this failure, and on any failed command, data keeps the bytes of the last
                // successful data transaction.
                if (answer.data == null || answer.data.data.isEmpty()) return RfidResult.DATA_RESPONSE_NOT_RECEIVED;
                data = answer.data.data;
                return RfidResult.SUCCESS;
            case VALIDATE_TRIP:
                if (!(response instanceof HistoryLogResponse)) return RfidResult.UNEXPECTED_RESPONSE;
                HistoryLogResponse log = (HistoryLogResponse) response;
                KeyBundle user = storage.getUserData();
                ValidationResult record = user == null ? null : cipher.decryptRecord(log.historyLog, user.userId);
                // A missing user and a record that does not decrypt both give
                // INVALID_DATA_SIGNATURE, and validation keeps its previous record.
                if (record == null) return RfidResult.INVALID_DATA_SIGNATURE;
                validation = new RecordPair(record, log.signature);
                return RfidResult.SUCCESS;
            default:
                return RfidResult.SUCCESS;
        }
    }

    /**
     * The converter's tag areas replace those of the active tag when it wrote any.
     */
    private void applyTagInfo(TagInfoResponse info) {
        // Only the low 8 bits are kept, as 0..255, so a byte of 0xFF counts as 255 writes, not -1.
        update.updated = info.actualWrites & 0xFF;
        update.total = info.minWrites & 0xFF;
        for (Map.Entry<Byte, KeyBlock> area : info.map.entrySet()) {
            // Area keys become unsigned decimal strings, so key byte 0x81 is stored under "129".
            responseData.put(String.valueOf(area.getKey() & 0xFF), area.getValue().data);
        }
        Device tag = getSelectedTag();
        // The stored tag changes only when the converter wrote at least one area and sent a
        // non-empty map. The map is assigned, not copied.
        if (tag != null && update.updated > 0 && !info.map.isEmpty()) {
            tag.data.map = info.map;
            tag.data.signature = info.tagSignature;
            storage.storeTag(tag);
        }
    }

    /**
     * @return the id in the first 8 bytes of the block, little-endian; -1 when there is none
     */
    private static long readTransactionId(SignedKeyBlock block) {
        if (block == null || block.data.isEmpty()) return -1L;
        // A block shorter than 8 bytes gives only as many bytes as it holds.
        return ByteSerializer.readLong(block.data.iterator(), Math.min(8, block.data.size()));
    }

    private static RfidResult toResult(ErrorCode code) {
        switch (code) {
            case SUCCESS:
                return RfidResult.SUCCESS;
            case READER_NOT_VISIBLE:
                return RfidResult.READER_NOT_VISIBLE;
            case MISSING_MANUFACTURE_BLOCK:
                return RfidResult.MISSING_MANUFACTURE_BLOCK;
            case ANTI_COLLISION_FAILED:
                return RfidResult.ANTI_COLLISION_FAILED;
            case AUTHENTICATION_TAG_FAILED:
                return RfidResult.AUTHENTICATION_TAG_FAILED;
            case AUTHENTICATION_READER_FAILED:
                return RfidResult.AUTHENTICATION_READER_FAILED;
            case RFID_ACTIVATION_NOT_RECEIVED:
                return RfidResult.ACTIVATION_NOT_RECEIVED;
            case INTERRUPT_TOO_FAST:
                return RfidResult.INTERRUPT_TOO_FAST;
            case TAG_LOCKED:
                return RfidResult.TAG_LOCKED;
            case INVALID_SIGNATURE:
            // All three signature errors are reported alike.
            case TAG_SIGNATURE_INVALID:
            case PRELOADED_MAP_SIGNATURE_MISMATCH:
                return RfidResult.INVALID_DATA_SIGNATURE;
            case TRANSACTION_DATA_RESPONSE_TIMEOUT:
                return RfidResult.DATA_RESPONSE_NOT_RECEIVED;
            case TRANSACTION_DATA_LINE_BUSY:
                return RfidResult.BUSY;
            case INVALID_PRELOAD_ID:
                return RfidResult.MISSING_DATA;
            case INVALID_PIN:
            case INVALID_BLE_HEADER:
            case DATA_TO_SHORT:
            case PIC_TIMEOUT:
            case PIC_NOT_AVAILABLE:
            case PIC_NO_RESPONSE:
                return RfidResult.COMMUNICATION_ERROR;
            // Codes not listed above count as UNEXPECTED_RESPONSE.
            default:
                return RfidResult.UNEXPECTED_RESPONSE;
        }
    }

    /**
     * After bleErrorPenaltiesForLock link failures in a row, the Bluetooth adapter is turned off
     * and on again.
     */
    private void countError(RfidResult code) {
        if (code != RfidResult.COMMUNICATION_ERROR) {
            errorCount = 0;
            return;
        }
        int limit = storage.getSettings().bleErrorPenaltiesForLock;
        // Only COMMUNICATION_ERROR results in a row count, and any other result sets the count
        // back to 0. With a limit of 3, the third such failure in a row starts the reset. A limit
        // of 0 or less never resets. While a reset runs, no second one starts.
        if (++errorCount >= limit && limit > 0 && !resetting) {
            errorCount = 0;
            resetting = true;
            uncaughtEvent.invokeAll(true);
            // bluetoothObserver turns the adapter on again at STATE_OFF. It ends the reset with
            // uncaughtEvent(false) at STATE_ON.
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    private void setWifiOff() {
        if (!wifiDisabled) return;
        WifiManager wifi = (WifiManager) AppContextHolder.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.isWifiEnabled()) {
            // Wi-Fi is marked for restoring only when it was on and this call turned it off. Wi-Fi
            // that was already off is never turned on by restoreWifi.
            wifiRestore = wifi.setWifiEnabled(false);
        }
    }

    private void restoreWifi() {
        if (!wifiRestore) return;
        // Cleared before the call, so each turn-off is undone at most once.
        wifiRestore = false;
        WifiManager wifi = (WifiManager) AppContextHolder.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifi.setWifiEnabled(true);
        }
    }

    // endregion

    @Override
    public void release(Object owner) {
        // An unmatched release is logged and ignored. The last release hands everything back.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }
        super.release(owner);
        transactionEvent.detachObservers(owner);
        dataTransactionEvent.detachObservers(owner);
        uncaughtEvent.detachObservers(owner);
        resultEvent.detachObservers(owner);
        preConnectEvent.detachObservers(owner);
        executeEvent.detachObservers(owner);
        preloadEvent.detachObservers(owner);
        disconnectEvent.detachObservers(owner);
        groupModeEvent.detachObservers(owner);
        // The last owner's release detaches the session from every shared service. The next
        // getInstance then builds a new one.
        if (--refCount == 0) {
            super.release(this);
            groupModeTask.cancel();
            scanManager.removeOwner(this);
            scanManager.release(this);
            preconnectables.release(this);
            beacons.release(this);
            bridges.release(this);
            bridge.release(this);
            bluetooth.release(this);
            cipher.release(this);
            storage.release(this);
            instance = null;
        }
    }
}
