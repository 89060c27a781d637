/*
 * Wraps a list of identities as one message. Both constructors reject a null list, and marshal
 * checks it again before writing it with writeList. Both getters return the same held list object.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.List;

public class IdentityListRemotable implements Remotable {
  /**
   * The public constructor stores the caller's list without copying it, so later changes the
   * caller makes to that list show up in what is marshaled.
   */
  private final List identities;
  
  public IdentityListRemotable(List identities) {
    this.identities = identities;
    verify();
  }
  
  private IdentityListRemotable(Unmarshaler unmarshaler) throws IOException {
    this.identities = unmarshaler.readList();
    verify();
  }
  
  public void marshal(Marshaler marshaler)
      throws IOException
  {
    verify();
    
    marshaler.writeList(identities);
  }
  
  public int getMarshalingType()
  {
    return FACTORY.getMarshalingType();
  }
  
  protected void verify() {
    Verify.state(identities != null, "Identity list cannot be null");
  }
  
  public List getIdentityRemotables() {
    return identities;
  }
  
  public List getIdentityEntityRemotableList() {
    return identities;
  }
  
  /**
   * getMarshalingType returns this factory's code, -26 here, so marshaled instances and the
   * factory always share the same type code.
   */
  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-26)
  {
    public Remotable unmarshal(Unmarshaler unmarshaler)
        throws java.io.IOException
        {
      return new IdentityListRemotable(unmarshaler);
    }
  };
  
  public String toLogString() {
    return "IdentityList identities=" + identities;
  }
}
