package com.lannetro.rfconvertor.types;

import com.lannetro.rfconvertor.model.JsonModel;

/**
 * Contract used by {@link EntityType} to specify the {@link Class} corresponding type for a
 * {@link JsonModel} entity.
 * @param <T> {@link JsonModel} Subclass
 */
public interface EntityClassProvider<T extends JsonModel> {

    /**
     * Get the entity class type.
     * @return the entity class, a subtype of T
     */
    Class<? extends T> getEntityClass();
}
