/*
 * Carries a request to reissue an email challenge and names only the sending machine by its
 * identifier. The public constructor takes that id from a MachineEntity. marshal writes the single
 * identifier, and the reading constructor, reached through FACTORY, reads it back. verify runs
 * before writing and after reading, so both sides check that the identifier is set.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

public class ReissueEmailChallengeRemotable implements Remotable {
  /**
   * Bound to the RESEND_CONFIRM_EMAIL code from RemotableTypes, which getMarshalingType returns.
   */
  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.RESEND_CONFIRM_EMAIL) {
    public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
      return new ReissueEmailChallengeRemotable(unmarshaler);
    }
  };


  private Identifier machineId;

  /**
   * Leaves machineId null until setMachineId is called; marshal checks it before writing.
   */
  protected ReissueEmailChallengeRemotable() {
  }


  public ReissueEmailChallengeRemotable(final MachineEntity machine) {
    machineId = machine.getId();
  }


  protected ReissueEmailChallengeRemotable(final Unmarshaler unmarshaler) throws IOException {
    machineId = unmarshaler.readIdentifier();

    verify();
  }


  public void marshal(final Marshaler marshaler) throws IOException {
    verify();

    marshaler.writeIdentifier(machineId);
  }


  public int getMarshalingType() {
    return FACTORY.getMarshalingType();
  }

  protected void verify() {
    Verify.state(machineId != null, "Machine id cannot be null");
  }

  public Identifier getMachineId() {
    return machineId;
  }


  public void setMachineId(final Identifier machineId) {
    this.machineId = machineId;
  }


  /**
   * Equality rests on machineId alone, so two requests from the same machine compare equal.
   */
  public boolean equals(final Object obj) {
    if (obj == null || !(obj instanceof ReissueEmailChallengeRemotable)) {
      return false;
    }

    return ObjectUtils.equals(
        machineId,
        ((ReissueEmailChallengeRemotable) obj).machineId);
  }


  public String toLogString() {
    return new StringBuffer().
        append("ReissueEmailChallenge machineId=").append(machineId)
        .toString();
  }
}
