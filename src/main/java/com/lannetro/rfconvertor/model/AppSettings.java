/*
 * Holds the app's tuning values for scanning, touch detection, preloading, connections and
 * timeouts, built either from hard-coded defaults or from a JSON object. The JSON constructor
 * reads most values from top-level keys and the rest from a nested extraSettings object, and
 * buildJson writes them back with the same split, so its output can be fed to the JSON constructor
 * again. Most fields are final. preConnectEnabled, disableWifi, stopScanning and keepScreenTime
 * can still be assigned after construction, and buildJson and toString emit whatever those fields
 * hold at call time.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

/**
 * Extends JsonModel, whose helpers (getLong, getBoolean, putInt and so on) do all the reading and
 * writing of keys; this class only fixes key names, where each key sits and the fallback values.
 */
public class AppSettings extends JsonModel {

    public final int preloadHoldConnectionTime;

    public final int androidPreloadAfterExecute;

    public final int androidPreloadAfterFail;

    public final int transactionTimeout;

    public final int disconnectTimeout;

    public final int preloadTimeout;

    public final int touchRetryInterval;

    public final int touchSamples;

    public final int touchMinAppearances;

    public final int touchRssiDiffThreshold;

    public final boolean preloadEnabled;

    /**
     * Not final, so callers can switch pre-connecting on or off after loading, and the new value
     * is what buildJson writes.
     */
    public boolean preConnectEnabled;

    public final int preConnectTimeout;

    public final int bleErrorPenaltiesForLock;

    public final boolean updateParamsEnabled;

    public final double androidTouchFactor;

    public boolean disableWifi;

    public final int interruptDelay;

    public final boolean groupEnable;

    /**
     * Stored as a byte, so only values in -128..127 survive; the JSON constructor narrows the
     * parsed long with a byte cast.
     */
    public final byte beaconMinRssi;

    public final byte buttonPaymentDistance;

    public final double remoteRssiFactor;

    public final String dataTransactionPublicKey;

    public final boolean backgroundService;

    public final int bleTouchMinRssi;

    public final int bleTouchMinAppearances;

    public final int interruptTimeout;

    public final int version;

    /**
     * Can be assigned after construction, as can keepScreenTime below; a change shows up in the
     * next buildJson output.
     */
    public boolean stopScanning;

    public int keepScreenTime;

    /**
     * Kept as a long, so the JSON constructor reads it without the int cast the other timeouts
     * get.
     */
    public final long dataTransactionTimeout;

    public final int bridgeTouchRssi;

    public final long magnetIntervalDetection;

    public final int magnetSwings;

    public final byte androidBeaconMisRssi;

    public final byte androidPreloadMinRssi;

    public final int androidAfterConnect;

    public final boolean androidCommunicator;

    public final long bleUntouchTimeout;

    public final int androidBridgeMinRssi;

    public final boolean androidToggleScanning;

    public final int maxBridge ;

    public final long unlockScreenDelta;

    public final long groupModeTimeout;

    public final int numberOfHistoryRecords;

    /**
     * Builds the default settings without any JSON. Time-like defaults are written as multiples of
     * 1000, e.g. transactionTimeout is 6 * 1000 = 6000.
     */
    public AppSettings() {
        super(null);

        preloadHoldConnectionTime = 1 * 1000;

        androidPreloadAfterExecute = 5 * 1000;

        androidPreloadAfterFail = 3 * 1000;

        transactionTimeout = 6 * 1000;

        disconnectTimeout = 3 * 1000;

        preloadTimeout = 10 * 1000;

        touchRetryInterval = 100;

        touchSamples = 5;

        touchMinAppearances = 3;

        touchRssiDiffThreshold = 5;

        preloadEnabled = false;

        preConnectEnabled = false;

        preConnectTimeout = 1 * 1000;

        bleErrorPenaltiesForLock = 5;

        updateParamsEnabled = false;

        androidTouchFactor = 30.0;

        disableWifi = false;

        interruptDelay = 10;

        groupEnable = false;

        beaconMinRssi = -90;

        buttonPaymentDistance = -70;

        remoteRssiFactor = 2.0;

        dataTransactionPublicKey = "";

        backgroundService = false;

        bleTouchMinRssi = -90;

        bleTouchMinAppearances = 5;

        interruptTimeout = 2 * 1000;

        version = 0;

        stopScanning = true;

        keepScreenTime = 2 * 1000;

        dataTransactionTimeout = 5 * 1000;

        bridgeTouchRssi = -40;

        magnetIntervalDetection = 500;

        magnetSwings = 4;

        androidBeaconMisRssi = -100;

        androidPreloadMinRssi = -90;

        androidAfterConnect = 18;

        androidCommunicator = true;

        bleUntouchTimeout = 5 * 1000;

        androidBridgeMinRssi = -90;

        androidToggleScanning = true;

        maxBridge = -100;

        unlockScreenDelta = 500;

        groupModeTimeout = 20 * 1000;

        numberOfHistoryRecords = 5;
    }

