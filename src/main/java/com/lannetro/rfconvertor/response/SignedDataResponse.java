/*
 * Reads a typed reply holding a "data" SignedKeyBlock and a "signature" byte list. It accepts the
 * reply only when the signature equals the SHA-256 digest of the block's data. Any mismatch throws
 * from the constructor, so no instance exists for a reply that fails the check.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SignedDataResponse extends TypedResponse {
    public final SignedKeyBlock data;
    public final ArrayList<Byte> signature;


    public SignedDataResponse(JSONObject json) throws Exception {
        super(json);
        this.data = new SignedKeyBlock(optJsonObject(json, "data"));
        this.signature = getBytes(json, "signature", null);
        if (this.signature == null)
            throw new Exception("unable to parse signature");

        // The digest is taken over data.data converted to a byte array, so the signature must be
        // exactly the 32 SHA-256 bytes.
        byte[] hashedData = CryptoUtils.sha256(CryptoUtils.toByteArray(this.data.data));
        byte[] expectedSignature = CryptoUtils.toByteArray(this.signature);

        // A length check comes before the loop so that indexing stays in range. For example, a
        // 31-byte signature is rejected here.
        if (hashedData.length != expectedSignature.length)
            throw new Exception("signature invalid");

        // validate response signature
        for (int i = 0; i < hashedData.length; i++) {
            if (hashedData[i] != expectedSignature[i])
                throw new Exception("signature invalid");
        }
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
