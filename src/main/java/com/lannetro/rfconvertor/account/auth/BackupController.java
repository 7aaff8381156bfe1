package com.lannetro.rfconvertor.account.auth;

import com.lannetro.rfconvertor.ble.controller.ApiClient;
import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.SignedData;
import com.lannetro.rfconvertor.records.TagList;
import com.lannetro.rfconvertor.request.BackupRequest;
import com.lannetro.rfconvertor.request.BaseRequest;
import com.lannetro.rfconvertor.request.SignedRequest;
import com.lannetro.rfconvertor.response.KeyResponse;
import com.lannetro.rfconvertor.response.SignedDataResponse;
import com.lannetro.rfconvertor.response.StatusResponse;
import com.lannetro.rfconvertor.response.TypedResponse;
import com.lannetro.rfconvertor.types.EntityType;
import com.lannetro.rfconvertor.types.RequestType;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.connectivity.DeviceIntegrity;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A controller class which handles all communications using ApiClient Class, and accepts raw responses.
 * <p/>
 * During the backup process, it is necessary to remove any file related to tags by the path which is acquired from CredentialStore.
 */
public class BackupController extends BaseController {

    public final Event<BackupController> onBackupDone = new Event<>(this),
            onRestoreDone = new Event<>(this),
            onChange = new Event<>(this);
    /**
     * Singleton with a reference count. Every getInstance call adds one, so each caller must call
     * release exactly once.
     */
    private static BackupController instance;
    private static int refCount = 0;
    private ApiClient transport;
    /**
     * Responses are routed by the tag string given to sendWithCallback. A tag must match one of
     * these cases exactly or its response is silently ignored.
     */
    private final Event.Observer<ApiClient> transportListener = new Event.Observer<ApiClient>(this) {
        @Override
        public void action(ApiClient caller, Object[] params) {
            handleEvent(caller, params);
        }

        public void handleEvent(ApiClient caller, Object... params) {
            switch (caller.getResponse()) {
                case "BackupController.backup":
                    handleBackup();
                    break;
                case "BackupController.ack":
                    handleAck();
                    break;
                case "BackupController.restore":
                    handleRestore();
                    break;
            }
        }
    };
    private SignedData pendingRestore;
    private boolean completed;
    // true from a sent restore until it finishes: its ack's result goes to onRestoreDone, any other ack's to onChange
    private boolean restoring;
    private TraceEvent<Result> result = new TraceEvent<>(this, Result.UNKNOWN);
    private DeviceIntegrity fileCleaner; // it is used in backup strategy for tags


    /**
     * Creates a new instance of BackupController
     */
    @SuppressWarnings("unchecked")
    private BackupController() {
        super();
        transport = ApiClient.getInstance();
        // Attached once per instance; a new instance is built and attached again after the count
        // drops to zero.
        transport.onResponse.attachObserver(transportListener);
        fileCleaner = DeviceIntegrity.getInstance();
    }

    /**
     * Get an instance of the class
     *
     * @return BackupController
     */
    public static BackupController getInstance() {
        if (instance == null) {
            instance = new BackupController();
        }
        refCount++;
        return instance;
    }

    /**
     * @return the result of last done operation
     */
    public TraceEvent<Result> getResult() {
        return result;
    }

    /**
     * Starts backup operation
     *
     * @return status of communication
     */
    public TraceEvent<Result> backup() {
        final HashMap<Long, Device> tags = store.getTagMap();
        // With no tags, nothing is sent and the result is TAG_NOT_FOUND.
        if (tags != null && !tags.isEmpty()) {
            final TagList data = new TagList(new ArrayList<>(tags.values()));
            final ArrayList<Byte> encryptedData = new ArrayList<>();
            final ArrayList<Byte> plain = CryptoUtils.toByteList(data.toString().getBytes());
            // marks the payload as JSON
            plain.add(0, (byte) 255);
            final BackupRequest backupRequest = new BackupRequest(plain);
            final TraceEvent<ApiClient.ApiStatus> communicationResult = transport.sendWithCallback(backupRequest, "BackupController.backup", false, false);
            // SUCCESS here only means the request was sent. The server's answer arrives later
            // through finish and onBackupDone.
            if (communicationResult.type == ApiClient.ApiStatus.SUCCESS) {
                completed = true;
                result = new TraceEvent<>(this, Result.SUCCESS);
            } else if (communicationResult.type == ApiClient.ApiStatus.BUSY) {
                result = new TraceEvent<>(this, Result.BUSY);
            } else {
                result = new TraceEvent<>(this, Result.NETWORK_FAILED);
            }
        } else {
            result = new TraceEvent<>(this, Result.TAG_NOT_FOUND, "no tags to backup");
        }
        return result;
    }

