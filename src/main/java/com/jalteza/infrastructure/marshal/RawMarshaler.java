/*
 * Writes primitives, strings, byte arrays, big integers, identifiers and remotables to one
 * DirectOutput, delegating each non-primitive kind to a matching helper. The helpers for fixed
 * kinds are static and shared by all instances. The remotable helper holds this marshaler as its
 * NestedMarshalerFactory, and it marshals each remotable through a nested marshaler that writes
 * into a buffer. Nested marshalers reuse the outer marshaler's remotable helper, so every nesting
 * level creates its children through the outermost marshaler. The list and array writers throw
 * UnsupportedOperationException.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Collection;

public class RawMarshaler implements Marshaler, NestedMarshalerFactory {
    private final DirectOutput directOutput;

    /**
     * These helpers are not given a stream when they are built; they receive it on each call,
     * which is why a single instance can serve every marshaler.
     */
    protected static final MarshalHelper byteArrayMarshalHelper = new RawByteArrayMarshalHelper();
    protected static final MarshalHelper bigIntegerMarshalHelper = new RawBigIntegerMarshalHelper();
    protected static final MarshalHelper stringMarshalHelper = new RawStringMarshalHelper();
    protected static final MarshalHelper identifierMarshalHelper = new RawIdentifierMarshalHelper();

    protected final MarshalHelper remotableMarshalHelper;

    public RawMarshaler(OutputStream outputStream) {
        // DataOutputStream is both an OutputStream and a DataOutput, so without the cast the call
        // would match both public constructors and fail to compile as ambiguous.
        this((DataOutput) new DataOutputStream(outputStream));
    }

    public RawMarshaler(DataOutput dataOutput) {
        directOutput = new DirectOutput(dataOutput);

        // Passing this lets the helper build nested marshalers for remotables through
        // createNestedMarshaler.
        remotableMarshalHelper = new RawRemotableMarshalHelper(this);
    }

    /**
     * Used only for nesting: it shares the other marshaler's remotable helper instead of building
     * a new one bound to this instance.
     */
    private RawMarshaler(OutputStream outputStream, RawMarshaler other) {
        directOutput = new DirectOutput(outputStream);

        remotableMarshalHelper = other.remotableMarshalHelper;
    }

    public Marshaler createNestedMarshaler(OutputStream outputStream) {
        return new RawMarshaler(outputStream, this);
    }

    public void writeBoolean(boolean v) throws IOException {
        directOutput.writeBoolean(v);
    }

    public void writeByte(byte v) throws IOException {
        directOutput.writeByte(v);
    }

    public void writeChar(char v) throws IOException {
        directOutput.writeChar(v);
    }

    public void writeShort(short v) throws IOException {
        directOutput.writeShort(v);
    }

    /**
     * Unlike the other primitives, ints use the compressed form, so the reader has to decode them
     * with readCompressedInt, as RawUnmarshaler.readInt does.
     */
    public void writeInt(int v) throws IOException {
        directOutput.writeCompressedInt(v);
    }

    public void writeLong(long v) throws IOException {
        directOutput.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        directOutput.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        directOutput.writeDouble(v);
    }

    public void writeString(String str) throws IOException {
        stringMarshalHelper.marshal(directOutput, str);
    }

    public void writeByteArray(byte[] bytes) throws IOException {
        byteArrayMarshalHelper.marshal(directOutput, bytes);
    }

    public void writeBigInteger(BigInteger bigint) throws IOException {
        bigIntegerMarshalHelper.marshal(directOutput, bigint);
    }

    public void writeIdentifier(Identifier id) throws IOException {
        identifierMarshalHelper.marshal(directOutput, id);
    }

    /**
     * The remotable's own marshal method writes its fields into a nested buffer, and the helper
     * writes that buffer as a byte array; no type number is written.
     */
    public void writeObject(Remotable remotable) throws IOException {
        remotableMarshalHelper.marshal(directOutput, remotable);
    }

    public void writeList(Collection collection) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeIntArray(int[] intArray) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeIdentifierArray(Identifier[] identifierArray) throws IOException {
        throw new UnsupportedOperationException();
    }
}
