/*
 * Declares one read per value kind, from primitives through strings, big integers and identifiers
 * to remotable objects, lists and arrays. Each read throws IOException when the next value cannot
 * be read. Callers issue one read per written value, matching the types and order the writer used.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

/**
 * Reads the values that a {@link Marshaler} wrote, in the same order.
 */
public interface Unmarshaler {

  boolean readBoolean() throws IOException;

  byte readByte() throws IOException;

  char readChar() throws IOException;

  short readShort() throws IOException;

  int readInt() throws IOException;

  long readLong() throws IOException;

  float readFloat() throws IOException;

  double readDouble() throws IOException;

  String readString() throws IOException;

  byte[] readByteArray() throws IOException;

  BigInteger readBigInteger() throws IOException;

  Identifier readIdentifier() throws IOException;

  Remotable readObject() throws IOException;

  Remotable readObject(RemotableFactory remotableFactory) throws IOException;

  List readList() throws IOException;

  int[] readIntArray() throws IOException;

  Identifier[] readIdentifierArray() throws IOException;

  int skipBytes(int n) throws IOException;

}
