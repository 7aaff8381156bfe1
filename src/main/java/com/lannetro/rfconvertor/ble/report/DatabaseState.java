package com.lannetro.rfconvertor.ble.report;

/**
 * State of the store's per-user database.
 */
public final class DatabaseState {

    /**
     * DatabaseState has no fields or methods; it only scopes this enum.
     */
    public enum DatabaseStatus {
        DATABASE_FOUND,
        DATABASE_NOT_FOUND,
        DATABASE_CREATED,
    }
}
