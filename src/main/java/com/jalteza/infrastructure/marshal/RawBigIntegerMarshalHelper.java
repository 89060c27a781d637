/*
 * Serializes big integers, with no type header, as the two's-complement big-endian bytes from
 * BigInteger.toByteArray. A shared byte array helper writes those bytes as a compressed length
 * followed by the bytes. For example, 255 becomes bytes 00 FF, written as length byte 02 and then
 * 00 FF.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.util.Verify;

import java.io.IOException;
import java.math.BigInteger;

/**
 * A marshal helper which performs direct marshaling and unmarshaling
 * of big integers as raw byte arrays, without writing out a type.
 */
public class RawBigIntegerMarshalHelper 
  implements MarshalHelper 
{
  private final static RawByteArrayMarshalHelper byteArrayMarshalHelper 
    = new RawByteArrayMarshalHelper();
  
  public void marshal(final DirectOutput directOutput, 
                      final Object object)
    throws IOException
  {
    // A null object is not accepted here, because the byte array helper would write it as length
    // -1, which unmarshal rejects.
    Verify.argument(object != null);
    
    final BigInteger bigint = (BigInteger) object;
    final byte[] bytes = bigint.toByteArray();
    
    byteArrayMarshalHelper.marshal(directOutput, bytes);
  }

  public Object unmarshal(final DirectInput directInput)
    throws IOException 
  {
    final byte[] bytes
      = (byte[]) byteArrayMarshalHelper.unmarshal(directInput);
    
    // A negative length decodes to a null array, which has no big integer meaning.
    if (bytes == null)
      throw new MalformedDataException(
          "Encountered null byte array for big integer");
    
    return new BigInteger(bytes);
  }

  public Object unmarshal(final DirectInput directInput,
                          final RemotableFactory remotableFactory)
    throws IOException
  {
    throw new UnsupportedOperationException();
  };

}
