/*
 * Lists the commands the SDK knows about and binds each one to the request class that carries its
 * payload. Through getEntityClass, callers such as MessageFactory, which CommandResponse hands
 * CommandType.class to, can look up which class to build for a command. UNKNOWN maps to null, so a
 * lookup by that constant yields no class.
 */
package com.lannetro.rfconvertor.types;

import com.lannetro.rfconvertor.message.request.CdpkRequest;
import com.lannetro.rfconvertor.message.request.ConfigurableRequest;
import com.lannetro.rfconvertor.message.request.ConfigurationHashRequest;
import com.lannetro.rfconvertor.message.request.DataTransaction;
import com.lannetro.rfconvertor.message.request.DetailsRequest;
import com.lannetro.rfconvertor.message.request.DisconnectRequest;
import com.lannetro.rfconvertor.message.request.ReaderConfig;
import com.lannetro.rfconvertor.message.request.ReaderConfigV2;
import com.lannetro.rfconvertor.message.request.SignedResponse;
import com.lannetro.rfconvertor.message.request.SignedTagRequest;
import com.lannetro.rfconvertor.message.request.SignedTagTransaction;
import com.lannetro.rfconvertor.message.request.TagRequest;
import com.lannetro.rfconvertor.message.request.TransactionMessage;
import com.lannetro.rfconvertor.message.request.TransactionRequest;

public enum CommandType implements EntityClassProvider<DisconnectRequest> {
    UNKNOWN(null),
    /**
     * The String.compareTo here is lexicographic. The fourth characters '7' and '4' differ, so the
     * result is positive and ReaderConfigV2 is chosen.
     */
    SET_CONFIGURATION(("0.17.9".compareTo("0.14.0") >= 0) ? ReaderConfigV2.class : ReaderConfig.class),
    RF_TRANSACTION(TagRequest.class),
    PRE_LOAD(TagRequest.class),
    EXECUTE(TransactionMessage.class),
    DISCONNECT(DisconnectRequest.class),
    QUICK_EXECUTE(TransactionRequest.class),
    CONFIRM_CONFIGURATION(SignedResponse.class),
    RESTORE_CONFIGURATION(SignedResponse.class),
    SET_TECHNICIAN_STATE(ConfigurableRequest.class),
    GET_CONVERTER_STATUS(SignedResponse.class),
    VALIDATE_CONFIGURATION(ConfigurationHashRequest.class),
    FACTORY_RESET(SignedResponse.class),
    /**
     * Several constants share a class, for example PRE_CONNECT, RETRIEVE_RESPONSE and
     * VALIDATE_TRIP all map to CdpkRequest, so a class cannot be mapped back to a single command.
     */
    PRE_CONNECT(CdpkRequest.class),
    DATA_TRANSACTION(DataTransaction.class),
    SOFT_RESET(SignedResponse.class),
    RETRIEVE_RESPONSE(CdpkRequest.class),
    CHAINED_QUICK_EXECUTE(SignedTagRequest.class),
    CHAINED_EXECUTE(SignedTagTransaction.class),
    VALIDATE_TRIP(CdpkRequest.class),
    VALIDATE_HISTORY(DetailsRequest.class);


    /**
     * The bound means every class listed above must be a subtype of DisconnectRequest, and the
     * compiler enforces this.
     */
    private final Class<? extends DisconnectRequest> commandClass;
    CommandType(Class<? extends DisconnectRequest> commandClass)
    {
        this.commandClass = commandClass;
    }

    @Override
    public Class<? extends DisconnectRequest> getEntityClass() {
        return this.commandClass;
    }
}
