/*
 * Runs account requests (login, account move, registration, activation, password and contact
 * changes, logout and a settings heartbeat) as one shared instance over the shared ApiClient. Each
 * public request method builds a request, raises busy and passes it to sendWithCallback with a
 * name. When ApiClient fires onResponse, the observer compares sender.getResponse() against those
 * names and runs the matching handler. Each handler turns the transport status and parsed reply
 * into a Status, may write into the store, and ends in setResult, which stores the outcome for
 * getResult() and fires the event for that action. Only one request is in flight at a time, and
 * getInstance/release keep a reference count that tears the instance down at zero.
 */
package com.lannetro.rfconvertor.account.auth;

import android.util.Base64;

import com.lannetro.rfconvertor.ble.controller.ApiClient;
import com.lannetro.rfconvertor.cloud.types.ServerStatus;
import com.lannetro.rfconvertor.model.AppSettings;
import com.lannetro.rfconvertor.model.ExpiringValue;
import com.lannetro.rfconvertor.model.KeyBundle;
import com.lannetro.rfconvertor.request.ChangePasswordRequest;
import com.lannetro.rfconvertor.request.AccountRequest;
import com.lannetro.rfconvertor.request.BaseRequest;
import com.lannetro.rfconvertor.request.ContactRequest;
import com.lannetro.rfconvertor.request.HeartbeatRequest;
import com.lannetro.rfconvertor.request.LoginRequest;
import com.lannetro.rfconvertor.request.PinRequest;
import com.lannetro.rfconvertor.request.ResetPasswordRequest;
import com.lannetro.rfconvertor.request.UpdateClientRequest;
import com.lannetro.rfconvertor.response.ProvisioningResponse;
import com.lannetro.rfconvertor.response.SettingsResponse;
import com.lannetro.rfconvertor.response.SignedKeysResponse;
import com.lannetro.rfconvertor.response.StatusResponse;
import com.lannetro.rfconvertor.response.TypedResponse;
import com.lannetro.rfconvertor.types.AccountError;
import com.lannetro.rfconvertor.types.EntityType;
import com.lannetro.rfconvertor.types.RequestType;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.TimeKeeper;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that sends account requests through the shared ApiClient and reports each result later
 * through the Event fields, with the outcome kept in getResult().
 */
public final class AccountManager extends BaseController {
    // -----------------------------
    // Static Members
    // -----------------------------

    private static AccountManager instance;
    /**
     * Static, so the expiry of the last accepted token outlives an instance dropped by release. It
     * stays 0 until a provisioning reply passes the expiry check in handleLogin.
     */
    private static long tokenExpiry;
    /**
     * True from a successful send until the reply is handled; while set, every request method
     * returns BUSY without sending. A failed send clears it at once so the caller can retry. Being
     * per instance, a new instance after release starts idle.
     */
    private boolean busy;

    /**
     * Each name goes out with a request to sendWithCallback and comes back through
     * ApiClient.getResponse(). dispatch picks the handler by comparing against these, so every
     * name must stay distinct from the others.
     */
    private static final String LOGIN_EVENT_NAME = AccountManager.class.getSimpleName() + ".login";
    private static final String REGISTER_EVENT_NAME = AccountManager.class.getSimpleName() + ".register";
    private static final String LOGOUT_EVENT_NAME = AccountManager.class.getSimpleName() + ".logout";
    private static final String FORGOT_EVENT_NAME = AccountManager.class.getSimpleName() + ".forgot";
    private static final String RESET_EVENT_NAME = AccountManager.class.getSimpleName() + ".reset";
    private static final String CHANGE_EVENT_NAME = AccountManager.class.getSimpleName() + ".change";
    private static final String UPDATE_EVENT_NAME = AccountManager.class.getSimpleName() + ".update";
    private static final String ACTIVATED_EVENT_NAME = AccountManager.class.getSimpleName() + ".activated";
    private static final String KEEP_ALIVE_EVENT_NAME = AccountManager.class.getSimpleName() + ".keepAlive";
    private static final String MOVE_ACCOUNT_EVENT_NAME = AccountManager.class.getSimpleName() + "moveAccount";

