/*
 * Writes values in a self-describing form: every value is preceded by a type code written with
 * DirectOutput.writeType. Primitive writers emit the tag and then the value directly; ints use the
 * compressed form and the other primitives use fixed-width writes. Strings, byte arrays, big
 * integers and identifiers go through stateless static typed helpers shared by all instances.
 * Remotables and lists go through per-instance helpers that hold this marshaler as their
 * NestedMarshalerFactory. A nested marshaler created for another stream reuses those same two
 * helpers. TypedUnmarshaler must read the values back in the same order and with matching types.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class TypedMarshaler implements Marshaler, NestedMarshalerFactory {
    private final DirectOutput directOutput;

    protected static final MarshalHelper byteArrayMarshalHelper = new TypedByteArrayMarshalHelper();
    protected static final MarshalHelper bigIntegerMarshalHelper = new TypedBigIntegerMarshalHelper();
    protected static final MarshalHelper stringMarshalHelper = new TypedStringMarshalHelper();
    protected static final MarshalHelper identifierMarshalHelper = new TypedIdentifierMarshalHelper();

    /**
     * These two helpers are built by the public constructor and reused as they are by nested
     * marshalers.
     */
    protected final MarshalHelper remotableMarshalHelper;
    protected final MarshalHelper listMarshalHelper;

    TypedMarshaler(OutputStream outputStream) {
        this((DataOutput) new DataOutputStream(outputStream));
    }

    /**
     * this is passed to the helpers before the constructor finishes. They only store it as a
     * factory for later nested marshalers.
     */
    TypedMarshaler(DataOutput output) {
        directOutput = new DirectOutput(output);
        remotableMarshalHelper = new TypedRemotableMarshalHelper(this);
        listMarshalHelper = new TypedListMarshalHelper(this);
    }

    /**
     * Writes to a new stream but shares the parent's remotable and list helpers. Those helpers
     * still create any further nested marshalers through the parent's createNestedMarshaler.
     */
    private TypedMarshaler(OutputStream outputStream, TypedMarshaler typedMarshaler) {
        directOutput = new DirectOutput(outputStream);
        this.remotableMarshalHelper = typedMarshaler.remotableMarshalHelper;
        this.listMarshalHelper = typedMarshaler.listMarshalHelper;
    }

    /**
     * Used by the remotable helpers to write a remotable's body through a separate stream that
     * this method wraps.
     */
    public Marshaler createNestedMarshaler(OutputStream outputStream) {
        return new TypedMarshaler(outputStream, this);
    }

    public void writeBoolean(boolean v) throws IOException {
        directOutput.writeType(RemotableTypes.BOOLEAN);
        directOutput.writeBoolean(v);
    }

    public void writeByte(byte v) throws IOException {
        directOutput.writeType(RemotableTypes.BYTE);
        directOutput.writeByte(v);
    }

    public void writeChar(char v) throws IOException {
        directOutput.writeType(RemotableTypes.CHAR);
        directOutput.writeChar(v);
    }

    public void writeShort(short v) throws IOException {
        directOutput.writeType(RemotableTypes.SHORT);
        directOutput.writeShort(v);
    }

    /**
     * Uses the compressed int form, unlike the fixed-width writes of the other primitives.
     * TypedUnmarshaler.readInt must read it back with readCompressedInt.
     */
    public void writeInt(int v) throws IOException {
        directOutput.writeType(RemotableTypes.INT);
        directOutput.writeCompressedInt(v);
    }

    public void writeLong(long v) throws IOException {
        directOutput.writeType(RemotableTypes.LONG);
        directOutput.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        directOutput.writeType(RemotableTypes.FLOAT);
        directOutput.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        directOutput.writeType(RemotableTypes.DOUBLE);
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

    public void writeObject(Remotable remotable) throws IOException {
        remotableMarshalHelper.marshal(directOutput, remotable);
    }

    public void writeList(Collection collection) throws IOException {
        listMarshalHelper.marshal(directOutput, collection);
    }

    /**
     * Boxes each int into a list so that the list format carries the array. Example: {3, 5}
     * becomes HOMOGENEOUS_ARRAY, INT, then the two values. An empty array gets element type NULL,
     * and a null array is written as a lone NULL tag.
     */
    public void writeIntArray(int[] intArray) throws IOException {
        if (intArray == null) {
            writeList(null);
        } else {
            List intList = new ArrayList();
            for (int i = 0; i < intArray.length; i++) {
                intList.add(new Integer(intArray[i]));
            }
            writeList(intList);
        }
    }

    /**
     * Copies the array into a list element by element and writes it in the list format. The
     * element type is IDENTIFIER if there is any non-null entry, and NULL otherwise.
     */
    public void writeIdentifierArray(Identifier[] identifierArray) throws IOException {
        if (identifierArray == null) {
            writeList(null);
        } else {
            List identifierList = new ArrayList();
            for (int i = 0; i < identifierArray.length; i++) {
                identifierList.add(identifierArray[i]);
            }
            writeList(identifierList);
        }
    }
}
