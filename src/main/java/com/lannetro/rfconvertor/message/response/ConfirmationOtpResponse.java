/*
 * Reads a status response followed by a confirmation OTP byte list, and reports the OTP as a hex
 * string in JSON.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ConfirmationOtpResponse extends StatusResponse {
    public final ArrayList<Byte> confirmationOtp;

    public ConfirmationOtpResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        // The OTP is read as a number list with width argument 1 and then turned into a byte list
        // by toByteList.
        this.confirmationOtp = toByteList(ByteSerializer.readLongList(iterator, 1));
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putObject(jo, "confirmationOtp", CryptoUtils.toHex(this.confirmationOtp));
        return jo;
    }
}
