/*
 * Bundles a user's key material: a raw cdpk byte list, three SignedKeyBlock parts, per-command
 * signature bytes and a userId. It is built from values or from JSON and written back to JSON, and
 * toString returns that JSON text.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyBundle extends JsonModel {


    public final ArrayList<Byte> cdpk;


    public final SignedKeyBlock cdpkEnc;


    public final SignedKeyBlock did;


    /**
     * Keyed by CommandType; buildJson emits it as an array of key/value objects rather than as a
     * JSON object.
     */
    public final HashMap<CommandType, ArrayList<Byte>> signatures;


    public final SignedKeyBlock cdpkEncCMK;


    public final long userId;


    public KeyBundle(ArrayList<Byte> cdpk,
                     SignedKeyBlock cdpkEnc,
                     SignedKeyBlock did,
                     SignedKeyBlock cdpkEncCMK,
                     HashMap<CommandType, ArrayList<Byte>> signatures,
                     long userId)
    {
        super(null);
        this.cdpk = cdpk;
        this.cdpkEnc = cdpkEnc;
        this.did = did;
        this.signatures = signatures;
        this.cdpkEncCMK = cdpkEncCMK;
        this.userId = userId;
    }


    public KeyBundle(JSONObject json) throws Exception {
        super(json);

        // cdpk falls back to null and signatures to an empty map when absent; userId falls back to
        // 0.
        this.cdpk = getBytes(json, "cdpk", null);
        // The three key blocks are read with getJsonObject, unlike the optJsonObject used
        // elsewhere in this package.
        this.cdpkEnc = new SignedKeyBlock(getJsonObject(json, "cdpkEnc"));
        this.cdpkEncCMK = new SignedKeyBlock(getJsonObject(json, "cdpkEncCMK"));
        this.did = new SignedKeyBlock(getJsonObject(json, "did"));
        this.signatures = getBytesMap(json, "signatures", new HashMap<CommandType, ArrayList<Byte>>(), CommandType.class);
        this.userId = getLong(json, "userId", 0);
    }


    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putObject(json, "cdpk", CryptoUtils.toHex(cdpk));
        putModel(json, "cdpkEnc", cdpkEnc);
        putModel(json, "did", did);
        putModel(json, "cdpkEncCMK", cdpkEncCMK);

        JSONArray signatures = new JSONArray();
        // HashMap iteration order is unspecified, so the array order can differ between runs even
        // for equal maps.
        for (Map.Entry<CommandType, ArrayList<Byte>> entry: this.signatures.entrySet()) {
            JSONObject item = new JSONObject();
            putEnum(item, "key", entry.getKey());
            putObject(item, "value", CryptoUtils.toHex(entry.getValue()));
            signatures.put(item);
        }
        putObject(json, "signatures", signatures);

        putLong(json, "userId", userId);

        return json;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }
}
