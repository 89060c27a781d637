/*
 * Binds the HTTP transport to the "identityServer" endpoint under the "secure" policy. doStart
 * passes these tokens to getUrlDescriptor, and getRegistrationKey reports
 * SecureIdentityServiceMessageTransport, keeping it apart from the clear variant with the same
 * service token.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl;

public class HTTPSIdentityServiceMessageTransport extends HttpGlobalServiceMessageTransportImpl
    implements SecureIdentityServiceMessageTransport
{
    public HTTPSIdentityServiceMessageTransport(InfrastructureContext context)
    {
        super(context);
    }

    public Class getRegistrationKey()
    {
        return SecureIdentityServiceMessageTransport.class;
    }
    
    public String getServiceToken() {
      return "identityServer";
    }  

    public String getSecurityPolicyToken() {
      return "secure";
    }
}
