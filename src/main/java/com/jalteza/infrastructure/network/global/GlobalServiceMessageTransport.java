/*
 * Lifecycle-managed transport that sends one Remotable message to a configured host, path and port
 * and returns the reply.
 */
package com.jalteza.infrastructure.network.global;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.marshal.Remotable;

public interface GlobalServiceMessageTransport extends ManagedLifeCycle
{
  /**
   * Blocks until a reply Remotable arrives, and reports failures as ApplicationException.
   */
  Remotable sendMessage(Remotable message) throws ApplicationException;
  String getHost();
  String getPath();
  int getPort();
  boolean isSecure();
}