    /**
     * Reads every field, using the third argument of each getter as the fallback when the key is
     * absent. Values are parsed as long or double, then narrowed by a cast where the field is
     * smaller.
     */
    public AppSettings(JSONObject json) throws Exception {
        super(json);

        // The (int) cast keeps the low 32 bits of the parsed long; values within int range, such
        // as the fallback 1000, pass through unchanged.
        preloadHoldConnectionTime = (int)getLong(json, "preloadHoldConnectionTime", 1 * 1000);
        transactionTimeout = (int)getLong(json, "transactionTimeout", 6 * 1000);
        disconnectTimeout = (int)getLong(json, "disconnectTimeout", 3 * 1000);
        preloadTimeout = (int)getLong(json, "preloadTimeout", 10 * 1000);
        touchRetryInterval = (int)getLong(json, "touchRetryInterval", 100);
        touchSamples = (int)getLong(json, "touchSamples", 5);
        touchMinAppearances = (int)getLong(json, "touchMinAppearances", 3);
        touchRssiDiffThreshold = (int)getLong(json, "touchRssiDiffThreshold", 5);
        preloadEnabled = getBoolean(json, "preloadEnabled", false);
        preConnectEnabled = getBoolean(json, "preConnectEnabled", false);
        preConnectTimeout = (int)getLong(json, "preConnectTimeout", 1 * 1000);
        bleErrorPenaltiesForLock = (int)getLong(json, "bleErrorPenaltiesForLock", 5);
        updateParamsEnabled = getBoolean(json, "updateParamsEnabled", false);
        androidTouchFactor = getDouble(json, "androidTouchFactor", 30.0);
        disableWifi = getBoolean(json, "disableWifi", false);
        interruptDelay = (int)getLong(json, "interruptDelay", 10);
        groupEnable = getBoolean(json, "groupEnable", false);
        // The (byte) cast keeps only the low 8 bits: -90 stays -90, but a value such as 200 would
        // become -56.
        beaconMinRssi = (byte)getLong(json, "beaconMinRssi", -90);
        buttonPaymentDistance = (byte)getLong(json, "buttonPaymentDistance", -70);
        remoteRssiFactor = getDouble(json, "remoteRssiFactor", 2.0);
        dataTransactionPublicKey = getString(json, "dataTransactionPublicKey", "");
        backgroundService = getBoolean(json, "backgroundService", false);
        bleTouchMinRssi = (int)getLong(json, "bleTouchMinRssi", -90);
        bleTouchMinAppearances = (int)getLong(json, "bleTouchMinAppearances", 5);
        // The key is spelled InterruptTimeout with a capital I, and buildJson writes the same
        // spelling, so changing only one side stops the value from round-tripping.
        interruptTimeout = (int)getLong(json, "InterruptTimeout", 2 * 1000);
        version = (int)getLong(json, "version", 0);
        stopScanning = getBoolean(json, "stopScanning", false);
        keepScreenTime = (int)getLong(json, "keepScreenTime", 2 * 1000);
        dataTransactionTimeout = getLong(json, "dataTransactionTimeout", 5 * 1000);
        bridgeTouchRssi = (int)getLong(json, "bridgeTouchRssi", -40);
        // the remaining values are read from the nested "extraSettings" object
        JSONObject extra = optJsonObject(json, "extraSettings");
        // Every read from here down uses extra rather than json, and buildJson puts these same
        // keys into its own extra object; moving a key between the two levels has to be done in
        // both methods.
        magnetIntervalDetection = getLong(extra, "magnetIntervalDetection", 500);
        magnetSwings = (int)getLong(extra, "magnetSwings", 4);
        androidPreloadMinRssi = (byte)getLong(extra, "androidPreloadMinRssi", -90);
        androidBeaconMisRssi = (byte)getLong(extra, "androidBeaconMisRssi", -90);
        androidAfterConnect = (int)getLong(extra, "androidAfterConnect", 18);
        androidPreloadAfterFail = (int)getLong(extra, "androidPreloadAfterFail", 3 * 1000);
        androidCommunicator = getBoolean(extra, "androidCommunicator", true);
        bleUntouchTimeout = getLong(extra, "bleUntouchTimeout", 5 * 1000);
        androidBridgeMinRssi = (int)getLong(extra, "androidBridgeMinRssi", -90);
        androidToggleScanning = getBoolean(extra, "androidToggleScanning", true);
        maxBridge = (int)getLong(extra, "maxBridge", -100);
        unlockScreenDelta = getLong(extra, "unlockScreenDelta", 500);
        groupModeTimeout = getLong(extra, "groupModeTimeout", 20 * 1000);
        androidPreloadAfterExecute = (int)getLong(extra, "androidPreloadAfterExecute", 5 * 1000);
        numberOfHistoryRecords = (int)getLong(extra, "numberOfHistoryRecords", 5);
    }

