/*
 * Groups SDK errors by the payload their reply carries, binding each category to a BaseResponse
 * subclass. ErrorCode points each code at one of these categories, so a code's payload class is
 * code.getCategory().getEntityClass().
 */
package com.lannetro.rfconvertor.types;

import com.lannetro.rfconvertor.message.response.AcknowledgedResponse;
import com.lannetro.rfconvertor.message.response.BaseResponse;
import com.lannetro.rfconvertor.message.response.ConfirmationOtpResponse;
import com.lannetro.rfconvertor.message.response.DataResponse;
import com.lannetro.rfconvertor.message.response.HistoryLogResponse;
import com.lannetro.rfconvertor.message.response.PathResponse;
import com.lannetro.rfconvertor.message.response.RemainRecordsResponse;
import com.lannetro.rfconvertor.message.response.StatusResponse;
import com.lannetro.rfconvertor.message.response.TagInfoResponse;

/**
 * SDK error category types
 */
public enum ErrorCategory implements EntityClassProvider<BaseResponse> {
    UNKNOWN(null),
    /**
     * SIMPLE maps to BaseResponse itself, meaning the reply has no extra payload beyond the base
     * fields.
     */
    SIMPLE(BaseResponse.class),
    TAG(TagInfoResponse.class),
    PATH(PathResponse.class),
    ACKNOWLEDGE(AcknowledgedResponse.class),
    /**
     * This StatusResponse comes from the message.response package, not the response package class
     * with the same name.
     */
    STATUS(StatusResponse.class),
    CONFIGURATION(ConfirmationOtpResponse.class),
    DATA_TRANSACTION(DataResponse.class),
    VALIDATE_HISTORY(RemainRecordsResponse.class),
    VALIDATE(HistoryLogResponse.class);


    private final Class<? extends BaseResponse> payloadClass;

    /**
     * Hidden constructor
     *
     * @param payloadClass the payload class of this category or null if there is no payload
     */
    ErrorCategory(Class<? extends BaseResponse> payloadClass)
    {
        this.payloadClass = payloadClass;
    }

    @Override
    public Class<? extends BaseResponse> getEntityClass() {
        return this.payloadClass;
    }
}
