/*
 * Reads values written by TypedMarshaler: each reader first checks the type code for its kind,
 * then reads the value in the same encoding. Ints are read in the compressed form and the other
 * primitives as fixed-width values. Strings, byte arrays, big integers and identifiers use
 * stateless shared static helpers. Remotables and lists use per-instance helpers that hold this
 * unmarshaler as their NestedUnmarshalerFactory and the factory map used to turn type codes into
 * factories. Nested unmarshalers over other streams reuse these two helpers, along with the map
 * given to the outermost unmarshaler. Calls must follow the same order and types as the writes.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

class TypedUnmarshaler implements Unmarshaler, NestedUnmarshalerFactory {
    private final DirectInput directInput;

    protected static final MarshalHelper byteArrayMarshalHelper = new TypedByteArrayMarshalHelper();
    protected static final MarshalHelper bigIntegerMarshalHelper = new TypedBigIntegerMarshalHelper();
    protected static final MarshalHelper stringMarshalHelper = new TypedStringMarshalHelper();
    protected static final MarshalHelper identifierMarshalHelper = new TypedIdentifierMarshalHelper();

    protected final MarshalHelper remotableMarshalHelper;
    protected final MarshalHelper listMarshalHelper;

    /**
     * this is passed to the helpers before construction ends. They only keep it so they can create
     * nested unmarshalers later.
     */
    TypedUnmarshaler(RemotableFactoryMap unmarshalingFactoryMap, DataInput input) {
        directInput = new DirectInput(input);
        remotableMarshalHelper = new TypedRemotableMarshalHelper(this, unmarshalingFactoryMap);
        listMarshalHelper = new TypedListMarshalHelper(this, unmarshalingFactoryMap);
    }

    TypedUnmarshaler(RemotableFactoryMap unmarshalingFactoryMap, InputStream inputStream) {
        this(unmarshalingFactoryMap, (DataInput) new DataInputStream(inputStream));
    }

    /**
     * Reads from a new stream but shares the parent's helpers, and with them the parent's factory
     * map.
     */
    private TypedUnmarshaler(InputStream inputStream, TypedUnmarshaler typedUnmarshaler) {
        directInput = new DirectInput(inputStream);
        this.remotableMarshalHelper = typedUnmarshaler.remotableMarshalHelper;
        this.listMarshalHelper = typedUnmarshaler.listMarshalHelper;
    }

    public Unmarshaler createNestedUnmarshaler(InputStream inputStream) {
        return new TypedUnmarshaler(inputStream, this);
    }

    public boolean readBoolean() throws IOException {
        directInput.readType(RemotableTypes.BOOLEAN);
        return directInput.readBoolean();
    }

    public byte readByte() throws IOException {
        directInput.readType(RemotableTypes.BYTE);
        return directInput.readByte();
    }

    public char readChar() throws IOException {
        directInput.readType(RemotableTypes.CHAR);
        return directInput.readChar();
    }

    public short readShort() throws IOException {
        directInput.readType(RemotableTypes.SHORT);
        return directInput.readShort();
    }

    /**
     * Must match TypedMarshaler.writeInt, which writes the compressed form.
     */
    public int readInt() throws IOException {
        directInput.readType(RemotableTypes.INT);
        return directInput.readCompressedInt();
    }

    public long readLong() throws IOException {
        directInput.readType(RemotableTypes.LONG);
        return directInput.readLong();
    }

    public float readFloat() throws IOException {
        directInput.readType(RemotableTypes.FLOAT);
        return directInput.readFloat();
    }

    public double readDouble() throws IOException {
        directInput.readType(RemotableTypes.DOUBLE);
        return directInput.readDouble();
    }

    public String readString() throws IOException {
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
     * The factory is chosen from the type code on the wire, so any remotable whose factory the map
     * can resolve can be read here.
     */
    public Remotable readObject() throws IOException {
        return (Remotable)remotableMarshalHelper.unmarshal(directInput);
    }

    /**
     * Used when the expected class is known. The tag read must then be that factory's type or
     * NULL.
     */
    public Remotable readObject(RemotableFactory remotableFactory) throws IOException {
        return (Remotable)remotableMarshalHelper.unmarshal(directInput, remotableFactory);
    }

    public List readList() throws IOException {
        return (List)listMarshalHelper.unmarshal(directInput);
    }

    /**
     * Unboxes a list read in the list format. Each element is cast to Integer, so a list written
     * with another element type throws ClassCastException here. A null list gives null, and an
     * empty list gives an empty array.
     */
    public int[] readIntArray() throws IOException {
        List intList = readList();
        if (intList == null) {
            return null;
        }

        int[] intArray = new int[intList.size()];
        for (int i = 0; i < intList.size(); i++) {
            Integer listElement = (Integer)intList.get(i);
            intArray[i] = listElement.intValue();
        }
        return intArray;
    }

    /**
     * Copies a list read in the list format into an array. Each element is cast to Identifier, so
     * any other element type throws ClassCastException. A null list gives null.
     */
    public Identifier[] readIdentifierArray() throws IOException {
        List identifierList = readList();
        if (identifierList == null) {
            return null;
        }

        Identifier[] identifierArray = new Identifier[identifierList.size()];
        for (int i = 0; i < identifierList.size(); i++) {
            identifierArray[i] = (Identifier)identifierList.get(i);
        }
        return identifierArray;
    }

    /**
     * Skips raw bytes with no type tag check. The caller must know the exact byte count in the
     * written layout.
     */
    public int skipBytes(int n) throws IOException {
        return directInput.skipBytes(n);
    }
}
