/*
 * Marshals a Remotable by having it write itself into a nested marshaler backed by a byte buffer,
 * then writing that buffer as a byte array. Unmarshaling reads the byte array back, wraps it in a
 * nested unmarshaler and asks a RemotableFactory to rebuild the object from it. A marshaling
 * instance is built with a nested marshaler factory, and an unmarshaling instance with a nested
 * unmarshaler factory and, optionally, a default RemotableFactory. Only the object's bytes are
 * written and never its marshaling type, so the reader must already know which factory to use.
 */
package com.jalteza.infrastructure.marshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@SuppressWarnings("unchecked")
class RawRemotableMarshalHelper implements MarshalHelper {
    protected static final RawByteArrayMarshalHelper byteArrayMarshalHelper =
            new RawByteArrayMarshalHelper();

    protected final NestedMarshalerFactory nestedMarshalerFactory;
    protected final NestedUnmarshalerFactory nestedUnmarshalerFactory;
    protected final RemotableFactory remotableFactory;

    /**
     * For the writing side only: the unmarshaling factory and the default RemotableFactory are
     * both left null.
     */
    RawRemotableMarshalHelper(NestedMarshalerFactory nestedMarshalerFactory) {
        this.nestedMarshalerFactory = nestedMarshalerFactory;

        nestedUnmarshalerFactory = null;
        remotableFactory = null;
    }

    /**
     * For the reading side with no default factory, so callers have to pass a factory to the
     * two-argument unmarshal.
     */
    RawRemotableMarshalHelper(NestedUnmarshalerFactory nestedUnmarshalerFactory) {
        nestedMarshalerFactory = null;

        this.nestedUnmarshalerFactory = nestedUnmarshalerFactory;
        remotableFactory = null;
    }

    /**
     * For the reading side with a default factory, which lets the one-argument unmarshal work.
     */
    RawRemotableMarshalHelper(NestedUnmarshalerFactory nestedUnmarshalerFactory, RemotableFactory remotableFactory) {
        nestedMarshalerFactory = null;

        this.nestedUnmarshalerFactory = nestedUnmarshalerFactory;
        this.remotableFactory = remotableFactory;
    }

    public void marshal(DirectOutput directOutput, Object object) throws IOException {
        Remotable remotable = (Remotable)object;

        byte[] bytes = null;
        // A null remotable is written as a null byte array, which unmarshal turns back into null
        // without calling any factory.
        if (remotable != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            Marshaler nestedMarshaler = nestedMarshalerFactory.createNestedMarshaler(bout);

            // The remotable writes into the buffer, so all of its fields end up inside a single
            // byte array on the outer stream.
            remotable.marshal(nestedMarshaler);

            bytes = bout.toByteArray();
        }

        byteArrayMarshalHelper.marshal(directOutput, bytes);
    }

    public Object unmarshal(DirectInput directInput) throws IOException {
        // Without a default factory the concrete type cannot be chosen, because the stream carries
        // no type number.
        if (remotableFactory == null) {
            throw new UnsupportedOperationException("Cannot unmarshal without a factory");
        }
        
        return unmarshal(directInput, remotableFactory);
    }

    public Object unmarshal(DirectInput directInput, RemotableFactory remotableFactory) throws IOException {
        byte[] bytes = (byte[])byteArrayMarshalHelper.unmarshal(directInput);
        if (bytes == null) {
            return null;
        }

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);

        // The nested unmarshaler reads only this remotable's bytes, so a factory that reads too
        // little cannot shift the position of the outer stream.
        Unmarshaler nestedUnmarshaler = nestedUnmarshalerFactory.createNestedUnmarshaler(bin);
        assert(nestedUnmarshaler != null);

        return remotableFactory.unmarshal(nestedUnmarshaler);
    }

 
    static Class remotableHelperClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
