package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.rfconvertor.types.ResultCode;

import org.json.JSONObject;

/**
 * Command event represents connection to a converter, execution of a command
 * and disconnection from that converter. Every event will have timestamp and
 * message field describing the event.
 */
public class CommandEvent extends IdentifiedMessage {

    public final CommandType commandType;
    public final ErrorCode commandResult;
    public final ResultCode bleResult;
    public final int bleState;

    /**
     * Values are stored as given. CommandExchange takes commandResult before commandType in its
     * own signature and swaps them back when calling this constructor.
     */
    public CommandEvent(
            MessageType type,
            String message,
            String traceId,
            long sequence,
            CommandType commandType,
            ErrorCode commandResult,
            ResultCode bleResult,
            int bleState) {
        super(type, message, traceId, sequence);
        this.commandType = commandType;
        this.commandResult = commandResult;
        this.bleResult = bleResult;
        this.bleState = bleState;
    }

    /**
     * Builds on IdentifiedMessage's JSON, so type, timestamp, message, traceId and id are always
     * present beside the command keys.
     */
    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putEnum(json, "commandType", commandType);
        putEnum(json, "commandResult", commandResult);
        putEnum(json, "bleResult", bleResult);
        // bleState goes out as a raw int with no enum mapping.
        putInt(json, "bleState", bleState);
        return json;
    }

}
