package com.jalteza.infrastructure.marshal;

import java.io.OutputStream;

/**
 * A simple factory interface used to create nested marshalers.
 */
public interface NestedMarshalerFactory {
  
  /**
   * Creates a nested marshaler which writes a nested object to the
   * given output stream.
   * 
   * @param out the stream to which the nested data is written
   * 
   * @return the new, empty nested marshaler.
   */
  Marshaler createNestedMarshaler(final OutputStream out);

}
