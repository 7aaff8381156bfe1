package com.lannetro.rfconvertor.records;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.model.ValidationResult;

/**
 * A validated trip record together with the signature the server sent with it.
 */
public final class RecordPair {
    /**
     * The constructor stores both values as given, without checks.
     */
    public final ValidationResult validation;
    public final SignedKeyBlock signature;

    public RecordPair(ValidationResult validation, SignedKeyBlock signature) {
        this.validation = validation;
        this.signature = signature;
    }
}
