/*
 * Binds the HTTP transport to the "ratificationServer" endpoint under the "secure" policy. doStart
 * passes these tokens to getUrlDescriptor, and getRegistrationKey reports
 * SecureRatificationMessageTransport, keeping it apart from the clear variant with the same
 * service token.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl;

public class HTTPSRatificationMessageTransport extends HttpGlobalServiceMessageTransportImpl
    implements SecureRatificationMessageTransport
{
    public HTTPSRatificationMessageTransport(InfrastructureContext context)
    {
        super(context);
    }

    public Class getRegistrationKey()
    {
        return SecureRatificationMessageTransport.class;
    }
    
    public String getServiceToken() {
      return "ratificationServer";
    }  

    public String getSecurityPolicyToken() {
      return "secure";
    }
    }