    /**
     * Sends a restore request, and automatically decrypts and verifies the message it receives
     *
     * @return status of communication
     */
    public TraceEvent<Result> restore() {
        final BaseRequest request = new BaseRequest(RequestType.RESTORE);
        final TraceEvent<ApiClient.ApiStatus> communicationResult = transport.sendWithCallback(request, "BackupController.restore", false, false);
        if (communicationResult.type == ApiClient.ApiStatus.SUCCESS) {
            completed = true;
            restoring = true;
            result = new TraceEvent<>(this, Result.SUCCESS);
        } else if (communicationResult.type == ApiClient.ApiStatus.BUSY) {
            result = new TraceEvent<>(this, Result.BUSY);
        } else {
            result = new TraceEvent<>(this, Result.NETWORK_FAILED);
        }
        return result;
    }

    /**
     * An acknowledgement request method, it sends the signature of the given signed data.
     *
     * @param data a signeddata object containing all data needed to restore.
     * @return status of communication
     */
    public TraceEvent<Result> ack(SignedData data) {
        // Must be stored before sending, because handleAck reads its cipher text, iv and mac when
        // the key arrives.
        pendingRestore = data;
        final SignedRequest signRequest = new SignedRequest(RequestType.RESTORE_ACK, pendingRestore.signature);
        final TraceEvent<ApiClient.ApiStatus> communicationResult = transport.sendWithCallback(signRequest, "BackupController.ack", false, false);
        if (communicationResult.type == ApiClient.ApiStatus.SUCCESS) {
            completed = true;
            result = new TraceEvent<>(this, Result.SUCCESS);
        } else if (communicationResult.type == ApiClient.ApiStatus.BUSY) {
            result = new TraceEvent<>(this, Result.BUSY);
        } else {
            result = new TraceEvent<>(this, Result.NETWORK_FAILED);
        }
        return result;
    }


    /**
     * Handle backup response, in case of success it removes all file paths from device
     */
    private void handleBackup() {
        final TraceEvent<ApiClient.ApiStatus> communicationResult = transport.getStatus();
        if (communicationResult.type == ApiClient.ApiStatus.SUCCESS) {
            TypedResponse response = transport.getParsedResponse(TypedResponse.class);
            if (response != null) {
                // Only a SIMPLE reply counts as accepted. Failures to delete files or tags are
                // logged but still end in SUCCESS.
                if (response.type == EntityType.SIMPLE) { // backup was successfully accepted by the server
                    // remove any files associated with tags
                    final String parent = store.getTagDirectory();
                    // Paths are built from the tags, so files must be deleted before removeTags
                    // clears them. Each path is the tag directory plus the file name for the tag's
                    // uid.
                    for (Map.Entry<Long, Device> entry : store.getTagMap().entrySet()) {
                        final String path = parent + store.fileNameFor(entry.getValue().data.uid);
                        if (!fileCleaner.deleteFile(path))
                            Diagnostics.logDebug("unable to remove file: " + path);
                    }

                    if (!store.removeTags()) {
                        // unable to remove tags from store
                        Diagnostics.logDebug("unable to remove tags");
                    }
                    // notify the observers
                    finish(Result.SUCCESS, Operation.BACKUP, communicationResult);
                } else if (response instanceof StatusResponse) {
                    switch (transport.getServerStatus()) {
                        case UNAUTHORIZED:
                            finish(Result.ACCESS_DENIED, Operation.BACKUP, communicationResult);
                            break;
                        case NOT_FOUND:
                            finish(Result.TAG_NOT_FOUND, Operation.BACKUP, communicationResult);
                            break;
                        case UNPROCESSABLE_ENTITY:
                            finish(Result.INVALID_REQUEST_INPUT, Operation.BACKUP, communicationResult);
                            break;
                        default:
                            finish(Result.UNEXPECTED_RESPONSE, Operation.BACKUP, communicationResult);
                            break;
                    }
                } else {
                    finish(Result.UNEXPECTED_RESPONSE, Operation.BACKUP, communicationResult);
                }
            } else {
                finish(Result.UNABLE_TO_PARSE, Operation.BACKUP, communicationResult);
            }
        } else {
            finish(Result.COMMUNICATION_ERROR, Operation.BACKUP, communicationResult);
        }
    }

