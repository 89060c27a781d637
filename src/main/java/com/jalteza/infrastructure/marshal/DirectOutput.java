package com.jalteza.infrastructure.marshal;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A marshaling helper which marshals the inbuilt primitive types
 * directly.
 */
class DirectOutput {

  private final DataOutput dataOutput;
  
  DirectOutput(final OutputStream outputStream)
  {
    this((DataOutput) new DataOutputStream(outputStream));
  }
  
  DirectOutput(DataOutput dataOutput)
  {
    this.dataOutput = dataOutput;
  }
  
  void writeBoolean(boolean v)
    throws IOException { dataOutput.writeBoolean(v); }
  void writeByte(byte v)
    throws IOException { dataOutput.writeByte(v); }
  void writeChar(char v)
    throws IOException { dataOutput.writeChar(v); }
  void writeShort(short v)
    throws IOException { dataOutput.writeShort(v); }

  /**
   * Writes an integer value which is represented in 1-5 bytes
   * depending upon the actual integer value which is written.
   * If the number is within the range 
   * -40H-3FH, it will be bit-compressed to 1 byte.  This is a
   * typical case encoding the RemotableTypes which often are small numbers.
   * For numbers in the range -2000H-1FFFH, the number
   * is represented in 2 bytes; for numbers in the range
   * -100000H-FFFFFH, in 3 bytes; for numbers in the range
   * -8000000H-7FFFFFFH, in 4 bytes; and for all other numbers, the number
   * is written in 4 bytes plus a header byte.  
   * 
   * @param v an integer value
   * 
   * @throws IOException IOException
   */
  void writeCompressedInt(int v)
    throws IOException
  {
    //(v >> 6) : value fits in 7 signed bits, written as 1 byte
    if ((v >> 6) == -1 || (v >> 6) == 00) //NOPMD - Continuation operators
    {
      // The low 7 bits carry the sign in bit 6, and bit 7 stays 0 to mark the one-byte form. For
      // example, -1 is written as 0x7F and -64 as 0x40.
      dataOutput.writeByte(v & 0x7F);
    }
    else if ((v >> 13) == -1 || (v >> 13) == 0) //NOPMD - Continuation operators
    {
      //(v >> 13) : value fits in 14 signed bits, written as 2 bytes
      dataOutput.writeByte((v >> 8) & 0x3F | 0x80);
      // The prefix byte above holds the top 6 bits under the 10 tag, and this is the low byte. For
      // example, 100 is written as 0x80 0x64.
      dataOutput.writeByte(v & 0xFF);
    }
    else if ((v >> 20) == -1 || (v >> 20) == 0) //NOPMD - Continuation operators
    {
      //(v >> 20) : value fits in 21 signed bits, written as 3 bytes
      dataOutput.writeByte((v >> 16) & 0x1F | 0xC0);
      dataOutput.writeByte((v >> 8) & 0xFF);
      dataOutput.writeByte(v & 0xFF);
    }
    else if ((v >> 27) == -1 || (v >> 27) == 0) //NOPMD - Continuation operators
    {
      //(v >> 27) : value fits in 28 signed bits, written as 4 bytes
      dataOutput.writeByte((v >> 24) & 0x0F | 0xE0);
      dataOutput.writeByte((v >> 16) & 0xff);
      dataOutput.writeByte((v >> 8) & 0xff);
      dataOutput.writeByte(v & 0xFF);
    }
    else if (v < 0) //NOPMD - Continuation operators
    {
      // Values needing more than 28 bits get a marker byte and then the full 4-byte int, 5 bytes
      // in all. DirectInput accepts either marker.
      dataOutput.writeByte(0xF7);
      dataOutput.writeInt(v);
    }
    else
    {
      dataOutput.writeByte(0xF0);
      dataOutput.writeInt(v);
    }
  }
  
  void writeLong(long v)
    throws IOException { dataOutput.writeLong(v); }
  void writeFloat(float v)
    throws IOException { dataOutput.writeFloat(v); }
  void writeDouble(double v)
    throws IOException { dataOutput.writeDouble(v); }

  void write(byte b[])
    throws IOException { dataOutput.write(b); }
  
  /**
   * Writes out a type of value.  This method may be used to write out
   * a top-level object type, or to write out a list type.  
   *  
   * @param type One of the values from {@link RemotableTypes} which effectively
   * describes how the data that is written to this stream is to be handled.
   * @throws IOException IOException
   */
  void writeType(int type)
    throws IOException 
  {
    // Type codes use the compressed form, so small codes cost one byte. DirectInput.readType must
    // decode the same way.
    writeCompressedInt(type);
  }

}
