package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;

/**
 * A "fine-grain" marshaler which accepts data to be marshaled (or encoded)
 * into a byte stream.
 */
public interface Marshaler {

  /**
   * Writes a boolean to the buffer.
   * 
   * @param value the value to be marshaled
   * 
   * @throws IOException 
   */
  void writeBoolean(final boolean value) throws IOException;
  
  /**
   * Writes a byte to the buffer.
   * 
   * @param value the byte
   * 
   * @throws IOException 
   */
  void writeByte(final byte value) throws IOException;
  
  /**
   * Writes a char to the buffer.
   * 
   * @param value the char
   * 
   * @throws IOException 
   */
  void writeChar(final char value) throws IOException;
  
  /**
   * Writes a short to the buffer.
   * 
   * @param value the short
   * 
   * @throws IOException 
   */
  void writeShort(final short value) throws IOException;
  
  /**
   * Writes an int to the buffer.
   * 
   * @param value the int
   * 
   * @throws IOException 
   */
  void writeInt(final int value) throws IOException;
  
  /**
   * Writes a long to the buffer.
   * 
   * @param value the long
   * 
   * @throws IOException 
   */
  void writeLong(final long value) throws IOException;
  
  /**
   * Writes a BigInteger to the buffer.
   * 
   * @param number the BigInteger
   * 
   * @throws IOException 
   */
  void writeBigInteger(final BigInteger number) throws IOException;

  /**
   * Writes a float to the buffer.
   * 
   * @param value the float
   * 
   * @throws IOException 
   */
  void writeFloat(final float value) throws IOException;
  
  /**
   * Writes a double to the buffer.
   * 
   * @param value the double
   * 
   * @throws IOException 
   */
  void writeDouble(final double value) throws IOException;
  
  /**
   * Writes a String to the buffer.
   * 
   * @param value the String to be marshaled to the buffer.
   * This may be null.
   * 
   * @throws IOException 
   */
  void writeString(final String value) throws IOException;
  
  /**
   * Writes an identifier to the buffer.
   * 
   * @param identifier the identifier value.
   * 
   * @throws IOException 
   */
  void writeIdentifier(final Identifier identifier) throws IOException;
  
  /**
   * Writes an array of bytes to the buffer.
   * 
   * @param value an array of bytes to be marshaled to the buffer.
   * This may be null.
   * 
   * @throws IOException 
   */
  void writeByteArray(final byte value[]) throws IOException;
  
  /**
   * A remotable object to be marshaled to the buffer.
   * 
   * @param remotable the object to be marshaled, or null.
   * 
   * @throws IOException 
   */
  void writeObject(final Remotable remotable) throws IOException;
  
  /**
   * A list of objects to be marshaled to the buffer.
   * 
   * @param collection the list of objects
   * 
   * @throws IOException 
   */
  void writeList(final Collection collection) throws IOException;
  
  /**
   * An array of ints to be marshalled to the buffer.
   * 
   * @param value an array of ints to be marshaled to the buffer.
   * This may be null.
   * 
   * @throws IOException 
   */
  void writeIntArray(final int value[]) throws IOException;

  /**
   * An array of identifiers to be marshalled to the buffer.
   * 
   * @param value an array of identifiers to be marshaled to the buffer.
   * This may be null.
   * 
   * @throws IOException 
   */
  void writeIdentifierArray(final Identifier value[]) throws IOException;

}
