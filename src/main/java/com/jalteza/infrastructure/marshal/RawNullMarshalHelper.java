package com.jalteza.infrastructure.marshal;

import com.jalteza.util.Verify;

import java.io.IOException;

/**
 * Null is encoded as a null byte array, the same form the other raw helpers write for a null
 * value.
 */
class RawNullMarshalHelper implements MarshalHelper {
    private static final RawByteArrayMarshalHelper byteArrayMarshalHelper =
            new RawByteArrayMarshalHelper();

    public void marshal(DirectOutput directOutput, Object object) throws IOException {
        Verify.argument(object == null);

        // Serialize a null as a null byte array.
        byteArrayMarshalHelper.marshal(directOutput, null);
    }

    public Object unmarshal(DirectInput directInput) throws IOException {
        byte[] bytes = (byte[])byteArrayMarshalHelper.unmarshal(directInput);
        // Any non-null array, even an empty one, means the stream held something other than an
        // encoded null.
        if (bytes != null) {
            throw new MalformedDataException("Expected an encoded null");
        }

        return null;
    }

    public Object unmarshal(DirectInput directInput, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
