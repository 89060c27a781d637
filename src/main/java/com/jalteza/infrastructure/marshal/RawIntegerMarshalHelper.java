/*
 * Encodes a non-null Integer by writing its int value with the output's compressed-int form and
 * decodes it back the same way; the factory-taking unmarshal variant is unsupported.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.util.Verify;

import java.io.IOException;

@SuppressWarnings("unchecked")
class RawIntegerMarshalHelper implements MarshalHelper {
    public void marshal(DirectOutput directOutput, Object object) throws IOException {
        // There is no encoding for null here, so a null argument fails this check instead of
        // failing later when it is unboxed.
        Verify.argument(object != null);

        directOutput.writeCompressedInt(((Integer)object).intValue());
    }

    public Object unmarshal(DirectInput directInput) throws IOException {
        return new Integer(directInput.readCompressedInt());
    }

    public Object unmarshal(DirectInput directInput, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