    /**
     * Taken from ApiClient.getInstance() in the constructor and handed to client.release(this)
     * once refCount falls to zero.
     */
    private ApiClient client;
    /**
     * Set from the tag updates of the last login that completed the provisioning path. It is null
     * before that and is returned to callers as the same list object.
     */
    private ArrayList<Long> changedTags;
    /**
     * Counts getInstance calls not yet matched by release. Being static, it outlives the instance
     * it counts.
     */
    private static int refCount;

    // -----------------------------
    // Public Enum
    // -----------------------------

    public enum Action {
        /**
         * No handler produces UNKNOWN, and setResult fires no event for it.
         */
        UNKNOWN,

        LOGIN,
        REGISTER,
        LOGOUT,
        FORGOT,
        RESET,
        CHANGE,
        ACTIVATED,
        UPDATE,
        KEEP_ALIVE,
        MOVE_ACCOUNT,
    }

    /**
     * Serves both the immediate return of a request method (BUSY, MISSING_FIELD, NETWORK_FAILED or
     * SUCCESS) and the later result from getResult(). SUCCESS means "sent" in the first case and
     * "accepted by the server" in the second. UNKNOWN is the result before any reply and the
     * fallback of toStatus.
     */
    public enum Status {
        UNKNOWN,

        SUCCESS,
        FAILURE,
        NETWORK_FAILED,
        LOGIN_FAILED,
        COMMUNICATION_ERROR,
        BUSY,
        MISSING_FIELD,
        ALREADY_EXIST,
        ACCESS_DENIED,
        NOT_ACTIVATED,
        UNABLE_TO_PARSE,
        INVALID_REQUEST_INPUT,
        LOGGED_ON_OTHER_DEVICE,
        UNEXPECTED_RESPONSE,
        LOGIN_EXPIRED,
        TAG_NOT_BELONG_TO_USER,
        NOT_EXIST,
        ALREADY_ACTIVE,
        WRONG_CODE,
        USERNAME_ALREADY_EXIST,
        MOBILE_ALREADY_EXIST,
        EMAIL_ALREADY_EXIST,
        ISSUER_SERVER_ERROR,
        VERSION_NOT_SUPPORTED,
    }

    // -----------------------------
    // Private Members
    // -----------------------------

    private final Event.Observer<ApiClient> eventObserver = new Event.Observer<ApiClient>(this) {
        @Override
        public void action(ApiClient sender, Object... args) {
            dispatch(sender, args);
        }

        // ApiClient is shared, so onResponse may fire for requests sent by other code. A name that
        // matches none of the constants falls through all branches, so no handler runs and busy is
        // left as it was. The login and move-account names both go to handleLogin, which tells
        // them apart again from ev.
        public void dispatch(ApiClient sender, Object... args) {
            String ev = sender.getResponse();

            if (ev.equalsIgnoreCase(LOGIN_EVENT_NAME) || ev.equalsIgnoreCase(MOVE_ACCOUNT_EVENT_NAME)) {
                handleLogin(ev);
            } else if (ev.equalsIgnoreCase(REGISTER_EVENT_NAME)) {
                handleRegister();
            } else if (ev.equalsIgnoreCase(LOGOUT_EVENT_NAME)) {
                handleLogout();
            } else if (ev.equalsIgnoreCase(FORGOT_EVENT_NAME)) {
                handleForgot();
            } else if (ev.equalsIgnoreCase(RESET_EVENT_NAME)) {
                handleReset();
            } else if (ev.equalsIgnoreCase(CHANGE_EVENT_NAME)) {
                handleChange();
            } else if (ev.equalsIgnoreCase(ACTIVATED_EVENT_NAME)) {
                handleActivated();
            } else if (ev.equals(UPDATE_EVENT_NAME)) {
                handleUpdate();
            } else if (ev.equals(KEEP_ALIVE_EVENT_NAME)) {
                handleKeepAlive();
            }
        }
    }; // eventObserver
    /**
     * Replaced, not changed in place, by setResult on every handled reply. It holds UNKNOWN until
     * the first reply.
     */
    private TraceEvent<AccountManager.Status> status = new TraceEvent<>(this, AccountManager.Status.UNKNOWN);

    // -----------------------------
    // Public Members
    // -----------------------------

