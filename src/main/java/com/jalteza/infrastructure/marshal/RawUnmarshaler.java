/*
 * Reads from one DirectInput values written by RawMarshaler, each read method mirroring the
 * matching write method and using the same helpers. Nested unmarshalers are created over in-memory
 * streams for remotables and reuse the outer remotable helper, so each nested level creates its
 * children through the outermost unmarshaler. The remotable helper here has no default factory, so
 * readObject() without a factory throws UnsupportedOperationException, while
 * readObject(RemotableFactory) works. The list and array readers throw
 * UnsupportedOperationException.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

public class RawUnmarshaler implements Unmarshaler, NestedUnmarshalerFactory {
    private final DirectInput directInput;

    protected static final MarshalHelper byteArrayMarshalHelper = new RawByteArrayMarshalHelper();
    protected static final MarshalHelper bigIntegerMarshalHelper = new RawBigIntegerMarshalHelper();
    protected static final MarshalHelper stringMarshalHelper = new RawStringMarshalHelper();
    protected static final MarshalHelper identifierMarshalHelper = new RawIdentifierMarshalHelper();

    protected final MarshalHelper remotableMarshalHelper;

    public RawUnmarshaler(DataInput dataInput) {
        directInput = new DirectInput(dataInput);

        // Built without a RemotableFactory, which is why only the overload of readObject that
        // takes a factory can succeed.
        remotableMarshalHelper = new RawRemotableMarshalHelper(this);
    }

    public RawUnmarshaler(InputStream inputStream) {
        // The cast selects the DataInput constructor; DataInputStream is also an InputStream, so
        // without it the call would match both constructors and fail to compile as ambiguous.
        this((DataInput) new DataInputStream(inputStream));
    }

    /**
     * Used only for nesting: it reads the given stream but shares the other unmarshaler's
     * remotable helper.
     */
    private RawUnmarshaler(InputStream inputStream, RawUnmarshaler other) {
        directInput = new DirectInput(inputStream);

        remotableMarshalHelper = other.remotableMarshalHelper;
    }

    public Unmarshaler createNestedUnmarshaler(InputStream inputStream) {
        return new RawUnmarshaler(inputStream, this);
    }

    public boolean readBoolean() throws IOException {
        return directInput.readBoolean();
    }

    public byte readByte() throws IOException {
        return directInput.readByte();
    }

    public char readChar() throws IOException {
        return directInput.readChar();
    }

    public short readShort() throws IOException {
        return directInput.readShort();
    }

    /**
     * Reads the compressed form that RawMarshaler.writeInt writes; a plain four-byte read here
     * would get out of step with the stream.
     */
    public int readInt() throws IOException {
        return directInput.readCompressedInt();
    }

    public long readLong() throws IOException {
        return directInput.readLong();
    }

    public float readFloat() throws IOException {
        return directInput.readFloat();
    }

    public double readDouble() throws IOException {
        return directInput.readDouble();
    }

    public String readString() throws IOException {
        // Returns null when a null string was written, because the helper encodes null as a null
        // byte array.
        return (String)stringMarshalHelper.unmarshal(directInput);
    }

    public byte[] readByteArray() throws IOException {
        return (byte[])byteArrayMarshalHelper.unmarshal(directInput);
    }

    public BigInteger readBigInteger() throws IOException {
        return (BigInteger)bigIntegerMarshalHelper.unmarshal(directInput);
    }

    public Identifier readIdentifier() throws IOException {
        return (Identifier)identifierMarshalHelper.unmarshal(directInput);
    }

    /**
     * The helper throws UnsupportedOperationException here, because the helper this class builds
     * has no default factory.
     */
    public Remotable readObject() throws IOException {
        return (Remotable)remotableMarshalHelper.unmarshal(directInput);
    }

    /**
     * The factory decides the concrete type, since the stream holds only the object's bytes and no
     * type number.
     */
    public Remotable readObject(RemotableFactory remotableFactory) throws IOException {
        return (Remotable)remotableMarshalHelper.unmarshal(directInput, remotableFactory);
    }

    public List readList() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int[] readIntArray() throws IOException {
        throw new UnsupportedOperationException();
    }

    public Identifier[] readIdentifierArray() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Skips raw bytes of the current input without decoding them, so the caller has to know how
     * the skipped data was encoded.
     */
    public int skipBytes(int n) throws IOException {
        return directInput.skipBytes(n);
    }
}
