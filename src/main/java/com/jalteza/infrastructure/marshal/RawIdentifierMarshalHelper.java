/*
 * Serializes identifiers as the byte array from getBytes, written by a shared byte array helper as
 * a compressed length plus the bytes, and rebuilds them as IdentifierImpl instances on unmarshal.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;

import java.io.IOException;

/**
 * A marshal helper is used internally by the marshaling system to directly
 * marshal and unmarshal identifiers as raw byte arrays.
 */
class RawIdentifierMarshalHelper
  implements MarshalHelper
{

  private final static RawByteArrayMarshalHelper byteArrayMarshalHelper
    = new RawByteArrayMarshalHelper();
  
  public void marshal(final DirectOutput directOutput, final Object object)
    throws IOException
  {
    // A null identifier leaves the array null, so the helper writes length -1 and unmarshal
    // returns null again.
    byte[] bytes = null;
    if (object != null)
    {
      final Identifier id = (Identifier) object;
      bytes = id.getBytes();
    }
    byteArrayMarshalHelper.marshal(directOutput, bytes);
  }

  public Object unmarshal(final DirectInput directInput)
    throws IOException
  {
    final byte[] bytes = (byte[]) byteArrayMarshalHelper.unmarshal(directInput);
    if (bytes == null)
      return null;
    
    return new IdentifierImpl(bytes);
  }
  
  public Object unmarshal(final DirectInput directInput, 
                          final RemotableFactory factory)
    throws IOException
  {
    // Only the form without a factory is supported.
    throw new UnsupportedOperationException();
  }

}