    public final Event<AccountManager> loginEvent = new Event<>(this);
    /**
     * Each event fires only from setResult, after the new result is stored, and with no arguments;
     * observers read the outcome through getResult(). loginEvent above works the same way.
     */
    public final Event<AccountManager> registerEvent = new Event<>(this);
    public final Event<AccountManager> logoutEvent = new Event<>(this);
    public final Event<AccountManager> forgotEvent = new Event<>(this);
    public final Event<AccountManager> resetEvent = new Event<>(this);
    public final Event<AccountManager> changeEvent = new Event<>(this);
    public final Event<AccountManager> activatedEvent = new Event<>(this);
    public final Event<AccountManager> updateEvent = new Event<>(this);
    public final Event<AccountManager> keepAliveEvent = new Event<>(this);
    public final Event<AccountManager> moveAccountEvent = new Event<>(this);

    // -----------------------------
    // Constructors
    // -----------------------------

    private AccountManager() {
        // The observer is attached once per instance. When the last reference is released, release
        // hands this instance to client.release.
        client = ApiClient.getInstance();
        client.onResponse.attachObserver(eventObserver);
    }

    // -----------------------------
    // Public Methods
    // -----------------------------

    public static AccountManager getInstance() {
        // Every call, the first included, adds one to refCount. Each caller therefore has to pair
        // it with exactly one release(sender) for the instance to be torn down.
        if (instance == null) {
            instance = new AccountManager();
        }
        refCount++;
        return instance;
    }

