/*
 * Binds the HTTP transport to the "ratificationServer" endpoint under the "clear" policy. doStart
 * passes these tokens to getUrlDescriptor, and getRegistrationKey reports
 * RatificationMessageTransport, keeping it apart from the secure variant with the same service
 * token.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl;

public class HTTPRatificationMessageTransport extends HttpGlobalServiceMessageTransportImpl
    implements RatificationMessageTransport
{
    public HTTPRatificationMessageTransport(InfrastructureContext context)
    {
        super(context);
    }

    public Class getRegistrationKey()
    {
        return RatificationMessageTransport.class;
    }
    
    public String getServiceToken() {
      return "ratificationServer";
    }  

    public String getSecurityPolicyToken() {
      return "clear";
    }
    }