    /**
     * handles restore response, in case of success it stores all data in store
     */
    private void handleRestore() {
        final TraceEvent<ApiClient.ApiStatus> communicationResult = transport.getStatus();
        if (communicationResult.type == ApiClient.ApiStatus.SUCCESS) {
            TypedResponse response = transport.getParsedResponse(TypedResponse.class);
            if (response != null) {
                if (response instanceof SignedDataResponse) {
                    final SignedDataResponse signedDataResponse = (SignedDataResponse) response;
                    final SignedData data = new SignedData(signedDataResponse.data, signedDataResponse.signature);
                    // Saved before acknowledging so that a later restore answered with NOT_FOUND
                    // can fall back to this copy.
                    store.saveSignedData(data);
                    // since the message in signed and encrypted, try to send a ack request
                    final TraceEvent<Result> ack = ack(data);
                    // On a successful send nothing finishes here; onRestoreDone fires later from
                    // handleAck. A failed send ends the restore with the ack's result.
                    if (ack.type != Result.SUCCESS) {
                        finish(ack.type, Operation.RESTORE, ack);
                    }
                } else if (response instanceof StatusResponse) {
                    switch (transport.getServerStatus()) {
                        // Without a stored copy, the restore ends with NO_DATA_TO_RESTORE.
                        case NOT_FOUND: // nothing on the server, fall back to the stored signed data
                            final SignedData data = store.getPendingBackup();
                            if (data != null) {
                                final TraceEvent<Result> ack = ack(data);
                                if (ack.type != Result.SUCCESS) {
                                    finish(ack.type, Operation.RESTORE, ack);
                                }
                            } else {
                                finish(Result.NO_DATA_TO_RESTORE, Operation.RESTORE, communicationResult);
                            }
                            break;
                        case UNPROCESSABLE_ENTITY:
                            finish(Result.INVALID_REQUEST_INPUT, Operation.RESTORE, communicationResult);
                            break;
                        default:
                            finish(Result.UNEXPECTED_RESPONSE, Operation.RESTORE, communicationResult);
                            break;
                    }
                } else {
                    finish(Result.UNEXPECTED_RESPONSE, Operation.RESTORE, communicationResult);
                }
            } else {
                finish(Result.UNABLE_TO_PARSE, Operation.RESTORE, communicationResult);
            }
        } else {
            finish(Result.COMMUNICATION_ERROR, Operation.RESTORE, communicationResult);
        }
    }

