/*
 * Carries one string message under the PING type. The stream constructor and marshal both require
 * a non-null message, but the public constructor stores whatever it is given. A null message
 * therefore fails only when marshal is called. toString and toLogString each format the same
 * message with different prefixes.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;

public class PingRemotable implements Remotable
{
  private String message;

  public PingRemotable(String msg)
  {
    this.message = msg;
  }

  protected PingRemotable(Unmarshaler unmarshaler)
    throws IOException
  {
    // The string is read first and then checked, so if readString yields null, construction fails
    // with the Verify.state error.
    message = unmarshaler.readString();
    verify();
  }


  public void marshal(Marshaler marshaler)
    throws IOException
  {
    verify();
    marshaler.writeString(message);
  }


  public int getMarshalingType()
  {
    return FACTORY.getMarshalingType();
  }

  public void verify()
  {
    Verify.state(message != null, "Message cannot be null");
  }

  public String toString()
  {
    return "Ping: " + message;
  }

  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.PING)
  {
    public Remotable unmarshal(Unmarshaler unmarshaler)
        throws java.io.IOException
        {
      return new PingRemotable(unmarshaler);
    }
  };

  public String toLogString()
  {
    return "Ping message=" + message;
  }
}
