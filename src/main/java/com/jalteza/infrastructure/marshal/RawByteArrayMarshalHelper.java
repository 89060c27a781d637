package com.jalteza.infrastructure.marshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A marshal helper is used internally by the marshaling system to directly
 * marshal and unmarshal byte arrays.
 */
class RawByteArrayMarshalHelper 
  implements MarshalHelper
{
  /** The size of the blocks in which longer arrays are read from the stream. */
  private static final int READ_CHUNK_SIZE = 64 * 1024;

  public void marshal(final DirectOutput directOutput, final Object object)
    throws IOException
  {
    final byte[] bytes = (byte[]) object;
    
    if (bytes == null)
    {
      // -1 marks null and is written as the single byte 0x7F. An empty array writes length 0 and
      // reads back as an empty array.
      directOutput.writeCompressedInt(-1);
    }
    else
    {
      directOutput.writeCompressedInt(bytes.length);
      directOutput.write(bytes);
    }
  }

  public Object unmarshal(final DirectInput directInput)
    throws IOException
  {
    final int length = directInput.readCompressedInt();
    
    if (length < 0) // a negative length marks a null array
    {
      return null;
    }
    else if (length <= READ_CHUNK_SIZE)
    {
      // Up to 64 KiB is allocated at once from the stated length.
      final byte[] bytes = new byte[length];
      directInput.readFully(bytes);
      return bytes;
    }
    else
    {
      // Larger lengths are read in 64 KiB blocks, so memory grows only with the data actually
      // present. A length beyond the stream fails with EOFException before the full amount is
      // allocated.
      return readInChunks(directInput, length);
    }
  }

  /**
   * Reads the given number of bytes in blocks, so that memory grows with
   * the data actually present in the stream.
   */
  private static byte[] readInChunks(final DirectInput directInput,
                                     final int length)
    throws IOException
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
    byte[] chunk = new byte[READ_CHUNK_SIZE];
    int remaining = length;
    while (remaining > 0)
    {
      final int n = Math.min(remaining, READ_CHUNK_SIZE);
      // Only the last block can be shorter. A fresh array keeps readFully from asking for more
      // than remains.
      if (n != chunk.length)
        chunk = new byte[n];
      directInput.readFully(chunk);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
  
  public Object unmarshal(final DirectInput directInput, 
                          final RemotableFactory factory)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

}
