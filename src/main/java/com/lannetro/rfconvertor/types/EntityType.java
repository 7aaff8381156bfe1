/*
 * Links each response category to the TypedResponse subclass that represents its body, by
 * implementing EntityClassProvider. Each constant passes a class to the constructor, which stores
 * it in a final field, and getEntityClass returns that stored class unchanged. A caller can
 * therefore pick the class for a category straight from the constant. UNKNOWN stores null, so a
 * caller must handle a null class for it.
 */
package com.lannetro.rfconvertor.types;

import com.lannetro.rfconvertor.response.ConvertersResponse;
import com.lannetro.rfconvertor.response.ConverterResponse;
import com.lannetro.rfconvertor.response.CommandResponse;
import com.lannetro.rfconvertor.response.ErrorsResponse;
import com.lannetro.rfconvertor.response.HistoryResponse;
import com.lannetro.rfconvertor.response.KeyResponse;
import com.lannetro.rfconvertor.response.LogResponse;
import com.lannetro.rfconvertor.response.ProvisioningResponse;
import com.lannetro.rfconvertor.response.ReportResponse;
import com.lannetro.rfconvertor.response.SettingsResponse;
import com.lannetro.rfconvertor.response.SignedDataResponse;
import com.lannetro.rfconvertor.response.SignedKeysResponse;
import com.lannetro.rfconvertor.response.StatusResponse;
import com.lannetro.rfconvertor.response.TagResponse;
import com.lannetro.rfconvertor.response.TagTypesResponse;
import com.lannetro.rfconvertor.response.TokenResponse;
import com.lannetro.rfconvertor.response.TypedResponse;

public enum EntityType implements EntityClassProvider<TypedResponse> {
    UNKNOWN(null),
    /**
     * SIMPLE maps to TypedResponse itself, the common supertype, rather than to a subclass.
     */
    SIMPLE(TypedResponse.class),
    /**
     * ERROR and INVALID_ENTITY use different classes, StatusResponse and ErrorsResponse, so their
     * bodies are handled as separate types.
     */
    ERROR(StatusResponse.class),
    INVALID_ENTITY(ErrorsResponse.class),

    LOGIN(TokenResponse.class),
    TAG(TagResponse.class),
    COMMAND(CommandResponse.class),

    TAG_TYPES(TagTypesResponse.class),
    REPORTS(ReportResponse.class),
    CONVERTER_DATA(ConverterResponse.class),
    CONVERTERS_DATA(ConvertersResponse.class),
    ENCRYPTED_DATA(SignedDataResponse.class),

    CLIENT_LOGIN(ProvisioningResponse.class),
    CHANGE_PASSWORD(SignedKeysResponse.class),
    HISTORY(HistoryResponse.class),
    HEART_BEAT(SettingsResponse.class),
    DATA_ACK(KeyResponse.class),
    VALIDATE(LogResponse.class);

    private final Class<? extends TypedResponse> entityClass;

    EntityType(Class<? extends TypedResponse> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public Class<? extends TypedResponse> getEntityClass() {
        return entityClass;
    }
}
