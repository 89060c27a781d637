/*
 * Marker subtype of the global message transport that adds no methods.
 */
package com.jalteza.infrastructure.network.global;

public interface SecureGlobalServiceMessageTransport extends GlobalServiceMessageTransport
{
}
