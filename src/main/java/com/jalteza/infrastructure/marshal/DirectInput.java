package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An unmarshaling helper which unmarshals the inbuilt primitive types
 * directly.  
 */
class DirectInput {

  private final DataInput dataInput;
  
  DirectInput(final InputStream inputStream)
  {
    // The DataInputStream wrapper reads the big-endian layout that DirectOutput writes.
    this((DataInput) new DataInputStream(inputStream));
  }

  DirectInput(final DataInput dataInput)
  {
    Verify.argument(dataInput != null);
    this.dataInput = dataInput;
  }
  
  boolean readBoolean()
    throws IOException { return dataInput.readBoolean(); }
  byte readByte()
    throws IOException { return dataInput.readByte(); }
  char readChar()
    throws IOException { return dataInput.readChar(); }
  short readShort()
    throws IOException { return dataInput.readShort(); }

  /**
   * Reads a compressed int as outlined in
   * {@link DirectOutput#writeCompressedInt(int)}.
   * 
   * @return the decoded integer
   * @throws IOException IOException
   */
  int readCompressedInt()
    throws IOException
  {
    // The top bits of the first byte select the form: 0xxxxxxx is one byte, 10xxxxxx two, 110xxxxx
    // three and 1110xxxx four. 0xF0 or 0xF7 is a marker before a plain int.
    byte val = dataInput.readByte();
    
    if ((val & 0x80) == 0) //NOPMD
    {
      // one-byte form: 7-bit value, sign-extended from bit 6
      if ((val & 0x40) != 0) //NOPMD - Continuations operators
        val |= 0x80;
      
      return val;
    }
    
    if ((val & 0xC0) == 0x80) //NOPMD
    {
      // two-byte form: 14-bit value
      if ((val & 0x20) != 0) //NOPMD - Continuation operators
        val |= 0xC0;
      else
        val &= 0x3F;
      
      // val is a byte, so a sign-filled prefix stays negative when it is promoted to int. The 0xFF
      // mask keeps the following bytes unsigned. For example, 0x80 0x64 gives (0 << 8) | 0x64 =
      // 100.
      return (val << 8) | (0xFF & dataInput.readByte());
    }

    if ((val & 0xE0) == 0xC0) //NOPMD
    {
      // three-byte form: 21-bit value
      if ((val & 0x10) != 0) //NOPMD - Continuation operators
        val |= 0xE0;
      else
        val &= 0x1F;
      
      return (val << 16)
             | (0xFF & dataInput.readByte()) << 8
             | (0xFF & dataInput.readByte());
    }

    if ((val & 0xF0) == 0xE0) //NOPMD
    {
      // four-byte form: 28-bit value
      if ((val & 0x08) != 0) //NOPMD - Continuation operators
        val |= 0xF0;
      else
        val &= 0x0F;
      
      return (val << 24)
             | (0xFF & dataInput.readByte()) << 16
             | (0xFF & dataInput.readByte()) << 8
             | (0xFF & dataInput.readByte());
    }

    // Both markers are read the same way, since the int carries its own sign. Any other first byte
    // from 0xF1 up is malformed.
    if (val == (byte) 0xF0 || val == (byte) 0xF7) //NOPMD
    {
      // marker byte followed by a full 32-bit integer
      return dataInput.readInt();
    }

    throw new MalformedDataException("bad compressed integer format");
  }
  
  long readLong()
    throws IOException { return dataInput.readLong(); }
  float readFloat()
    throws IOException { return dataInput.readFloat(); }
  double readDouble()
    throws IOException { return dataInput.readDouble(); }

  int skipBytes(int n)
    throws IOException { return dataInput.skipBytes(n); }
  void readFully(byte b[])
    throws IOException { dataInput.readFully(b); }
  

  /**
   * Reads a type header.
   * 
   * @return The type which was read from the stream.
   * @throws IOException IOException
   */
  int readType()
    throws IOException {
    return readCompressedInt();
  }
  
  /**
   * Reads a type header from the stream and verifies that it is the expected type.
   * @param expectedType the type that this stream should contain
   * 
   * @return The type which was read from the stream.
   * 
   * @throws UnexpectedTypeException if the type that was encountered in the
   *     stream does not match the expected type
   * 
   * @throws IOException IOException
   */
  int readType(final int expectedType)
    throws IOException {
    int type = readType();
  
    validateType(type, expectedType);
    
    return type;
  }
  
  /**
   * Validates that the given type is as expected.  The null type (1) is
   * accepted for every expected type except the non-nullable primitive
   * types; an expected type of -1 accepts any object type.
   * 
   * @param type the type read from the stream
   * @param expectedType the type that was expected
   * @throws UnexpectedTypeException if the type does not match
   */
  private void validateType(int type,
                            int expectedType)
    throws UnexpectedTypeException 
  {
    // Checked before the null short-cut below, so a null never satisfies a non-nullable primitive.
    if (RemotableTypes.isNonNullablePrimitiveType(expectedType)
        && type == RemotableTypes.NULL) 
    {
      throw new UnexpectedTypeException(expectedType, type);
    }
    
    if (type == RemotableTypes.NULL)
      return;
      
    // OBJECT_TYPE_ANY accepts any object type rather than one exact type.
    if (expectedType == RemotableTypes.OBJECT_TYPE_ANY)
    {
      if (!RemotableTypes.isObjectType(type))
        throw new UnexpectedTypeException(RemotableTypes.OBJECT_TYPE_MIN, RemotableTypes.OBJECT_TYPE_MAX, type);
    } 
    else if (expectedType != type) 
    {
      throw new UnexpectedTypeException(expectedType, type);
    }
  }
  
}
