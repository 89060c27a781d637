/*
 * Declares no members of its own, so its contract is exactly
 * SecureGlobalServiceMessageTransport's.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.network.global.SecureGlobalServiceMessageTransport;

public interface SecureIdentityServiceMessageTransport extends SecureGlobalServiceMessageTransport {
}
