/*
 * Backup request whose signature is the SHA-256 digest of the backup bytes; the JSON holds the
 * type, that digest as hex, and the data itself as Base64.
 */
package com.lannetro.rfconvertor.request;

import android.util.Base64;

import com.lannetro.rfconvertor.types.RequestType;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;

import org.json.JSONObject;

public class BackupRequest extends SignedRequest {

    public final ArrayList<Byte> backupData;

    public BackupRequest(ArrayList<Byte> data) {
        // The digest is taken here at construction, while the data is encoded later in buildJson.
        super( RequestType.BACKUP,
                CryptoUtils.toByteList(
                        CryptoUtils.sha256(
                                CryptoUtils.toByteArray(data))
                ) );
        this.backupData = data;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        String data = "";
        // NO_WRAP keeps the Base64 text on one line; if encoding throws, the exception is logged
        // and the data key is still written with its initial value.
        try {
            data = Base64.encodeToString(CryptoUtils.toByteArray(this.backupData), Base64.NO_WRAP);
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        putObject( json, "data", data );

        return json;
    }
}
