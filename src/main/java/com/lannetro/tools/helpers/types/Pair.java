package com.lannetro.tools.helpers.types;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.log.JsonHelper;

import java.io.Serializable;

/*
 * Simple Typed Pair class - for two Typed objects as an immutable Pair<T, S>
 */
public final class Pair<T, S> implements Serializable {
    /*
     * Version identifier taken from the application
     */
    private static final long versionId = AppContextHolder.getAppVersion();

    //region Field

    /*
     * First object
     */
    public final T first;

    /*
     * Second object
     */
    public final S second;

    //endregion Field

    //region Pair

    /*
     * Ctor
     */
    public Pair(final T first, final S second) {
        this.first = first;
        this.second = second;
    }

    /*
     * Returns true if this Pair object is equal to argument's object
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Pair<?, ?>)) {
            return false;
        }
        // Equal pairs always have equal hash codes, so a mismatch rules out equality before the
        // fields are compared.
        if (hashCode() == obj.hashCode()) {
            final Pair<?, ?> pair = (Pair<?, ?>) obj;
            final Object first = pair.first;
            final Object second = pair.second;
            // A null member equals only a null member.
            return ((this.first == null ? first == null : this.first.equals(first))
                    && (this.second == null ? second == null : this.second.equals(second)));
        }
        return false;
    }

    /*
     * Gets the hash code of pair of objects
     */
    @Override
    public int hashCode() {
        // Example: hashes 1 and 2 give 65536 + 2 = 65538. Larger hashes overflow and wrap
        // silently. A null member hashes as 0.
        return ((first == null ? 0 : first.hashCode()) << 16)
                + (second == null ? 0 : second.hashCode());
    }

    /*
     * Returns a string representation of this Pair object
     */
    @Override
    public String toString() {
        return JsonHelper.toJson(this);
    }

    //endregion Pair
}
