/*
 * Pairs the IDENTIFIER type tag with the raw identifier encoding through TypedMarshalHelper,
 * including its null handling.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;

class TypedIdentifierMarshalHelper extends TypedMarshalHelper {
    TypedIdentifierMarshalHelper() {
        super(new RawIdentifierMarshalHelper());
    }

    protected int getType() {
        return RemotableTypes.IDENTIFIER;
    }
}
