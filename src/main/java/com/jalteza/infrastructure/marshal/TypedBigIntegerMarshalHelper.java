package com.jalteza.infrastructure.marshal;

import java.io.IOException;

/**
 * Writes type code 8 before the raw BigInteger. Unlike TypedMarshalHelper subclasses it has no
 * null check, so null reaches the raw helper.
 */
public class TypedBigIntegerMarshalHelper implements MarshalHelper {
    protected static final MarshalHelper rawMarshalHelper = new RawBigIntegerMarshalHelper();

    public void marshal(DirectOutput output, Object obj) throws IOException {
        output.writeType(8);
        rawMarshalHelper.marshal(output, obj);
    }

    public Object unmarshal(DirectInput input) throws IOException {
        input.readType(8);
        return rawMarshalHelper.unmarshal(input);
    }

    public Object unmarshal(DirectInput input, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
