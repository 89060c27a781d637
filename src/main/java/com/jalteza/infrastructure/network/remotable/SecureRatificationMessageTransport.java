/*
 * Adds nothing beyond SecureGlobalServiceMessageTransport; implementing it means implementing that
 * interface alone.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.network.global.SecureGlobalServiceMessageTransport;

public interface SecureRatificationMessageTransport extends SecureGlobalServiceMessageTransport {
}
