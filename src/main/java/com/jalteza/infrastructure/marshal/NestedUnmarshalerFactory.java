package com.jalteza.infrastructure.marshal;

import java.io.InputStream;

/**
 * A factory which creates nested unmarshalers.
 */
public interface NestedUnmarshalerFactory {

  /**
   * Creates a nested unmarshaler which is suitable for unmarshaling a
   * nested object from the given input stream.
   * 
   * @param in A subset of the input stream containing the nested data
   * 
   * @return A new unmarshaler for the input data
   */ 
  Unmarshaler createNestedUnmarshaler(final InputStream in);
  
}
