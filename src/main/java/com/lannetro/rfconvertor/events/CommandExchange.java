/*
 * Extends the command event with the raw bytes sent and received, the parsed request and response
 * models, and connection timings. buildJson adds these after the parent fields and writes the raw
 * bytes as hex text.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.message.request.DisconnectRequest;
import com.lannetro.rfconvertor.message.response.BaseResponse;
import com.lannetro.rfconvertor.model.ConnectionTimings;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.rfconvertor.types.ResultCode;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Command event represents connection to a converter, execution of a command
 * and disconnection from that converter. Every event will have timestamp and
 * message field describing the event.
 */
public class CommandExchange extends CommandEvent {

    /**
     * Bytes of the command as sent, turned into hex text by listToHex when serialized.
     */
    public final ArrayList<Byte> rawCommand;
    public final ArrayList<Byte> rawResponse;
    public final DisconnectRequest command;
    public final BaseResponse response;
    public final ConnectionTimings analytics;


    /**
     * Takes commandResult before commandType, the reverse of the parent constructor, and swaps
     * them back when passing them up.
     */
    public CommandExchange(
            MessageType type,
            String message,
            String traceId,
            long sequence,
            ErrorCode commandResult,
            CommandType commandType,
            ResultCode bleResult,
            int bleState,
            ArrayList<Byte> rawCommand,
            ArrayList<Byte> rawResponse,
            DisconnectRequest command,
            BaseResponse response,
            ConnectionTimings analytics) {
        super(type, message, traceId, sequence, commandType, commandResult, bleResult, bleState);
        this.rawCommand = rawCommand;
        this.rawResponse = rawResponse;
        this.command = command;
        this.response = response;
        this.analytics = analytics;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putObject(json, "rawCommand", CryptoUtils.listToHex(rawCommand));
        // The raw and parsed responses are written only when present, so a JSON with no response
        // keys means no response was stored, while rawCommand, command and analytics are always
        // written.
        if (rawResponse != null) {
            putObject(json, "rawResponse", CryptoUtils.listToHex(rawResponse));
        }

        putModel(json, "command", command);

        if (response != null) {
            putModel(json, "response", response);
        }

        putModel(json, "analytics", analytics);

        return json;
    }
}
