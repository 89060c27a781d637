package com.jalteza.infrastructure.marshal;

import java.io.IOException;

/**
 * A helper interface used internally to marshal and unmarshal primitive
 * field values directly to and from the underlying streams.
 */
interface MarshalHelper {

  void marshal(DirectOutput directOutput, Object object)
    throws IOException;
  Object unmarshal(DirectInput directInput)
    throws IOException;
  /**
   * Used only by helpers that build objects through a factory. The raw helpers throw
   * UnsupportedOperationException.
   */
  Object unmarshal(DirectInput directInput, RemotableFactory factory)
    throws IOException;

}
