/*
 * Static translators that fold four separate status enums, from DataController, BackupController,
 * AccountManager and RfidResponse, into the single RFCResult vocabulary. Each overload is a switch
 * in which several source constants may share one RFCResult, and any constant not listed falls to
 * default and yields FAILURE. Passing null makes the enum switch throw NullPointerException before
 * default is reached. The mapping is lossy, so a caller holding only the RFCResult cannot tell
 * merged causes apart.
 */
package com.lannetro.rfconvertor.convertor;

import com.lannetro.rfconvertor.account.auth.AccountManager;
import com.lannetro.rfconvertor.account.auth.BackupController;
import com.lannetro.rfconvertor.account.auth.DataController;
import com.lannetro.rfconvertor.account.auth.RfidResponse;

public class ResultMapper {
    /**
     * COMMUNICATION_ERROR and NETWORK_FAILED both become NETWORK_FAILED, and TAG_ACK_NOT_FOUND,
     * TAG_NOT_FOUND and CONVERTER_NOT_FOUND all become NOT_EXIST. For example, CONVERTER_NOT_FOUND
     * returns NOT_EXIST.
     */
    public static RFCResult toRFCResult(DataController.Result result) {
        switch (result) {
            case SUCCESS:
                return RFCResult.SUCCESS;
            case BUSY:
                return RFCResult.BUSY;
            case ACCESS_DENIED:
                return RFCResult.ACCESS_DENIED;
            case COMMUNICATION_ERROR:
            case NETWORK_FAILED:
                return RFCResult.NETWORK_FAILED;
            case TAG_EXISTS:
                return RFCResult.ALREADY_EXIST;
            case TAG_ACK_NOT_FOUND:
            case TAG_NOT_FOUND:
            case CONVERTER_NOT_FOUND:
                return RFCResult.NOT_EXIST;
            case NO_DATA_TO_RESTORE:
                return RFCResult.NO_DATA_TO_RESTORE;
            case UNEXPECTED_RESPONSE:
                return RFCResult.SERVER_ERROR;
            // A tag that does not belong to the user is reported as a data validation error, not
            // as access denied.
            case TAG_NOT_BELONG_TO_USER:
                return RFCResult.TAG_DATA_VALIDATION_ERROR;
            case ISSUER_ERROR:
                return RFCResult.ISSUER_SERVER_ERROR;
            default:
                return RFCResult.FAILURE;
        }
    }

    /**
     * Matches the data mapping case for case, except that it has no TAG_ACK_NOT_FOUND or
     * ISSUER_ERROR case, so any constant outside the listed ones returns FAILURE.
     */
    public static RFCResult toRFCResult(BackupController.Result result) {
        switch (result) {
            case SUCCESS:
                return RFCResult.SUCCESS;
            case BUSY:
                return RFCResult.BUSY;
            case ACCESS_DENIED:
                return RFCResult.ACCESS_DENIED;
            case COMMUNICATION_ERROR:
            case NETWORK_FAILED:
                return RFCResult.NETWORK_FAILED;
            case TAG_EXISTS:
                return RFCResult.ALREADY_EXIST;
            case TAG_NOT_FOUND:
            case CONVERTER_NOT_FOUND:
                return RFCResult.NOT_EXIST;
            case NO_DATA_TO_RESTORE:
                return RFCResult.NO_DATA_TO_RESTORE;
            case UNEXPECTED_RESPONSE:
                return RFCResult.SERVER_ERROR;
            case TAG_NOT_BELONG_TO_USER:
                return RFCResult.TAG_DATA_VALIDATION_ERROR;
            default:
                return RFCResult.FAILURE;
        }
    }