    /**
     * Produces the JSON form that toString returns. Top-level keys go on json and extraSettings
     * keys on extra, interleaved in field order rather than grouped.
     */
    @Override
    public JSONObject buildJson() {
        // The settings read from extraSettings are written into an extraSettings object, so the
        // JSON constructor reads this output back whole.
        JSONObject json = new JSONObject();
        JSONObject extra = new JSONObject();

        putInt(json, "preloadHoldConnectionTime", preloadHoldConnectionTime);
        // androidPreloadAfterExecute and androidPreloadAfterFail are declared among the top-level
        // fields but go into extraSettings, matching where the JSON constructor reads them.
        putInt(extra, "androidPreloadAfterExecute", androidPreloadAfterExecute);
        putInt(extra, "androidPreloadAfterFail", androidPreloadAfterFail);
        putInt(json, "transactionTimeout", transactionTimeout);
        putInt(json, "disconnectTimeout", disconnectTimeout);
        putInt(json, "preloadTimeout", preloadTimeout);
        putInt(json, "touchRetryInterval", touchRetryInterval);
        putInt(json, "touchSamples", touchSamples);
        putInt(json, "touchMinAppearances", touchMinAppearances);
        putInt(json, "touchRssiDiffThreshold", touchRssiDiffThreshold);
        putBoolean(json, "preloadEnabled", preloadEnabled);
        putBoolean(json, "preConnectEnabled", preConnectEnabled);
        putInt(json, "preConnectTimeout", preConnectTimeout);
        putInt(json, "bleErrorPenaltiesForLock", bleErrorPenaltiesForLock);
        putBoolean(json, "updateParamsEnabled", updateParamsEnabled);
        putDouble(json, "androidTouchFactor", androidTouchFactor);
        putBoolean(json, "disableWifi", disableWifi);
        putInt(json, "interruptDelay", interruptDelay);
        putBoolean(json, "groupEnable", groupEnable);
        // putInt widens the byte field to int and keeps its sign, so -90 is written as -90.
        putInt(json, "beaconMinRssi", beaconMinRssi);
        putInt(json, "buttonPaymentDistance", buttonPaymentDistance);
        putDouble(json, "remoteRssiFactor", remoteRssiFactor);
        putObject(json, "dataTransactionPublicKey", dataTransactionPublicKey);
        putBoolean(json, "backgroundService", backgroundService);
        putInt(json, "bleTouchMinRssi", bleTouchMinRssi);
        putInt(json, "bleTouchMinAppearances", bleTouchMinAppearances);
        putInt(json, "InterruptTimeout", interruptTimeout);
        putInt(json, "version", version);
        putBoolean(json, "stopScanning", stopScanning);
        putInt(json, "keepScreenTime", keepScreenTime);
        putLong(json, "dataTransactionTimeout", dataTransactionTimeout);
        putInt(json, "bridgeTouchRssi", bridgeTouchRssi);
        putLong(extra, "magnetIntervalDetection", magnetIntervalDetection);
        putInt(extra, "magnetSwings", magnetSwings);
        putInt(extra, "androidBeaconMisRssi", androidBeaconMisRssi);
        putInt(extra, "androidPreloadMinRssi", androidPreloadMinRssi);
        putInt(extra, "androidAfterConnect", androidAfterConnect);
        putBoolean(extra, "androidCommunicator", androidCommunicator);
        putLong(extra, "bleUntouchTimeout", bleUntouchTimeout);
        putInt(extra, "androidBridgeMinRssi", androidBridgeMinRssi);
        putBoolean(extra, "androidToggleScanning", androidToggleScanning);
        putInt(extra, "maxBridge", maxBridge);
        putLong(extra, "unlockScreenDelta", unlockScreenDelta);
        putLong(extra, "groupModeTimeout", groupModeTimeout);
        putInt(extra, "numberOfHistoryRecords", numberOfHistoryRecords);
        // Nests the filled extra object under extraSettings, the key the JSON constructor reads it
        // from.
        putObject(json, "extraSettings", extra);

        return json;
    }

    @Override
    public String toString() {
        // Builds a fresh JSON object on every call, so the string reflects the current values of
        // the assignable fields.
        return buildJson().toString();
    }
}
