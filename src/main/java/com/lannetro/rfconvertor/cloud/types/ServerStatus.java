package com.lannetro.rfconvertor.cloud.types;

/**
 * HTTP status of a server reply. SEE_OTHER answers a registration whose account waits for
 * activation.
 */
public enum ServerStatus {
    /**
     * -1 lies outside the HTTP status range, so it never equals a real reply code.
     */
    UNKNOWN(-1),
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NO_CONTENT(204),
    SEE_OTHER(303),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    CONFLICT(409),
    UNPROCESSABLE_ENTITY(422),
    INTERNAL_SERVER_ERROR(500);

    private final int code;

    ServerStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