    /**
     * USERNAME_ALREADY_EXIST, MOBILE_ALREADY_EXIST and EMAIL_ALREADY_EXIST collapse with
     * ALREADY_EXIST, so the duplicated field is lost.
     */
    public static RFCResult toRFCResult(AccountManager.Status result) {
        switch (result) {
            case SUCCESS:
                return RFCResult.SUCCESS;
            case BUSY:
                return RFCResult.BUSY;
            case ALREADY_EXIST:
            case USERNAME_ALREADY_EXIST:
            case MOBILE_ALREADY_EXIST:
            case EMAIL_ALREADY_EXIST:
                return RFCResult.ALREADY_EXIST;
            case ACCESS_DENIED:
                return RFCResult.ACCESS_DENIED;
            case COMMUNICATION_ERROR:
            case NETWORK_FAILED:
                return RFCResult.NETWORK_FAILED;
            case UNEXPECTED_RESPONSE:
                return RFCResult.SERVER_ERROR;
            // INVALID_REQUEST_INPUT, NOT_EXIST and WRONG_CODE all yield BAD_INPUT, so NOT_EXIST
            // here does not map to RFCResult.NOT_EXIST as the not-found cases do in the data and
            // backup mappings.
            case INVALID_REQUEST_INPUT:
                return RFCResult.BAD_INPUT;
            case LOGGED_ON_OTHER_DEVICE:
                return RFCResult.LOGGED_ON_OTHER_DEVICE;
            case NOT_ACTIVATED:
                return RFCResult.NOT_ACTIVATED;
            case NOT_EXIST:
                return RFCResult.BAD_INPUT;
            case WRONG_CODE:
                return RFCResult.BAD_INPUT;
            case ISSUER_SERVER_ERROR:
                return RFCResult.ISSUER_SERVER_ERROR;
            case VERSION_NOT_SUPPORTED:
                return RFCResult.VERSION_NOT_SUPPORTED;
            default:
                return RFCResult.FAILURE;
        }
    }

    /**
     * Reader-side codes map to their own outcomes. COMMUNICATION_ERROR gives BLE_FAILED rather
     * than NETWORK_FAILED, and UNEXPECTED_RESPONSE gives HARDWARE_ERROR rather than SERVER_ERROR.
     */
    public static RFCResult toRFCResult(RfidResponse.RfidResult result) {
        switch (result) {
            case SUCCESS:
                return RFCResult.SUCCESS;
            case BUSY:
                return RFCResult.BUSY;
            case BLE_NOT_VISIBLE:
                return RFCResult.NOT_VISIBLE;
            case COMMUNICATION_ERROR:
                return RFCResult.BLE_FAILED;
            // TAG_NOT_EXIST is grouped with MISSING_DATA as MISSING_FIELD, not as NOT_EXIST.
            case MISSING_DATA:
            case TAG_NOT_EXIST:
                return RFCResult.MISSING_FIELD;
            case READER_NOT_VISIBLE:
                return RFCResult.READER_NOT_VISIBLE;
            // Five distinct reader failures merge into RFID_FAILED. For example,
            // ANTI_COLLISION_FAILED and AUTHENTICATION_TAG_FAILED both return RFID_FAILED.
            case MISSING_MANUFACTURE_BLOCK:
            case ANTI_COLLISION_FAILED:
            case AUTHENTICATION_TAG_FAILED:
            case AUTHENTICATION_READER_FAILED:
            case ACTIVATION_NOT_RECEIVED:
                return RFCResult.RFID_FAILED;
            case INTERRUPT_TOO_FAST:
                return RFCResult.MOVED_TOO_FAST;
            case TAG_LOCKED:
                return RFCResult.RFID_TAG_LOCK;
            case UNEXPECTED_RESPONSE:
                return RFCResult.HARDWARE_ERROR;
            case INVALID_DATA_SIGNATURE:
                return RFCResult.INVALID_DATA_SIGNATURE;
            case DATA_RESPONSE_NOT_RECEIVED:
                return RFCResult.DATA_RESPONSE_NOT_RECEIVED;
            case TAG_PENDING:
                return RFCResult.UPDATE_TAG_PENDING;
            default:
                return RFCResult.FAILURE;
        }
    }
}
