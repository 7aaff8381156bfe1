package com.lannetro.rfconvertor.ble.controller;

import com.lannetro.rfconvertor.crypto.CredentialStore;
import com.lannetro.tools.helpers.ReleasableObject;

/**
 * Base of the SDK managers: holds the SDK's store for the manager's lifetime.
 */
public abstract class BaseManager extends ReleasableObject {

    protected final CredentialStore sdk = CredentialStore.getInstance();
    /**
     * appState is the same object as sdk, so the single sdk.release(this) below hands back the one
     * reference both fields share.
     */
    protected final CredentialStore appState = sdk;

    /**
     * The store is handed back once, when the manager releases itself.
     */
    @Override
    protected void release(Object owner) {
        super.release(owner);
        if (owner == this) {
            sdk.release(this);
        }
    }
}
