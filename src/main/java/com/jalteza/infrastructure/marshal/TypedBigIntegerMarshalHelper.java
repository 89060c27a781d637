/*
 * Writes a BIG_INTEGER type tag ahead of the raw big-integer encoding, and on reading expects that
 * tag before handing the rest to the raw helper.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;

public class TypedBigIntegerMarshalHelper implements MarshalHelper {
    /**
     * Shared by all instances of this helper and its subclasses.
     */
    protected static final MarshalHelper rawMarshalHelper = new RawBigIntegerMarshalHelper();

    /**
     * Unlike the TypedMarshalHelper subclasses, this writes no NULL tag for a null value: the
     * BIG_INTEGER tag is always written, and the object goes to the raw helper as it is.
     */
    public void marshal(DirectOutput output, Object obj) throws IOException {
        output.writeType(RemotableTypes.BIG_INTEGER);
        rawMarshalHelper.marshal(output, obj);
    }

    public Object unmarshal(DirectInput input) throws IOException {
        input.readType(RemotableTypes.BIG_INTEGER);
        return rawMarshalHelper.unmarshal(input);
    }

    public Object unmarshal(DirectInput input, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
