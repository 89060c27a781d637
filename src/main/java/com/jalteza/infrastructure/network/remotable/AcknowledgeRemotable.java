/*
 * An acknowledgement with no payload. marshal writes nothing and the unmarshaling constructor
 * reads nothing, so on the wire it is only its RemotableTypes.ACK type code. FACTORY creates a
 * fresh instance when that type is read, and any two instances compare equal.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

public class AcknowledgeRemotable implements Remotable
{

  public AcknowledgeRemotable() {
  }


  private AcknowledgeRemotable(Unmarshaler unmarshaler)
    throws java.io.IOException
  {
    verify();
  }

  public void marshal(Marshaler marshaler)
    throws java.io.IOException
  {
    verify();
  }

  public int getMarshalingType()
  {
    return FACTORY.getMarshalingType();
  }


  /**
   * Runs on both the unmarshal and marshal paths and checks nothing here; an override would apply
   * to both.
   */
  protected void verify() {
  }

  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.ACK)
  {
    public Remotable unmarshal(Unmarshaler unmarshaler)
      throws java.io.IOException
    {
      return new AcknowledgeRemotable(unmarshaler);
    }
  };


  public boolean equals(Object obj)
    {
      if (!(obj instanceof AcknowledgeRemotable)) {
        return false;
      }
      else {
        return true;
      }
    }

  public String toLogString()
  {
    return "Acknowledge";
  }

}
