/*
 * Parses, from a byte iterator, a status response that may carry an acknowledgement. A tri-state
 * flag decides whether a signed transaction id and two 4-byte timeouts follow, and the JSON output
 * follows the same choice.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.Iterator;

import org.json.JSONObject;

public class AcknowledgedResponse extends StatusResponse {
    public final TriState containAcknowledge;
    public final SignedKeyBlock transactionId;
    public final long rfidTimeout;
    public final long preloadTimeout;

    public AcknowledgedResponse(Iterator<Byte> iterator)
            throws Exception {
        super(iterator);
        this.containAcknowledge = readEnum(iterator, TriState.class);
        // Only TRUE means the extra fields are present. Any other value consumes nothing more, so
        // a subclass reader such as TagInfoResponse continues right after the flag.
        if (this.containAcknowledge == TriState.TRUE) {
            this.transactionId = new SignedKeyBlock(iterator);
            this.rfidTimeout = ByteSerializer.readLong(iterator, 4);
            this.preloadTimeout = ByteSerializer.readLong(iterator, 4);
        } else {
            this.transactionId = null;
            // -1 marks timeouts that were not sent.
            this.rfidTimeout = -1L;
            this.preloadTimeout = -1L;
        }
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putEnum(jo, "containAcknowledge", this.containAcknowledge);
        // Repeats the constructor's test, so fields that were not read are left out of the JSON.
        if (this.containAcknowledge == TriState.TRUE) {
            putModel(jo, "transactionId", this.transactionId);
            putLong(jo, "rfidTimeout", this.rfidTimeout);
            putLong(jo, "preloadTimeout", this.preloadTimeout);
        }
        return jo;
    }
}
