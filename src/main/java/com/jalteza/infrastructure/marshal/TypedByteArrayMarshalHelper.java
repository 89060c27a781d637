/*
 * Pairs the BYTE_ARRAY type tag with the raw byte-array encoding through TypedMarshalHelper,
 * including its null handling.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;

class TypedByteArrayMarshalHelper extends TypedMarshalHelper {
    TypedByteArrayMarshalHelper() {
        super(new RawByteArrayMarshalHelper());
    }

    protected int getType() {
        return RemotableTypes.BYTE_ARRAY;
    }
}
