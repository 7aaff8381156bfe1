package com.lannetro.rfconvertor.crypto;

import com.lannetro.rfconvertor.model.KeyBundle;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.model.ValidationResult;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * Reference-counted singleton that opens the trip records the server signs for the logged-in
 * user. The record is encrypted under MD5 of the user's cdpk, with the block's iv, and signed the
 * way DataController's tag responses are.
 */
public final class RecordCipher extends ReleasableObject {
    private static RecordCipher instance;
    private static int refCount;

    /**
     * Taken at construction and released only when the last owner releases this cipher.
     */
    private final CredentialStore store = CredentialStore.getInstance();

    private RecordCipher() {
    }

    public static RecordCipher getInstance() {
        if (instance == null) instance = new RecordCipher();
        refCount++;
        return instance;
    }

    /**
     * @return the record, or null when it cannot be opened, is not signed right or belongs to
     * another user
     */
    public ValidationResult decryptRecord(SignedKeyBlock log, long userId) {
        try {
            // After lockStore the user is null. The resulting NullPointerException is caught, and
            // null is returned.
            final KeyBundle user = store.getUserData();
            final byte[] cipherText = CryptoUtils.toByteArray(log.data);
            final byte[] iv = CryptoUtils.toByteArray(log.iv);
            final byte[] plain = CryptoUtils.decrypt(CryptoUtils.md5(user.cdpk), cipherText, iv);
            // The record is parsed only after the HMAC over the plain text, cipher text and iv
            // matches.
            if (CryptoUtils.verifyHmac(CryptoUtils.toByteArray(log.signature), plain, cipherText, iv)) {
                final ValidationResult record = new ValidationResult(CryptoUtils.toByteList(plain).iterator());
                // A correctly signed record for another user id is refused.
                if (record.userId == userId) return record;
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return null;
    }

    @Override
    public void release(Object owner) {
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }
        super.release(owner);
        if (--refCount == 0) {
            super.release(this);
            store.release(this);
            instance = null;
        }
    }
}
