/*
 * Pairs the STRING type tag with the raw string encoding through TypedMarshalHelper, so null
 * strings are written as a lone NULL tag.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;

class TypedStringMarshalHelper extends TypedMarshalHelper {
    TypedStringMarshalHelper() {
        super(new RawStringMarshalHelper());
    }

    protected int getType() {
        return RemotableTypes.STRING;
    }
}