    /**
     * A SUCCESS here only means the request was handed to ApiClient. The server's answer arrives
     * later through loginEvent or moveAccountEvent and getResult(). Empty strings pass the null
     * check.
     */
    public TraceEvent<Status> login(String username, String password, boolean moveAccount) {
        // Tested before the null check, so a busy manager reports BUSY even when the credentials
        // are missing.
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        if (username == null || password == null) {
            return new TraceEvent<>(this, Status.MISSING_FIELD);
        }
        LoginRequest request = new LoginRequest(RequestType.LOGIN, username, password, store.getDeviceId(), moveAccount);
        // Raised before the send, and lowered again only by a failed send or by the reply handler
        // via setResult.
        busy = true;

        // moveAccount only changes the callback name. handleLogin maps MOVE_ACCOUNT_EVENT_NAME to
        // Action.MOVE_ACCOUNT, so that reply fires moveAccountEvent instead of loginEvent.
        String event = moveAccount ? MOVE_ACCOUNT_EVENT_NAME : LOGIN_EVENT_NAME;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, event, false, false);
        // Any non-SUCCESS ApiStatus from the send itself is reported as NETWORK_FAILED. busy is
        // cleared so another request can be sent.
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * Follows the same busy/send pattern as login but with no field checks. handleKeepAlive
     * handles the reply and may replace the stored settings.
     */
    public TraceEvent<Status> keepAlive() {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        // The heartbeat carries the version of the settings held by the store.
        HeartbeatRequest request = new HeartbeatRequest(store.getSettings().version);
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, KEEP_ALIVE_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * Sends a bare LOGOUT request. Neither this method nor handleLogout clears anything from the
     * store; the reply only sets the reported Status.
     */
    public TraceEvent<Status> logout() {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        BaseRequest request = new BaseRequest(RequestType.LOGOUT);
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, LOGOUT_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * No argument is checked; each goes into the request as given, together with the device id
     * from the store. The reply goes to handleReset.
     */
    public TraceEvent<Status> resetPassword(String email, String mobile, String pin, String password) {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        ResetPasswordRequest request = new ResetPasswordRequest(email, mobile, store.getDeviceId(), pin, password);
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, RESET_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * The reply goes to handleChange. When it carries signed keys, they replace the key fields of
     * the stored user data.
     */
    public TraceEvent<Status> changePassword(String oldPassword, String newPassword) {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        ChangePasswordRequest request = new ChangePasswordRequest(oldPassword, newPassword);
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, CHANGE_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * Neither contact field is checked; both go into the request as given, with the device id from
     * the store.
     */
    public TraceEvent<Status> forgotPassword(String email, String mobile) {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        ContactRequest request = new ContactRequest(RequestType.FORGOT_PASSWORD, email, mobile, store.getDeviceId());
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, FORGOT_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * The reply goes to handleUpdate, which stores nothing and only reports the outcome.
     */
    public TraceEvent<Status> updateClient(String email, String mobile) {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        UpdateClientRequest request = new UpdateClientRequest(email, mobile);
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, UPDATE_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * Only username and password are required. email and mobile are passed through as given,
     * including null.
     */
    public TraceEvent<Status> register(String username, String password, String email, String mobile) {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        if (username == null || password == null) {
            return new TraceEvent<>(this, Status.MISSING_FIELD);
        }

        AccountRequest request = new AccountRequest(RequestType.REGISTER, username, password, store.getDeviceId(), false, email, mobile);

        busy = true;
        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, REGISTER_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }

    /**
     * Sends the PIN with both contact fields and the device id. handleActivated maps the reply;
     * for example, a server UNAUTHORIZED becomes WRONG_CODE.
     */
    public TraceEvent<Status> activate(String email, String mobile, String pin) {
        if (busy) {
            return new TraceEvent<>(this, Status.BUSY);
        }

        PinRequest request = new PinRequest(RequestType.ACTIVATE, email, mobile, store.getDeviceId(), pin);
        busy = true;

        TraceEvent<ApiClient.ApiStatus> status = client.sendWithCallback(request, ACTIVATED_EVENT_NAME, false, false);
        if (status.type != ApiClient.ApiStatus.SUCCESS) {
            busy = false;
            return new TraceEvent<>(this, Status.NETWORK_FAILED);
        }

        return new TraceEvent<>(this, Status.SUCCESS);
    }


    /**
     * Returns the result of the last handled reply, not of the last request call. It keeps the old
     * value while a request is pending, so it is meant to be read from an event observer.
     */
    public TraceEvent<Status> getResult() {
        return status;
    }

    /**
     * Returns the static tokenExpiry, in the same units as the provisioning reply's expireAt. It
     * is 0 before any accepted login.
     */
    public long getExpireTime() {
        return tokenExpiry;
    }

    /**
     * Null until a login completes the provisioning path. A later login that fails keeps the
     * previous list.
     */
    public ArrayList<Long> getChangedTags() {
        return changedTags;
    }

    // -----------------------------
    // Private Methods
    // -----------------------------

    private void setResult(Status result, Action action, TraceEvent<ApiClient.ApiStatus> clientStatus) {
        // The result is stored and busy is cleared before the event fires. An observer therefore
        // sees the new getResult() and can start the next request from inside its callback without
        // getting BUSY. clientStatus is kept inside the result so the transport details stay
        // available.
        status = new TraceEvent<>(this, result, clientStatus);
        busy = false;
        // The action selects exactly one event to fire; UNKNOWN fires none.
        switch (action) {
            case LOGIN:
                loginEvent.invokeAll();
                break;
            case REGISTER:
                registerEvent.invokeAll();
                break;
            case LOGOUT:
                logoutEvent.invokeAll();
                break;
            case FORGOT:
                forgotEvent.invokeAll();
                break;
            case RESET:
                resetEvent.invokeAll();
                break;
            case CHANGE:
                changeEvent.invokeAll();
                break;
            case ACTIVATED:
                activatedEvent.invokeAll();
                break;
            case UPDATE:
                updateEvent.invokeAll();
                break;
            case KEEP_ALIVE:
                keepAliveEvent.invokeAll();
                break;
            case MOVE_ACCOUNT:
                moveAccountEvent.invokeAll();
                break;
            case UNKNOWN:
                break;
        }
    }


    private void handleActivated() {
        // busy is cleared here and again in setResult, so it is down even if parsing throws before
        // setResult runs.
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();

        // Shared opening steps: a transport failure becomes COMMUNICATION_ERROR, and a reply that
        // cannot be parsed becomes UNABLE_TO_PARSE. Only after these does the reply type decide.
        if (clientStatus.type != ApiClient.ApiStatus.SUCCESS) {
            setResult(Status.COMMUNICATION_ERROR, Action.ACTIVATED, clientStatus);
            return;
        }

        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);

        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.ACTIVATED, clientStatus);
            return;
        }

        // SIMPLE means the server accepted the PIN. Error replies are mapped by ServerStatus.
        if (typedResponse.type == EntityType.SIMPLE) {
            setResult(Status.SUCCESS, Action.ACTIVATED, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            // The server status reported by the client, not the body of the StatusResponse, picks
            // the mapping. For example, CONFLICT gives ALREADY_ACTIVE. This local named status
            // hides the status field only inside this branch; setResult still writes the field.
            ServerStatus status = client.getServerStatus();
            switch (status) {
                case UNAUTHORIZED:
                    setResult(Status.WRONG_CODE, Action.ACTIVATED, clientStatus);
                    break;

                case NOT_FOUND:
                    setResult(Status.NOT_EXIST, Action.ACTIVATED, clientStatus);
                    break;

                case CONFLICT:
                    setResult(Status.ALREADY_ACTIVE, Action.ACTIVATED, clientStatus);
                    break;

                case UNPROCESSABLE_ENTITY:
                    setResult(Status.INVALID_REQUEST_INPUT, Action.ACTIVATED, clientStatus);
                    break;

                default:
                    setResult(Status.UNEXPECTED_RESPONSE, Action.ACTIVATED, clientStatus);
                    break;
            }
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.ACTIVATED, clientStatus);
        }
    }

    /**
     * Same shape as handleActivated, except that a server UNAUTHORIZED maps to NOT_ACTIVATED here
     * rather than WRONG_CODE.
     */
    private void handleUpdate() {
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();

        if (clientStatus.type != ApiClient.ApiStatus.SUCCESS) {
            setResult(Status.COMMUNICATION_ERROR, Action.UPDATE, clientStatus);
            return;
        }

        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);

        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.UPDATE, clientStatus);
            return;
        }

        if (typedResponse.type == EntityType.SIMPLE) {
            setResult(Status.SUCCESS, Action.UPDATE, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            ServerStatus status = client.getServerStatus();
            switch (status) {
                case UNAUTHORIZED:
                    setResult(Status.NOT_ACTIVATED, Action.UPDATE, clientStatus);
                    break;

                case UNPROCESSABLE_ENTITY:
                    setResult(Status.INVALID_REQUEST_INPUT, Action.UPDATE, clientStatus);
                    break;

                default:
                    setResult(Status.UNEXPECTED_RESPONSE, Action.UPDATE, clientStatus);
                    break;
            }
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.UPDATE, clientStatus);
        }
    }