    /**
     * Handle the ack response, in case of success, adds data to Store
     */
    private void handleAck() {
        final TraceEvent<ApiClient.ApiStatus> communicationResult = transport.getStatus();
        if (communicationResult.type == ApiClient.ApiStatus.SUCCESS) {
            TypedResponse response = transport.getParsedResponse(TypedResponse.class);
            if (response != null) {
                if (response instanceof KeyResponse) {
                    final KeyResponse key = (KeyResponse) response;
                    TagList tagList = null;
                    try {
                        final byte[]
                                keyBytes = CryptoUtils.toByteArray(pendingRestore.data.data),
                                cipherText = CryptoUtils.toByteArray(key.key),
                                ivBytes = CryptoUtils.toByteArray(pendingRestore.data.iv),
                                macKey = CryptoUtils.toByteArray(pendingRestore.data.signature);
                        // The decrypted bytes are checked with verifyHmac before use. Bad hex, a
                        // bad key or a parse error all land in the catch as
                        // UNABLE_TO_DECRYPT_BACKUP.
                        byte[] data = CryptoUtils.decrypt(keyBytes, cipherText, ivBytes);
                        final boolean valid = CryptoUtils.verifyHmac(macKey, data, cipherText, ivBytes);
                        if (valid) {
                            final ArrayList<Byte> byteList = CryptoUtils.toByteList(data);
                            // A leading 255 byte marks JSON, matching the prefix added in backup.
                            // Empty plaintext throws here and is reported as a decrypt failure.
                            if (byteList.get(0) == (byte) 255) {
                                byteList.remove(0);
                                final String json = new String(CryptoUtils.toByteArray(byteList));
                                final JSONObject object = new JSONObject(json);
                                tagList = new TagList(object);
                            } else {
                                tagList = new TagList(byteList.iterator());
                            }
                            for (final Device tag : tagList.tags) {
                                // Tags are added one by one and saved once after the loop.
                                store.updateTag(tag, 0, false);
                            }
                            store.saveTags();
                            // acknowledged: the kept copy is no longer pending
                            store.saveSignedData(null);
                            finish(Result.SUCCESS, Operation.ACK, communicationResult);
                        } else {
                            finish(Result.UNABLE_TO_DECRYPT_BACKUP, Operation.ACK, communicationResult);
                        }
                    } catch (Exception e) {
                        Diagnostics.logException(e);
                        finish(Result.UNABLE_TO_DECRYPT_BACKUP, Operation.ACK, communicationResult);
                    }
                } else if (response instanceof StatusResponse) {
                    switch (transport.getServerStatus()) {
                        case NOT_FOUND:
                            finish(Result.NO_DATA_TO_RESTORE, Operation.ACK, communicationResult);
                            break;
                        case UNPROCESSABLE_ENTITY:
                            finish(Result.INVALID_REQUEST_INPUT, Operation.ACK, communicationResult);
                            break;
                        default:
                            finish(Result.UNEXPECTED_RESPONSE, Operation.ACK, communicationResult);
                            break;
                    }
                } else {
                    finish(Result.UNEXPECTED_RESPONSE, Operation.ACK, communicationResult);
                }
            } else {
                finish(Result.UNABLE_TO_PARSE, Operation.ACK, communicationResult);
            }
        } else {
            finish(Result.COMMUNICATION_ERROR, Operation.ACK, communicationResult);
        }
    }

    /**
     * Notify the observers
     *
     * @param newResult       The final result
     * @param completedAction The operation which is just finished
     * @param traceEvent      The last trace event
     */
    private void finish(final Result newResult, Operation completedAction, TraceEvent<? extends Enum<?>> traceEvent) {
        // Wraps the previous trace event so the cause stays attached, and clears completed.
        // A restore ends in onRestoreDone, with its own ack; an ack on its own ends in onChange.
        result = new TraceEvent<>(this, newResult, completedAction.name(), traceEvent);
        completed = false;
        switch (completedAction) {
            case BACKUP:
                onBackupDone.invokeAll();
                break;
            case RESTORE:
            case ACK:
                (restoring ? onRestoreDone : onChange).invokeAll();
                restoring = false;
                break;
        }
    }

    /**
     * The clean up method for the current instance
     *
     * @param caller The caller party that invoked the method
     */
    @Override
    public void release(final Object caller) {
        // Extra release calls are logged and ignored, so the count never goes negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }
        // Each release detaches that caller's observers. Shared resources are freed only when the
        // last reference goes.
        super.release(caller);
        onBackupDone.detachObservers(caller);
        onRestoreDone.detachObservers(caller);
        onChange.detachObservers(caller);
        refCount--;
        if (refCount == 0) {
            // Self-release makes the base class return the credential store, data manager and
            // location monitor.
            super.release(this);
            transport.release(this);
            fileCleaner.release(this);
            // remove the reference
            instance = null;
        }
    }

    /**
     * An enum for all possible operation
     */
    private enum Operation {
        UNKNOWN,
        BACKUP,
        RESTORE,
        ACK,
    }

    /**
     * An enum for providing all possible results
     */
    public enum Result {
        UNKNOWN,
        SUCCESS,
        ACCESS_DENIED,
        FAILURE,
        NETWORK_FAILED,
        LOGIN_FAILED,
        COMMUNICATION_ERROR,
        BUSY,
        MISSING_FIELD,
        UNABLE_TO_PARSE,
        UNEXPECTED_RESPONSE,
        TAG_EXISTS,
        TAG_NOT_FOUND,
        NO_DATA_TO_RESTORE,
        INVALID_REQUEST_INPUT,
        CONVERTER_NOT_FOUND,
        TAG_NOT_BELONG_TO_USER,
        UNABLE_TO_DECRYPT_BACKUP,
    }
}
