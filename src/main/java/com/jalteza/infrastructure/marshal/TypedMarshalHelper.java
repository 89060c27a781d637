/*
 * Provides the shared null-aware tag-then-payload scheme that the byte-array, identifier and
 * string helpers reuse. Each subclass supplies its type code through getType and a raw helper
 * through the constructor. marshal writes either NULL alone or the type code followed by the raw
 * encoding. unmarshal reverses this.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;

abstract class TypedMarshalHelper implements MarshalHelper {
    /**
     * Encodes only the value itself. The type tag is handled here, not by this raw helper.
     */
    protected final MarshalHelper rawMarshalHelper;

    TypedMarshalHelper(MarshalHelper rawMarshalHelper) {
        this.rawMarshalHelper = rawMarshalHelper;
    }

    protected abstract int getType();

    public void marshal(DirectOutput output, Object obj) throws IOException {
        if (obj == null) {
            output.writeType(RemotableTypes.NULL);
            return;
        }

        output.writeType(getType());
        rawMarshalHelper.marshal(output, obj);
    }

    public Object unmarshal(DirectInput input) throws IOException {
        // getType is passed as the expected tag; the returned tag is then checked for NULL.
        int type = input.readType(getType());
        // NULL means null was written and no raw payload follows.
        if (type == RemotableTypes.NULL) {
            return null;
        }

        return rawMarshalHelper.unmarshal(input);
    }

    public Object unmarshal(DirectInput input, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
