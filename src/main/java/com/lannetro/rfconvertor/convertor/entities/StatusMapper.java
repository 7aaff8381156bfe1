/*
 * Translates the external TagStatus into the RFCTag.Status constant of the same name.
 */
package com.lannetro.rfconvertor.convertor.entities;

import com.lannetro.rfconvertor.types.TagStatus;

public class StatusMapper {
    public static RFCTag.Status toTagStatus(TagStatus tagStatus) {
        switch (tagStatus) {
            case UNREGISTERED:
                return RFCTag.Status.UNREGISTERED;
            case REGISTERED:
                return RFCTag.Status.REGISTERED;
            case PENDING:
                return RFCTag.Status.PENDING;
            case REFUNDED:
                return RFCTag.Status.REFUNDED;
            case DELETED:
                return RFCTag.Status.DELETED;
        }
        // Reached for any TagStatus constant without a case above. A null argument never gets
        // here, since switching on a null enum throws NullPointerException.
        return RFCTag.Status.UNKNOWN;
    }
}
