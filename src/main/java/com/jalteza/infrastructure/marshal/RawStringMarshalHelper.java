/*
 * Marshals a String as its UTF-8 bytes, written through the byte-array helper, and decodes those
 * bytes back with the same charset. A null string is carried as a null byte array, so null comes
 * back as null rather than as an empty string.
 */
package com.jalteza.infrastructure.marshal;

import java.io.IOException;

@SuppressWarnings("unchecked")
class RawStringMarshalHelper implements MarshalHelper {
    private static final String ENCODING_NAME = "UTF-8";

    private static final RawByteArrayMarshalHelper byteArrayMarshalHelper =
            new RawByteArrayMarshalHelper();

    public void marshal(DirectOutput directOutput, Object object) throws IOException {
        byte[] bytes = null;

        if (object != null) {
            String str = (String)object;

            // Characters outside ASCII take more than one byte; for example, "é" becomes 2 bytes,
            // so the array length can differ from str.length().
            bytes = str.getBytes(ENCODING_NAME);
        }

        byteArrayMarshalHelper.marshal(directOutput, bytes);
    }

    public Object unmarshal(DirectInput directInput) throws IOException {
        byte[] bytes = (byte[])byteArrayMarshalHelper.unmarshal(directInput);
        if (bytes == null) {
            return null;
        }

        // Uses the same charset as marshal so that the round trip returns an equal string.
        return new String(bytes, ENCODING_NAME);
    }

    public Object unmarshal(DirectInput directInput, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
