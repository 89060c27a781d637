/*
 * Marshals a collection as an element count followed by a single byte array, and unmarshals that
 * pair back into an ArrayList. Elements are written by the injected element helper into an
 * in-memory nested output, so that helper needs no knowledge of the surrounding stream. A null
 * collection is written as a count of 0 plus a null byte array, and reads back as null rather than
 * as an empty list.
 */
package com.jalteza.infrastructure.marshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
class RawListMarshalHelper implements MarshalHelper {
    // Implementation Notes:
    //
    // The implementation uses the nested marshaling code to allow normal methods
    // for marshaling list elements to be used.

    private static final RawByteArrayMarshalHelper byteArrayMarshalHelper =
            new RawByteArrayMarshalHelper();

    /**
     * Used for every element in both directions, so whatever it writes for one element it must
     * read back exactly, or later elements in the block are misaligned.
     */
    private final MarshalHelper listElementMarshalHelper;

    RawListMarshalHelper(MarshalHelper listElementMarshalHelper) {
        this.listElementMarshalHelper = listElementMarshalHelper;
    }

    public void marshal(DirectOutput directOutput, Object object) throws IOException {
        byte[] bytes = null;

        // Stays 0 for a null collection, so the count is always written even when no elements are.
        int count = 0;
        if (object != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DirectOutput nestedDirectOutput = new DirectOutput(bout);

            Collection collection = (Collection)object;
            for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
                Object listElement = iterator.next();

                listElementMarshalHelper.marshal(nestedDirectOutput, listElement);
                count++;
            }

            // For a list of three elements this holds the three nested encodings back to back, and
            // count is 3.
            bytes = bout.toByteArray();
        }

        // The count goes first and the byte array second; unmarshal reads them in this same order.
        directOutput.writeCompressedInt(count);
        byteArrayMarshalHelper.marshal(directOutput, bytes);
    }

    public Object unmarshal(DirectInput directInput) throws IOException {
        int count = directInput.readCompressedInt();

        byte[] bytes = (byte[])byteArrayMarshalHelper.unmarshal(directInput);
        // The count has already been consumed, so returning here leaves the stream positioned
        // after this list.
        if (bytes == null) {
            return null;
        }

        List list = new ArrayList();
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DirectInput nestedDirectInput = new DirectInput(bin);
        // Reads exactly count elements from the nested input; bytes beyond them are ignored.
        for (int x = 0; x < count; x++) {
            Object listElement = listElementMarshalHelper.unmarshal(nestedDirectInput);
            list.add(listElement);
        }

        return list;
    }

    public Object unmarshal(DirectInput directInput, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
