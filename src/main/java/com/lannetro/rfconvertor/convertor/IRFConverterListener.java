/*
 * Callback contract for receiving events, with abstract methods only and no state, so a concrete
 * implementer must supply every one. Most callbacks pass an RFCResult, the outcome type that
 * ResultMapper derives from lower-layer status enums, followed by any payload such as a tag, a
 * converter id or byte data. Others carry a flag, an id, a timestamp, an exception or nothing. The
 * interface sets no call order.
 */
package com.lannetro.rfconvertor.convertor;

import com.lannetro.rfconvertor.convertor.entities.CValidation;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;

import java.util.ArrayList;
import java.util.HashMap;

public interface IRFConverterListener {
    void onPermissionRequired(String[] permissions);

    void onLoginExpired();

    void onGroupModeExpire();

    void onMoveAccount(RFCResult rfcResult);

    /**
     * Unlike the tag callbacks below, which receive an RFCTag, this one receives tag ids as a list
     * of Long.
     */
    void onTagStatusChanged(ArrayList<Long> unregisteredTags);

    void onMagnetTouch();

    void onMagnetUnTouch();

    void onUncaughtEvent(RFCResult rfcResult, String message);

    void onBtStatusChanged(boolean isBtEnabled);

    void onBackupCompleted(RFCResult rfcResult);

    void onRestoreCompleted(RFCResult rfcResult);

    void onLogout(RFCResult rfcResult);

    void onLogin(RFCResult rfcResult);

    void onRegister(RFCResult rfcResult);

    void onForgotPassword(RFCResult rfcResult);

    void onPasswordChange(RFCResult rfcResult);

    void onPasswordReset(RFCResult rfcResult);

    void onActivated(RFCResult rfcResult);

    void onTagTypes(RFCResult rfcResult, ArrayList<RFCTagType> convertorTagTypes);

    /**
     * History arrives as a map from String keys to lists of boxed Byte values.
     */
    void onHistory(RFCResult rfcResult, HashMap<String, ArrayList<Byte>> historyData);

    void onPreConnect(RFCResult rfcResult, int converterId);

    /**
     * onConnect receives only the id, with no RFCResult to check, unlike onPreConnect and
     * onPreloadCompleted.
     */
    void onConnect(int converterId);

    void onPreloadCompleted(RFCResult rfcResult, int converterId);

    void onTransaction(RFCResult rfcResult, int convertorId, RFCTag rfcTag, HashMap<String, ArrayList<Byte>> eventsData);

    void onAckReceive(RFCResult rfcResult);

    void onExecute(RFCResult rfcResult, int type, RFCTag rfcTag, HashMap<String, ArrayList<Byte>> logs);

    void onDisconnect(RFCResult rfcResult, int converterId);

    void onTagIssued(RFCResult rfcResult, RFCTag rfcTag);

    void onTagUpdate(RFCResult rfcResult, RFCTag rfcTag);

    void onTagQueried(RFCResult rfcResult, RFCTag rfcTag);

    void onTagRemoved(RFCResult rfcResult, RFCTag rfcTag);

    void onTagRefund(RFCResult rfcResult, RFCTag rfcTag);

    void onClientUpdated(RFCResult rfcResult);

    void onDataTransaction(RFCResult rfcResult, int from, ArrayList<Byte> data);

    void onTripValidation(RFCResult rfcResult, int convertorId, CValidation cValidation);

    void onLocationStatusChanged(boolean isEnabled);

    void onNfcStatusChanged(boolean isNfcEnabled);

    void onBLEScanningStateChanged(boolean isScanning);

    /**
     * onTouch names its source by an int and carries a flag, while onUntouch takes no arguments.
     */
    void onTouch(int from, boolean isTouched);

    void onUntouch();

    void onBleScanningExpire(long timeStamp);

    void onBleDenied();

    void onException(Exception e, String result);
}
