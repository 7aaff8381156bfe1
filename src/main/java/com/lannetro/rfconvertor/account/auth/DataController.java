package com.lannetro.rfconvertor.account.auth;

import com.lannetro.rfconvertor.ble.controller.ApiClient;
import com.lannetro.rfconvertor.crypto.RecordCipher;
import com.lannetro.rfconvertor.model.LockRecord;
import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.NamedItem;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.model.TypedBlob;
import com.lannetro.rfconvertor.model.ValidationResult;
import com.lannetro.rfconvertor.records.RecordPair;
import com.lannetro.rfconvertor.request.BaseRequest;
import com.lannetro.rfconvertor.request.TagHistoryRequest;
import com.lannetro.rfconvertor.request.TagRequest;
import com.lannetro.rfconvertor.request.TagTypeRequest;
import com.lannetro.rfconvertor.request.SignedRequest;
import com.lannetro.rfconvertor.request.ValidateRequest;
import com.lannetro.rfconvertor.response.HistoryResponse;
import com.lannetro.rfconvertor.response.KeyResponse;
import com.lannetro.rfconvertor.response.LogResponse;
import com.lannetro.rfconvertor.response.SignedDataResponse;
import com.lannetro.rfconvertor.response.StatusResponse;
import com.lannetro.rfconvertor.response.TagResponse;
import com.lannetro.rfconvertor.response.TagTypesResponse;
import com.lannetro.rfconvertor.response.TypedResponse;
import com.lannetro.rfconvertor.types.AccountError;
import com.lannetro.rfconvertor.types.EntityType;
import com.lannetro.rfconvertor.types.RequestType;
import com.lannetro.tools.connectivity.DeviceIntegrity;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class DataController extends BaseController {

    private ApiClient requestManager;
    private ArrayList<NamedItem> historyList;
    private Device currentTag;
    private Device responseTag;
    private long tagId;
    private long pendingTypeId;
    private TypedBlob pendingRequest;
    private boolean requestSent;
    private DataState state;
    /**
     * This starts as UNKNOWN until the first operation. Every public request method and every
     * response handler replaces it.
     */
    private TraceEvent<Result> lastResult = new TraceEvent(this, Result.UNKNOWN);
    /**
     * This counts outstanding getInstance calls across the process. It is static, so it outlives a
     * cleared instance.
     */
    private static int instanceCount;
    private RecordPair validatedTrip;
    private int converterId;
    private DeviceIntegrity deviceIntegrity;
    private RecordCipher tripValidator;

    private static DataController instance;

    public ArrayList<LockRecord> tagTypes;


    public final Event<DataController> onTagReceived = new Event<>(this);
    public final Event<DataController> onTypeReceived = new Event<>(this);
    public final Event<DataController> onRemoveReceived = new Event<>(this);
    public final Event<DataController> onUpdateReceived = new Event<>(this);
    public final Event<DataController> onQueryReceived = new Event<>(this);
    public final Event<DataController> onHistoryReceived = new Event<>(this);
    public final Event<DataController> onRefundReceived = new Event<>(this);
    public final Event<DataController> onTripValidated = new Event<>(this);

    private final Event.Observer<ApiClient> responseObserver = new Event.Observer<ApiClient>(this) {
        @Override
        public void action(ApiClient sender, Object[] args) {
            // This observer receives every response from the shared ApiClient, not only this
            // controller's. Filtering happens by response tag in dispatch.
            dispatch(sender, args);
        }

        public void dispatch(ApiClient requestManager, Object... args) {
            // The response tag must match, character for character, the string passed to
            // sendWithCallback for that request. Unmatched tags are ignored, and no listener
            // fires.
            switch (requestManager.getResponse()) {
                case "DataController.getTAG":
                    handleTagResponse();
                    break;
                case "DataController.getTagTypes":
                    handleTagTypesResponse();
                    break;
                case "DataController.removeTag":
                    handleRemoveTagResponse();
                    break;
                case "DataController.updateTag":
                    handleUpdateTagResponse();
                    break;
                case "DataController.queryTag":
                    handleQueryResponse();
                    break;
                case "DataController.getHistory":
                    handleHistoryResponse();
                    break;
                case "DataController.refundTag":
                    handleRefundResponse();
                    break;
                case "DataController.tagAck":
                    handleTagAckResponse();
                    break;
                case "DataController.updateAck":
                    handleUpdateAckResponse();
                    break;
                case "DataController.tripValidate":
                    handleTripResponse();
                    break;
            }
        }
    };

    /**
     * DataController Constructor Method
     */
    private DataController() {
        // These are shared singletons obtained once here. They are released together in release
        // when the last holder of this controller leaves.
        this.deviceIntegrity = DeviceIntegrity.getInstance();
        this.tripValidator = RecordCipher.getInstance();
        this.requestManager = ApiClient.getInstance();

        // Assign event observers
        this.requestManager.onResponse.attachObserver(responseObserver);

        state = new DataState("DataController");
        // A missing stored state starts the trip count at 0. It is saved at once, so later reads
        // find a state.
        boolean exists = state.readState();
        if (!exists) {
            state.tripCount = 0;
            state.saveState();
        }

    }

    /**
     * DataController getInstance Method
     *
     * @return DataController
     */
    public static DataController getInstance() {
        // Every call counts as a new user of the singleton and must be balanced by one release.
        // For example, two getInstance calls give a count of 2. The first release drops it to 1
        // and detaches that caller's observers. The second drops it to 0 and tears the instance
        // down.
        if (instance == null) instance = new DataController();
        instanceCount++;
        return instance;
    }

    /**
     * DataController getLastResult Method
     *
     * @return Result
     */
    public TraceEvent<Result> getLastResult() {
        return lastResult;
    }

    /**
     * DataController getHistoryRecords Method
     *
     * @return ArrayList
     */
    public ArrayList<NamedItem> getHistoryRecords() {
        return historyList;
    }


    /**
     * DataController getCurrentTag Method
     *
     * @return Device
     */
    public Device getCurrentTag() {
        return currentTag;
    }

    /**
     * DataController getResponseTag Method
     *
     * @return Device
     */
    public Device getResponseTag() {
        return responseTag;
    }

    /**
     * DataController getTagId Method
     *
     * @return long
     */
    public long getTagId() {
        return tagId;
    }

    /**
     * DataController getValidation Method
     *
     * @return RecordPair
     */
    public RecordPair getValidation() {
        return validatedTrip;
    }

    /**
     * DataController getConverterId Method
     *
     * @return int
     */
    public int getConverterId() {
        return converterId;
    }

    /**
     * DataController generateTag Method
     *
     * @param typeId  long
     * @param fields HashMap<String, String>
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> generateTag(final long typeId, HashMap<String, String> fields) {

        // Only generate a tag for a logged in user
        if (store.getUserData() != null) {

            // Reuse a pending request for this type if one exists
            pendingRequest = store.findRequest(typeId);
            // This is recorded even when a pending block is reused. handleTagResponse reads it
            // later to key the newly saved block.
            pendingTypeId = typeId;

            if (pendingRequest == null) {

                TagTypeRequest request = new TagTypeRequest(RequestType.GENERATE_TAG, typeId, fields);

                TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(request, "DataController.getTAG", false, false);

                // Only SUCCESS means the request left. BUSY is reported separately from every
                // other status, which is treated as a network failure.
                if (status.type == ApiClient.ApiStatus.SUCCESS) {
                    // requestSent stays true until finishRequest clears it when a response is
                    // handled.
                    requestSent = true;
                    lastResult = new TraceEvent(this, Result.SUCCESS);
                } else {

                    // Check for busy status
                    if (status.type == ApiClient.ApiStatus.BUSY)
                        lastResult = new TraceEvent(this, Result.BUSY);

                        // Network error occurred
                    else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);

                }
            } else lastResult = acknowledgeTag(pendingRequest);


        } else lastResult = new TraceEvent(this, Result.MISSING_FIELD);

        return lastResult;
    }

    /**
     * DataController acknowledgeTag Method
     *
     * @param request TypedBlob
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> acknowledgeTag(TypedBlob request) {

        // Generate the acknowledge tag request
        SignedRequest req = new SignedRequest(RequestType.TAG_ACK, request.items);

        // Send the acknowledge tag request
        TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.tagAck", false, false);

        // Check if the request was sent
        if (status.type == ApiClient.ApiStatus.SUCCESS) {

            // Set request Sent flag
            requestSent = true;
            // SUCCESS here means only that the ack was sent. The final outcome arrives later
            // through handleTagAckResponse and onTagReceived.
            lastResult = new TraceEvent(this, Result.SUCCESS);
        } else {

            // Check for busy status
            if (status.type == ApiClient.ApiStatus.BUSY) lastResult = new TraceEvent(this, Result.BUSY);

            // Network error occurred
            else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
        }

        return lastResult;
    }

    /**
     * DataController acknowledgeUpdate Method
     *
     * @param request TypedBlob
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> acknowledgeUpdate(TypedBlob request) {

        // Generate the acknowledge update request
        SignedRequest req = new SignedRequest(RequestType.UPDATE_ACK, request.items);

        // Send the acknowledge update request
        TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.updateAck", false, false);

        // Check if the request was sent
        if (status.type == ApiClient.ApiStatus.SUCCESS) {

            // Set request Sent flag
            requestSent = true;
            lastResult = new TraceEvent(this, Result.SUCCESS);
        } else {

            // Check for busy status
            if (status.type == ApiClient.ApiStatus.BUSY) lastResult = new TraceEvent(this, Result.BUSY);

            // Network error occurred
            else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
        }

        return lastResult;
    }


    /**
     * DataController requestTagTypes Method
     *
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> requestTagTypes() {

        // Generate the request for tag Types
        BaseRequest request = new BaseRequest(RequestType.GET_TAG_TYPES);

        // Get the tag types
        TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(request, "DataController.getTagTypes", false, false);

        // Check if the request was sent
        if (status.type == ApiClient.ApiStatus.SUCCESS) {

            // Set request Sent flag
            requestSent = true;

            // Notify UI that request sent
            lastResult = new TraceEvent(this, Result.SUCCESS);

        } else {

            // Check for busy status
            if (status.type == ApiClient.ApiStatus.BUSY)
                lastResult = new TraceEvent(this, Result.BUSY);
                // Network error occurred
            else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
        }

        return lastResult;
    }

    /**
     * DataController removeTag Method
     *
     * @param id        long
     * @param fields HashMap<String, String>
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> removeTag(final long id, HashMap<String, String> fields) {


        HashMap<Long, Device> tags = store.getTagMap();
        Device tag;

        // Check if user is logged in
        if (tags != null) {
            // Get the tag from the tag repository
            tag = tags.get(id);
        } else {
            lastResult = new TraceEvent(this, Result.MISSING_FIELD, "missing user data");
            return lastResult;
        }

        // Check if the tag exists
        if (tag != null) {

            // Set current tag
            tagId = id;
            currentTag = tag;

            // Generate the request for remove enrolled tag
            TagRequest req = new TagRequest(RequestType.REMOVE_TAG, fields, tag);

            // Send the remove tag request
            TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.removeTag", false, false);

            // Check if the request was sent
            if (status.type == ApiClient.ApiStatus.SUCCESS) {

                // Set request Sent flag
                requestSent = true;
                lastResult = new TraceEvent(this, Result.SUCCESS);
            } else {

                // Check for busy status
                if (status.type == ApiClient.ApiStatus.BUSY)
                    lastResult = new TraceEvent(this, Result.BUSY);
                    // Network error occurred
                else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
            }

        } else lastResult = new TraceEvent(this, Result.MISSING_FIELD, "tag not exist");

        return lastResult;
    }

    /**
     * DataController updateTag Method
     *
     * @param id      long
     * @param fields HashMap<String, String>
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> updateTag(final long id, HashMap<String, String> fields) {


        HashMap<Long, Device> tags = store.getTagMap();
        Device tag;

        // Check if user is logged in
        if (tags != null) tag = tags.get(id);
        else {
            lastResult = new TraceEvent(this, Result.MISSING_FIELD, "missing user data");
            return lastResult;
        }

        // Check if tag exists
        if (tag != null) {


            // Pending update blocks are looked up by the tag's type id, not by its id. The type id is
            // stored in pendingTypeId below, so the saved block can be found again on retry.
            pendingRequest = store.findRequest(tag.type.id);

            if (pendingRequest == null) {

                // pendingTypeId, tagId and currentTag are single slots. Starting another operation
                // before this response arrives overwrites them, and the response handlers use
                // whatever values are current.
                pendingTypeId = tag.type.id;

                // Set tag and tagId
                tagId = id;
                currentTag = tag;

                // Generate the request for updating the enrolled tag
                TagRequest req = new TagRequest(RequestType.UPDATE_TAG, fields, tag);

                // Send the update tag request
                TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.updateTag", false, false);

                // Check if the request was sent
                if (status.type == ApiClient.ApiStatus.SUCCESS) {

                    // Set request Sent flag
                    requestSent = true;
                    lastResult = new TraceEvent(this, Result.SUCCESS);
                } else {

                    // Check for busy status
                    if (status.type == ApiClient.ApiStatus.BUSY)
                        lastResult = new TraceEvent(this, Result.BUSY);
                        // Network error occurred
                    else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);

                }
            } else lastResult = acknowledgeUpdate(pendingRequest);
        } else lastResult = new TraceEvent(this, Result.MISSING_FIELD, "tag not exist");

        return lastResult;

    }


    /**
     * DataController refundTag Method
     *
     * @param id        long
     * @param fields HashMap<String, String>
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> refundTag(final long id, HashMap<String, String> fields) {


        HashMap<Long, Device> tags = store.getTagMap();
        Device tag;

        // Check if user is logged in
        if (tags != null) {
            // Get the tag from the tag repository
            tag = tags.get(id);
        } else {
            lastResult = new TraceEvent(this, Result.MISSING_FIELD, "missing user data");
            return lastResult;
        }

        // Check if the tag exists
        if (tag != null) {

            // Set current tag
            tagId = id;
            currentTag = tag;

            // Generate the request for refunding the enrolled tag
            TagRequest req = new TagRequest(RequestType.REFUND_TAG, fields, tag);

            // Send the refund tag request
            TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.refundTag", false, false);

            // Check if the request was sent
            if (status.type == ApiClient.ApiStatus.SUCCESS) {

                // Set request Sent flag
                requestSent = true;
                lastResult = new TraceEvent(this, Result.SUCCESS);
            } else {

                // Check for busy status
                if (status.type == ApiClient.ApiStatus.BUSY)
                    lastResult = new TraceEvent(this, Result.BUSY);
                    // Network error occurred
                else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);

            }

        } else lastResult = new TraceEvent(this, Result.MISSING_FIELD, "tag not exist");

        return lastResult;
    }

    /**
     * DataController getHistory Method
     *
     * @param id    long
     * @param index long
     * @param count long
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> getHistory(final long id, long index, long count) {

        HashMap<Long, Device> tags = store.getTagMap();
        Device tag;

        // Check if user is logged in
        if (tags != null) {
            // Get the tag from the tag repository
            tag = tags.get(id);
        } else {
            lastResult = new TraceEvent(this, Result.MISSING_FIELD, "missing user data");
            return lastResult;
        }

        // Verify the tag exists
        if (tag != null) {

            // Set current tag
            tagId = id;
            currentTag = tag;

            // Generate the request for fetching tag history
            TagHistoryRequest req = new TagHistoryRequest(id, index, count);

            // Send the get history request
            TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.getHistory", false, false);

            // Interpret the request
            if (status.type == ApiClient.ApiStatus.SUCCESS) {

                // Set request Sent flag
                requestSent = true;

                // History request sent
                lastResult = new TraceEvent(this, Result.SUCCESS);
            } else {

                // Check for busy status
                if (status.type == ApiClient.ApiStatus.BUSY)
                    lastResult = new TraceEvent(this, Result.BUSY);
                    // Network error occurred
                else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
            }

        } else lastResult = new TraceEvent(this, Result.MISSING_FIELD, "tag not exist");

        return lastResult;
    }

    /**
     * DataController queryTag Method
     *
     * @param id      long
     * @param fields HashMap<String, String>
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> queryTag(final long id, HashMap<String, String> fields) {


        HashMap<Long, Device> tags = store.getTagMap();
        Device tag;

        // Check if user is logged in
        if (tags != null) {

            // Get the tag from the tag repository
            tag = tags.get(id);

        } else {
            lastResult = new TraceEvent(this, Result.MISSING_FIELD, "missing user data");
            return lastResult;
        }

        // Check if the tag exists
        if (tag != null) {

            // Set current tag
            tagId = id;
            currentTag = tag;

            // Generate the query tag request
            TagRequest req = new TagRequest(RequestType.QUERY_TAG, fields, tag);

            // Send the query tag request
            TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.queryTag", false, false);

            // Interpret the connection status
            if (status.type == ApiClient.ApiStatus.SUCCESS) {

                // Set request Sent flag
                requestSent = true;

                // Query Tag status sent
                lastResult = new TraceEvent(this, Result.SUCCESS);
            } else {

                // Check for busy status
                if (status.type == ApiClient.ApiStatus.BUSY)
                    lastResult = new TraceEvent(this, Result.BUSY);
                    // Network error occurred
                else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
            }

        } else lastResult = new TraceEvent(this, Result.MISSING_FIELD, "tag not exist");

        return lastResult;
    }

    /**
     * DataController validateTrip Method
     *
     * @param converterId integer
     * @return TraceEvent<Result>
     */
    public TraceEvent<Result> validateTrip(final int converterId) {

        this.converterId = converterId;

        // Generate the trip verification request
        ValidateRequest req = new ValidateRequest(converterId, getLocation(), store.getUserData().cdpkEnc, state.tripCount);

        // Send the trip verification request
        TraceEvent<ApiClient.ApiStatus> status = requestManager.sendWithCallback(req, "DataController.tripValidate", false, false);

        // Interpret the connection status
        if (status.type == ApiClient.ApiStatus.SUCCESS) {

            // Set request Sent flag
            requestSent = true;

            // Trip validation request sent
            lastResult = new TraceEvent(this, Result.SUCCESS);
        } else {

            // Check for busy status
            if (status.type == ApiClient.ApiStatus.BUSY)
                lastResult = new TraceEvent(this, Result.BUSY);
                // Network error occurred
            else lastResult = new TraceEvent(this, Result.NETWORK_FAILED);
        }

        return lastResult;
    }


    /**
     * DataController handleTagTypesResponse Method
     */
    private void handleTagTypesResponse() {

        final Operation operation = Operation.TYPE;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);

            if (result != null) {

                if (result instanceof TagTypesResponse) {

                    TagTypesResponse data = (TagTypesResponse) result;

                    // The list is replaced wholesale. It stays null until the first successful
                    // types response.
                    tagTypes = data.types;
                    finishRequest(Result.SUCCESS, operation, response);


                } else if (result instanceof StatusResponse) {

                    // Map the server status to a result
                    switch (requestManager.getServerStatus()) {
                        case FORBIDDEN:
                            finishRequest(Result.ACCESS_DENIED, operation, response);
                            break;

                        case NOT_FOUND:
                            finishRequest(Result.CONVERTER_NOT_FOUND, operation, response);
                            break;

                        case UNPROCESSABLE_ENTITY:
                            finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                            break;

                        default:
                            finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                            break;
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }


    /**
     * DataController handleTagResponse Method
     */
    private void handleTagResponse() {

        final Operation operation = Operation.TAG;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof StatusResponse) {

                    // The issuer error code in the response body takes priority over the transport
                    // status. Only other codes fall through to the status mapping.
                    if (((StatusResponse) result).code == AccountError.ISSUER_SERVER_ERROR) {
                        finishRequest(Result.ISSUER_ERROR, operation, response);
                    } else {

                        // Map the server status to a result
                        switch (requestManager.getServerStatus()) {
                            case FORBIDDEN:
                                finishRequest(Result.ACCESS_DENIED, operation, response);
                                break;

                            case NOT_FOUND:
                                finishRequest(Result.TAG_NOT_FOUND, operation, response);
                                break;

                            case CONFLICT:
                                finishRequest(Result.TAG_EXISTS, operation, response);
                                break;

                            case UNPROCESSABLE_ENTITY:
                                finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                                break;

                            default:
                                finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                                break;

                        }
                    }
                } else if (result instanceof SignedDataResponse) {

                    SignedDataResponse data = (SignedDataResponse) result;

                    // Store the pending request in the repository
                    createPendingRequest(pendingTypeId, data.signature, data.data);

                    // Acknowledge the tag
                    final TraceEvent<Result> ackResult = acknowledgeTag(pendingRequest);

                    // Check if the acknowledge request was sent
                    if (ackResult.type != Result.SUCCESS) {
                        finishRequest(ackResult.type, operation, ackResult);
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }

    /**
     * DataController handleTagAckResponse Method
     */
    private void handleTagAckResponse() {

        final Operation operation = Operation.TAG_ACK;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof StatusResponse) {

                    if (((StatusResponse) result).code == AccountError.ISSUER_SERVER_ERROR) {
                        finishRequest(Result.ISSUER_ERROR, operation, response);
                    } else {

                        // Map the server status to a result
                        switch (requestManager.getServerStatus()) {
                            case FORBIDDEN:
                                finishRequest(Result.ACCESS_DENIED, operation, response);
                                break;

                            case NOT_FOUND:
                                finishRequest(Result.TAG_ACK_NOT_FOUND, operation, response);
                                break;

                            case CONFLICT:
                                finishRequest(Result.TAG_EXISTS, operation, response);
                                break;

                            case UNPROCESSABLE_ENTITY:
                                finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                                break;

                            default:
                                finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                                break;

                        }
                    }
                } else if (result instanceof KeyResponse) {

                    KeyResponse data = (KeyResponse) result;

                    try {
                        byte[] tagData = decryptResponse(data.key);
                        if (tagData != null) {

                            // The decrypted bytes are parsed as a JSON object describing the tag.
                            // A malformed payload throws, and the catch reports it as
                            // UNABLE_TO_DECRYPT_TAG.
                            JSONObject jsonCardData = new JSONObject(new String(tagData));
                            Device tag = new Device(jsonCardData);

                            // Remember the id of the new tag
                            tagId = tag.id;
                            // The new tag is stored before the pending block is removed. If saving
                            // throws, the catch below reports a decrypt failure and the pending
                            // block stays, so a retry acks again.
                            store.updateTag(tag, 0, false);
                            store.removeRequest(pendingRequest.typeId);
                            finishRequest(Result.SUCCESS, operation, response);


                        } else finishRequest(Result.UNABLE_TO_DECRYPT_TAG, operation, response);
                    } catch (Exception e) {
                        Diagnostics.logException(e);
                        finishRequest(Result.UNABLE_TO_DECRYPT_TAG, operation, response);
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }


    /**
     * DataController handleUpdateAckResponse Method
     */
    private void handleUpdateAckResponse() {

        final Operation operation = Operation.UPDATE_ACK;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof StatusResponse) {

                    if (((StatusResponse) result).code == AccountError.ISSUER_SERVER_ERROR) {
                        finishRequest(Result.ISSUER_ERROR, operation, response);
                    } else {

                        // Map the server status to a result
                        switch (requestManager.getServerStatus()) {
                            case FORBIDDEN:
                                finishRequest(Result.ACCESS_DENIED, operation, response);
                                break;

                            case NOT_FOUND:
                                finishRequest(Result.TAG_ACK_NOT_FOUND, operation, response);
                                break;

                            case CONFLICT:
                                finishRequest(Result.TAG_EXISTS, operation, response);
                                break;

                            case UNPROCESSABLE_ENTITY:
                                finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                                break;

                            default:
                                finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                                break;

                        }
                    }
                } else if (result instanceof KeyResponse) {

                    KeyResponse data = (KeyResponse) result;

                    try {
                        byte[] tagData = decryptResponse(data.key);
                        if (tagData != null) {

                            JSONObject jsonCardData = new JSONObject(new String(tagData));
                            // Unlike the tag ack, the updated tag is not written to the store
                            // here. Listeners read it from getResponseTag.
                            responseTag = new Device(jsonCardData);
                            // The pending block is cleared only after a verified, parsed response.
                            // Any failure leaves it stored, so the next updateTag for this type
                            // sends the ack again.
                            store.removeRequest(pendingRequest.typeId);
                            finishRequest(Result.SUCCESS, operation, response);


                        } else finishRequest(Result.UNABLE_TO_DECRYPT_TAG, operation, response);
                    } catch (Exception e) {
                        Diagnostics.logException(e);
                        finishRequest(Result.UNABLE_TO_DECRYPT_TAG, operation, response);
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }

    /**
     * DataController handleUpdateTagResponse Method
     */
    private void handleUpdateTagResponse() {

        final Operation operation = Operation.UPDATE_TAG;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof StatusResponse) {

                    if (((StatusResponse) result).code == AccountError.ISSUER_SERVER_ERROR) {
                        finishRequest(Result.ISSUER_ERROR, operation, response);
                    } else {

                        // Map the server status to a result
                        switch (requestManager.getServerStatus()) {

                            case UNPROCESSABLE_ENTITY:
                                finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                                break;

                            case FORBIDDEN:
                                finishRequest(Result.TAG_NOT_BELONG_TO_USER, operation, response);
                                break;

                            default:
                                finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                                break;

                        }
                    }
                } else if (result instanceof SignedDataResponse) {

                    SignedDataResponse data = (SignedDataResponse) result;

                    // Store the pending request in the repository
                    createPendingRequest(pendingTypeId, data.signature, data.data);

                    // Acknowledge the new data
                    final TraceEvent<Result> ackResult = acknowledgeUpdate(pendingRequest);

                    // Check for an error
                    if (ackResult.type != Result.SUCCESS) {

                        // Report the failed acknowledge
                        finishRequest(ackResult.type, operation, ackResult);
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }


    /**
     * DataController handleRemoveTagResponse Method
     */
    private void handleRemoveTagResponse() {

        final Operation operation = Operation.REMOVE_TAG;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            // Generate response instance with data from server
            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);

            // Check if the response is parsable
            if (result != null) {

                // The entity type is checked before the StatusResponse type test, so a SIMPLE
                // result is treated as success even if it is a StatusResponse. The tag removed is
                // the one recorded in tagId by removeTag.
                if (result.type == EntityType.SIMPLE) {

                    // Remove from repository
                    store.removeTag(tagId);
                    finishRequest(Result.SUCCESS, operation, response);

                } else if (result instanceof StatusResponse) {

                    // Map the server status to a result
                    switch (requestManager.getServerStatus()) {

                        case FORBIDDEN:
                            finishRequest(Result.TAG_NOT_BELONG_TO_USER, operation, response);
                            break;

                        case UNPROCESSABLE_ENTITY:
                            finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                            break;

                        default:
                            finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                            break;
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }


    /**
     * DataController handleRefundResponse Method
     */
    private void handleRefundResponse() {

        final Operation operation = Operation.REFUND_TAG;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof TagResponse) {

                    TagResponse data = (TagResponse) result;

                    // A refund result goes to responseTag, while currentTag keeps the tag that was
                    // sent. Listeners compare or read the two separately.
                    responseTag = data.tag;

                    finishRequest(Result.SUCCESS, operation, response);

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }

    /**
     * DataController handleQueryResponse Method
     */
    private void handleQueryResponse() {

        final Operation operation = Operation.QUERY_TAG;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof TagResponse) {

                    TagResponse data = (TagResponse) result;

                    // A query replaces currentTag with the server's copy. It is not written back
                    // to the store's tag map.
                    currentTag = data.tag;

                    finishRequest(Result.SUCCESS, operation, response);

                } else if (result instanceof StatusResponse) {

                    if (((StatusResponse) result).code == AccountError.ISSUER_SERVER_ERROR) {
                        finishRequest(Result.ISSUER_ERROR, operation, response);
                    } else {

                        switch (requestManager.getServerStatus()) {

                            case FORBIDDEN:
                                finishRequest(Result.TAG_NOT_BELONG_TO_USER, operation, response);
                                break;

                            case UNPROCESSABLE_ENTITY:
                                finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                                break;

                            default:
                                finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                                break;
                        }
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }

    /**
     * DataController handleHistoryResponse Method
     */
    private void handleHistoryResponse() {

        final Operation operation = Operation.GET_HISTORY;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                if (result instanceof HistoryResponse) {
                    HistoryResponse data = (HistoryResponse) result;
                    // This replaces the whole list with the page returned for the index and count
                    // given to getHistory. Pages are not accumulated.
                    historyList = data.history;
                    finishRequest(Result.SUCCESS, operation, response);
                } else if (result instanceof StatusResponse) {

                    switch (requestManager.getServerStatus()) {

                        case UNPROCESSABLE_ENTITY:
                            finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                            break;

                        default:
                            finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                            break;
                    }
                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }

    /**
     * DataController handleTripResponse Method
     */
    private void handleTripResponse() {

        final Operation operation = Operation.TRIP_VALIDATE;
        final TraceEvent response = requestManager.getStatus();

        // Check the response request status
        if (response.type == ApiClient.ApiStatus.SUCCESS) {

            // Handle the response to the trip verification request
            TypedResponse result = requestManager.getParsedResponse(TypedResponse.class);
            if (result != null) {

                // Only a log response carries a trip record. Any other typed response is
                // unexpected.
                if (result instanceof LogResponse) {

                    LogResponse data = (LogResponse) result;

                    // Attempt to decrypt the record
                    ValidationResult trip = tripValidator.decryptRecord(data.log, store.getUserData().userId);

                    // Store the record if no errors occurred
                    if (trip != null) {

                        // Increase the trip count
                        state.tripCount += 1;

                        // Save the state of the data controller
                        state.saveState();

                        // Keep the validated trip
                        validatedTrip = new RecordPair(trip, data.signature);
                        finishRequest(Result.SUCCESS, operation, response);
                    } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
                } else if (result instanceof StatusResponse) {

                    switch (requestManager.getServerStatus()) {
                        case UNPROCESSABLE_ENTITY:
                            finishRequest(Result.INVALID_REQUEST_INPUT, operation, response);
                            break;

                        default:
                            finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
                            break;
                    }

                } else finishRequest(Result.UNEXPECTED_RESPONSE, operation, response);
            } else finishRequest(Result.UNABLE_TO_PARSE, operation, response);
        } else finishRequest(Result.COMMUNICATION_ERROR, operation, response);
    }

    /**
     * DataController createPendingRequest Method
     *
     * @param typeId     long
     * @param signature ArrayList<Byte>
     * @param data  SignedKeyBlock
     */
    private void createPendingRequest(final long typeId, ArrayList<Byte> signature, SignedKeyBlock data) {

        // pendingRequest is replaced before the ack is sent. acknowledgeTag, acknowledgeUpdate and
        // later decryptResponse all read this field, so it must be set first.
        pendingRequest = new TypedBlob(typeId, signature, data);
        // The block is persisted so a failed or interrupted ack can be retried. The next
        // generateTag or updateTag finds it through store.findRequest and goes straight to the
        // ack, without asking the server for a new block.
        store.saveRequest(pendingRequest);
    }

    /**
     * DataController decryptResponse Method
     *
     * @param data ArrayList<Byte>
     * @return byte[]
     */
    private byte[] decryptResponse(ArrayList<Byte> data) {
        try {

            // Retrieve the key, signature key, and initialization vector
            byte[] key = CryptoUtils.md5(pendingRequest.body.data);
            byte[] cipherText = CryptoUtils.toByteArray(data);
            byte[] iv = CryptoUtils.toByteArray(pendingRequest.body.iv);
            byte[] mac = CryptoUtils.toByteArray(pendingRequest.body.signature);
            byte[] plain = CryptoUtils.decrypt(key, cipherText, iv);


            // Verify the response
            if (CryptoUtils.verifyHmac(mac, plain, cipherText, iv)) {
                return plain;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * DataController finishRequest Method
     *
     * @param result    Result
     * @param operation Operation
     * @param response  TraceEvent<? extends Enum<?>>
     */
    private void finishRequest(Result result, Operation operation, TraceEvent<? extends Enum<?>> response) {

        // Construct the last result with the response
        lastResult = new TraceEvent<>(this, result, response);

        // Reset requestSent flag
        requestSent = false;

        // Notify the listeners of the finished operation
        switch (operation) {

            case TAG:
            case TAG_ACK:
                onTagReceived.invokeAll();
                break;

            case TRIP_VALIDATE:
                onTripValidated.invokeAll();
                break;

            case TYPE:
                onTypeReceived.invokeAll();
                break;

            case REMOVE_TAG:
                onRemoveReceived.invokeAll();
                break;

            case UPDATE_TAG:
            case UPDATE_ACK:
                onUpdateReceived.invokeAll();
                break;

            case QUERY_TAG:
                onQueryReceived.invokeAll();
                break;

            case GET_HISTORY:
                onHistoryReceived.invokeAll();
                break;

            case REFUND_TAG:
                onRefundReceived.invokeAll();
                break;

            default:
                break;
        }
    }

    /**
     * DataController release Method
     *
     * @param context Object
     */
    @Override
    public void release(Object context) {

        // A count of zero means every holder has already released. This call is logged and ignored
        // rather than driving the count negative.
        if (instanceCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        // Release template
        super.release(context);


        // Remove all observers
        onTagReceived.detachObservers(context);
        onTypeReceived.detachObservers(context);
        onRemoveReceived.detachObservers(context);
        onUpdateReceived.detachObservers(context);
        onQueryReceived.detachObservers(context);
        onRemoveReceived.detachObservers(context);
        onHistoryReceived.detachObservers(context);
        onRefundReceived.detachObservers(context);
        onTripValidated.detachObservers(context);

        // Release the shared objects once the last user is gone
        if (--instanceCount == 0) {

            super.release(this);

            requestManager.release(this);

            deviceIntegrity.release(this);

            tripValidator.release(this);

            instance = null;
        }
    }


    /**
     * DataState class used for saving the state of the data controller
     */
    private static final class DataState extends BinarySerialized {

        public long tripCount;


        public DataState(String tag) {
            super(tag);
        }


    }

    // Declaration of the operation type
    private enum Operation {UNKNOWN, TAG, TYPE, REMOVE_TAG, UPDATE_TAG, QUERY_TAG, GET_HISTORY, REFUND_TAG, TAG_ACK, UPDATE_ACK, TRIP_VALIDATE}

    // Declaration of the result types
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
        ISSUER_ERROR,
        TAG_ACK_NOT_FOUND,
        UNABLE_TO_DECRYPT_TAG,
    }
}
