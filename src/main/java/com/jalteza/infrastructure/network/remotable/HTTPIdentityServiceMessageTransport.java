/*
 * Binds the HTTP transport to the "identityServer" endpoint under the "clear" policy. doStart
 * passes these tokens to getUrlDescriptor, and getRegistrationKey reports
 * IdentityServiceMessageTransport, keeping it apart from the secure variant with the same service
 * token.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl;

public class HTTPIdentityServiceMessageTransport extends HttpGlobalServiceMessageTransportImpl
    implements IdentityServiceMessageTransport
{
    public HTTPIdentityServiceMessageTransport(InfrastructureContext context)
    {
        super(context);
    }

    public Class getRegistrationKey()
    {
        return IdentityServiceMessageTransport.class;
    }
    
    public String getServiceToken() {
      return "identityServer";
    }  

    public String getSecurityPolicyToken() {
      return "clear";
    }
    }
