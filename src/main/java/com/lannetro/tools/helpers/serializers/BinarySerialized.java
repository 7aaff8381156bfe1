/*
 * Gives subclasses Java binary serialization: serialize writes the whole object graph to a byte
 * array, and deserialize reads such an array back as a BinarySerialized. Both log any exception
 * and return null instead of throwing.
 */
package com.lannetro.tools.helpers.serializers;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
 * Binary serializable object - any class that derives
 * from this can be binary serialized
 */
public class BinarySerialized extends Serialized {
    /*
     * Default serial version UID
     */
    private static final long serialVersionUID = AppContextHolder.getAppVersion();

    //region BinarySerialized

    /*
     * Ctor
     */
    protected BinarySerialized(final String cacheKey) {
        super(cacheKey);
    }

    /*
     * Serializes this object
     */
    @Override
    protected byte[] serialize() {
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final ObjectOutputStream os = new ObjectOutputStream(bs);
            os.writeObject(this);
            // Flushing pushes the object stream's buffered bytes into bs before toByteArray copies
            // them; closing a ByteArrayOutputStream does not affect its contents.
            os.flush();
            os.close();
            bs.close();
            return bs.toByteArray();
        } catch (final Exception ex) {
            Diagnostics.logException(ex);
        }
        return null;
    }

    /*
     * Deserializes binary array into an object
     */
    @Override
    protected Serialized deserialize(final byte[] buffer) {
        try {
            final ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
            final ObjectInputStream is = new ObjectInputStream(bs);
            final Object obj = is.readObject();
            bs.close();
            // Bytes of another class fail this cast, and bytes written under a different
            // serialVersionUID fail in readObject; both end in null.
            return (BinarySerialized) obj;
        } catch (final Exception ex) {
            Diagnostics.logException(ex);
        }
        return null;
    }

    //endregion BinarySerialized
}