    private void handleKeepAlive() {
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();

        if (clientStatus.type != ApiClient.ApiStatus.SUCCESS) {
            setResult(Status.COMMUNICATION_ERROR, Action.KEEP_ALIVE, clientStatus);
            return;
        }

        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);
        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.KEEP_ALIVE, clientStatus);
            return;
        }

        // The SettingsResponse check comes before the ERROR check. A settings reply without
        // settings still counts as SUCCESS, and the stored settings stay as they were.
        if (typedResponse instanceof SettingsResponse) {
            SettingsResponse response = (SettingsResponse) typedResponse;
            AppSettings settings = response.sdkSettings;
            if (settings != null)
                store.setSettings(settings);
            setResult(Status.SUCCESS, Action.KEEP_ALIVE, clientStatus);
        } else if (typedResponse.type == EntityType.ERROR) {
            ServerStatus status = client.getServerStatus();
            switch (status) {
                case UNAUTHORIZED:
                    setResult(Status.LOGIN_EXPIRED, Action.KEEP_ALIVE, clientStatus);
                    break;

                default:
                    setResult(Status.UNEXPECTED_RESPONSE, Action.KEEP_ALIVE, clientStatus);
                    break;
            }
        } else {
            // Any other reply, for example a SIMPLE one that is not a SettingsResponse, ends as
            // ACCESS_DENIED.
            setResult(Status.ACCESS_DENIED, Action.KEEP_ALIVE, clientStatus);
        }
    }

    private void handleLogin(String ev) {
        busy = false;

        // dispatch only sends the two login names here, so ev is one of them. The initial LOGIN is
        // overwritten in both branches.
        Action revisedEvent = Action.LOGIN;
        if (ev.equalsIgnoreCase(LOGIN_EVENT_NAME)) {
            revisedEvent = Action.LOGIN;
        } else {
            revisedEvent = Action.MOVE_ACCOUNT;
        }

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();

        if (clientStatus.type != ApiClient.ApiStatus.SUCCESS) {
            setResult(Status.COMMUNICATION_ERROR, revisedEvent, clientStatus);
            return;
        }

        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);
        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, revisedEvent, clientStatus);
            return;
        }

        if (typedResponse instanceof ProvisioningResponse) {
            ProvisioningResponse response = (ProvisioningResponse) typedResponse;

            // An expired token is refused before anything is stored, so the store keeps its
            // previous login state. Example: expireAt 1000 with current time 1001 gives
            // ACCESS_DENIED, while a current time of exactly 1000 still accepts the token.
            if (TimeKeeper.currentTime() > response.expireAt) {
                setResult(Status.ACCESS_DENIED, revisedEvent, clientStatus);
                return;
            }

            // Settings, the logged-in flag and the access token are stored before the token's
            // shape is checked. A later UNEXPECTED_RESPONSE therefore leaves these three in place,
            // while the user data and changed tags stay as they were.
            AppSettings settings = response.sdkSettings;
            store.setSettings(settings);
            store.setLoggedIn(true);

            // tokenExpiry is updated together with the stored token, before the shape check below,
            // so it keeps the new value even if that check fails.
            tokenExpiry = response.expireAt;

            ExpiringValue accessToken = new ExpiringValue(response.token, response.expireAt);

            store.setToken(accessToken);

            // The token must have exactly three dot-separated parts. "a.b.c" gives 3 and
            // continues, while "a.b.c.d" gives 4 and UNEXPECTED_RESPONSE. split drops trailing
            // empty strings, so "a.b." counts as 2 and "a..c" as 3.
            String[] tokenChunks = accessToken.value.split("\\.");
            if (tokenChunks.length != 3) {
                setResult(Status.UNEXPECTED_RESPONSE, revisedEvent, clientStatus);
                return;
            }

            // The middle chunk is Base64 text, in the standard or the URL-safe alphabet. Its decoded
            // bytes are read as a string in the platform default charset and must form a JSON object.
            String tokenPayload = new String(Base64.decode(tokenChunks[1].replace('-', '+').replace('_', '/'), Base64.DEFAULT));

            try {
                JSONObject payload = new JSONObject(tokenPayload);
                // getLong throws JSONException when "userId" is missing or not a number. That
                // lands in the catch below, so no user data is saved and changedTags keeps its old
                // value.
                long userId = payload.getLong("userId");

                // The key fields come from the reply and userId from the token payload.
                // store.save() runs only on this path, after the user data is set.
                KeyBundle bundle = new KeyBundle(response.cdpkBytes, response.cdpkEncrypted, response.did, response.cdpkEncryptedCmk, response.signatures, userId);
                store.setUserData(bundle);
                store.save();

                // changedTags is set to the reply's own list, and it changes only on this
                // successful path.
                changedTags = response.tagUpdates;

                setResult(Status.SUCCESS, revisedEvent, clientStatus);
            } catch (JSONException e) {
                setResult(Status.UNEXPECTED_RESPONSE, revisedEvent, clientStatus);
            }

        } else {
            boolean processServerStatus;


            if (typedResponse instanceof StatusResponse) {
                StatusResponse statusResponse = (StatusResponse) typedResponse;
                // The split follows declaration order in AccountError. A code declared after
                // GENERAL_ERROR gets its Status through toStatus. GENERAL_ERROR and any code
                // before it fall through to the server status switch. A later code that toStatus
                // does not know yields UNKNOWN.
                if (statusResponse.code.ordinal() > AccountError.GENERAL_ERROR.ordinal()) {
                    Status status = toStatus(statusResponse.code);
                    setResult(status, revisedEvent, clientStatus);
                    processServerStatus = false;
                } else {
                    processServerStatus = true;
                }
            } else {
                // Any reply that is neither a ProvisioningResponse nor a StatusResponse, SIMPLE
                // included, fails the login.
                setResult(Status.UNEXPECTED_RESPONSE, revisedEvent, clientStatus);
                processServerStatus = false;
            }

            if (processServerStatus) {
                // For login, CONFLICT means LOGGED_ON_OTHER_DEVICE and FORBIDDEN means
                // NOT_ACTIVATED. handleRegister and handleActivated map CONFLICT differently.
                switch (client.getServerStatus()) {
                    case UNAUTHORIZED:
                        setResult(Status.ACCESS_DENIED, revisedEvent, clientStatus);
                        break;

                    case CONFLICT:
                        setResult(Status.LOGGED_ON_OTHER_DEVICE, revisedEvent, clientStatus);
                        break;

                    case UNPROCESSABLE_ENTITY:
                        setResult(Status.INVALID_REQUEST_INPUT, revisedEvent, clientStatus);
                        break;

                    case FORBIDDEN:
                        setResult(Status.NOT_ACTIVATED, revisedEvent, clientStatus);
                        break;

                    default:
                        setResult(Status.UNEXPECTED_RESPONSE, revisedEvent, clientStatus);
                        break;
                }
            }
        }
    }

    private void handleRegister() {
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();
        if (clientStatus.type != ApiClient.ApiStatus.SUCCESS) {
            setResult(Status.COMMUNICATION_ERROR, Action.REGISTER, clientStatus);
            return;
        }

        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);
        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.REGISTER, clientStatus);
            return;
        }

        // Registration stores nothing; the reply only decides the reported Status.
        if (typedResponse.type == EntityType.SIMPLE) {
            setResult(Status.SUCCESS, Action.REGISTER, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            boolean processServerStatus;
            StatusResponse statusResponse = (StatusResponse) typedResponse;
            // Same split as in handleLogin: codes after GENERAL_ERROR get a specific Status, the
            // rest go to the server status switch.
            if (statusResponse.code.ordinal() > AccountError.GENERAL_ERROR.ordinal()) {
                Status status = toStatus(statusResponse.code);
                setResult(status, Action.REGISTER, clientStatus);
                processServerStatus = false;
            } else {
                processServerStatus = true;
            }

            if (processServerStatus) {
                switch (client.getServerStatus()) {
                    // For registration, a server SEE_OTHER is read as NOT_ACTIVATED and CONFLICT
                    // as ALREADY_EXIST.
                    case SEE_OTHER:
                        setResult(Status.NOT_ACTIVATED, Action.REGISTER, clientStatus);
                        break;

                    case CONFLICT:
                        setResult(Status.ALREADY_EXIST, Action.REGISTER, clientStatus);
                        break;

                    case UNPROCESSABLE_ENTITY:
                        setResult(Status.INVALID_REQUEST_INPUT, Action.REGISTER, clientStatus);
                        break;

                    default:
                        setResult(Status.UNEXPECTED_RESPONSE, Action.REGISTER, clientStatus);
                        break;
                }
            }
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.REGISTER, clientStatus);
        }
    }

    private void handleLogout() {
        busy = false;

        // Unlike handleActivated, handleUpdate, handleKeepAlive, handleLogin and handleRegister,
        // this handler does not test the transport status first, and neither do handleForgot,
        // handleChange and handleReset. The outcome rests on the parsed reply alone, and
        // clientStatus is only carried inside the result.
        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();
        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);

        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.LOGOUT, clientStatus);
            return;
        }

        if (typedResponse.type == EntityType.SIMPLE) {
            setResult(Status.SUCCESS, Action.LOGOUT, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            ServerStatus status = client.getServerStatus();
            switch (status) {
                case UNAUTHORIZED:
                    setResult(Status.ACCESS_DENIED, Action.LOGOUT, clientStatus);
                    break;

                case UNPROCESSABLE_ENTITY:
                    setResult(Status.INVALID_REQUEST_INPUT, Action.LOGOUT, clientStatus);
                    break;

                default:
                    setResult(Status.UNEXPECTED_RESPONSE, Action.LOGOUT, clientStatus);
                    break;
            }
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.LOGOUT, clientStatus);
        }
    }

    private void handleForgot() {
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();
        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);
        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.FORGOT, clientStatus);
            return;
        }

        // Uses the same mapping as handleReset, so both flows report an unknown account as
        // NOT_EXIST and a server UNAUTHORIZED as ACCESS_DENIED.
        if (typedResponse.type == EntityType.SIMPLE) {
            setResult(Status.SUCCESS, Action.FORGOT, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            switch (client.getServerStatus()) {

                case UNAUTHORIZED:
                    setResult(Status.ACCESS_DENIED, Action.FORGOT, clientStatus);
                    break;

                case NOT_FOUND:
                    setResult(Status.NOT_EXIST, Action.FORGOT, clientStatus);
                    break;

                case UNPROCESSABLE_ENTITY:
                    setResult(Status.INVALID_REQUEST_INPUT, Action.FORGOT, clientStatus);
                    break;

                default:
                    setResult(Status.UNEXPECTED_RESPONSE, Action.FORGOT, clientStatus);
                    break;
            }
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.FORGOT, clientStatus);
        }
    }

    private void handleChange() {
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();
        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);
        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.CHANGE, clientStatus);
            return;
        }

        // Only a SignedKeysResponse counts as success. A StatusResponse or any other reply gives
        // UNEXPECTED_RESPONSE, with no server-status mapping.
        if (typedResponse instanceof SignedKeysResponse) {
            SignedKeysResponse response = (SignedKeysResponse) typedResponse;
            // The new bundle keeps did and userId from the stored user data and takes the key
            // fields from the reply. Without stored user data nothing is replaced, yet the result
            // is still SUCCESS. Unlike handleLogin, this path does not call store.save().
            KeyBundle userData = store.getUserData();
            if(userData != null) {
                KeyBundle bundle = new KeyBundle(response.cdpkBytes, response.cdpkEncrypted, userData.did,
                        response.cdpkEncryptedCmk, response.signatures, userData.userId);
                store.setUserData(bundle);
            }else{
                Diagnostics.logDebug("Error User Data is null");
            }

            setResult(Status.SUCCESS, Action.CHANGE, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            setResult(Status.UNEXPECTED_RESPONSE, Action.CHANGE, clientStatus);
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.CHANGE, clientStatus);
        }
    }

    private void handleReset() {
        busy = false;

        TraceEvent<ApiClient.ApiStatus> clientStatus = client.getStatus();
        TypedResponse typedResponse = client.getParsedResponse(TypedResponse.class);
        if (typedResponse == null) {
            setResult(Status.UNABLE_TO_PARSE, Action.RESET, clientStatus);
            return;
        }

        // A SIMPLE reply means the PIN and new password were accepted; nothing is written to the
        // store.
        if (typedResponse.type == EntityType.SIMPLE) {
            setResult(Status.SUCCESS, Action.RESET, clientStatus);
        } else if (typedResponse instanceof StatusResponse) {
            switch (client.getServerStatus()) {
                case UNAUTHORIZED:
                    setResult(Status.ACCESS_DENIED, Action.RESET, clientStatus);
                    break;

                case NOT_FOUND:
                    setResult(Status.NOT_EXIST, Action.RESET, clientStatus);
                    break;

                case UNPROCESSABLE_ENTITY:
                    setResult(Status.INVALID_REQUEST_INPUT, Action.RESET, clientStatus);
                    break;

                default:
                    setResult(Status.UNEXPECTED_RESPONSE, Action.RESET, clientStatus);
                    break;
            }
        } else {
            setResult(Status.UNEXPECTED_RESPONSE, Action.RESET, clientStatus);
        }
    }

    private Status toStatus(AccountError code) {

        // Reached only for codes declared after GENERAL_ERROR. Each of the five account error
        // codes that share a name with a Status maps one to one, and every other code stays
        // UNKNOWN.
        Status status = Status.UNKNOWN;
        switch (code) {
            case USERNAME_ALREADY_EXIST:
                status = Status.USERNAME_ALREADY_EXIST;
                break;
            case MOBILE_ALREADY_EXIST:
                status = Status.MOBILE_ALREADY_EXIST;
                break;
            case EMAIL_ALREADY_EXIST:
                status = Status.EMAIL_ALREADY_EXIST;
                break;
            case ISSUER_SERVER_ERROR:
                status = Status.ISSUER_SERVER_ERROR;
                break;
            case VERSION_NOT_SUPPORTED:
                status = Status.VERSION_NOT_SUPPORTED;
                break;
            default:
                break;
        }
        return status;
    }

    @Override
    public void release(Object sender) {
        // Covers more release calls than getInstance calls; the extra call is only logged and
        // changes no state.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {

            // Removes only this sender's observers from every event. Other holders keep receiving
            // results until they release too.
            super.release(sender);
            loginEvent.detachObservers(sender);
            registerEvent.detachObservers(sender);
            logoutEvent.detachObservers(sender);
            forgotEvent.detachObservers(sender);
            resetEvent.detachObservers(sender);
            changeEvent.detachObservers(sender);
            activatedEvent.detachObservers(sender);
            updateEvent.detachObservers(sender);
            keepAliveEvent.detachObservers(sender);
            moveAccountEvent.detachObservers(sender);

            // Example: two getInstance calls leave refCount at 2. The first release only detaches
            // that caller. The second reaches 0, calls the base release and client.release with
            // this instance, and clears instance, so the next getInstance builds a new manager
            // with a fresh observer.
            refCount--;
            if (refCount == 0) {
                super.release(this);
                client.release(this);
                instance = null;
            }
        }
    }

}
