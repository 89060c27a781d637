/*
 * Carries a request to reject an email challenge for a machine. It holds the machine identifier,
 * the machine's challenge key and a flag saying whether the challenge was for an email address
 * change. The public constructor copies the id and key from a MachineEntity. marshal writes the
 * identifier, the key and then the flag, and the reading constructor, reached through FACTORY,
 * reads them in that order. verify checks only the machine id, so a null challenge key is written
 * and read as is.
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

public class RejectEmailChallengeRemotable implements Remotable {
   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.REJECT_EMAIL_CHALLENGE) {
      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
         return new RejectEmailChallengeRemotable(unmarshaler);
      }
   };


   private Identifier machineId;
   private String emailChallengeKey;
   /**
    * Written last, after the key; it stays false unless the public constructor sets it.
    */
   private boolean isEmailAddressChangeChallenge;

   protected RejectEmailChallengeRemotable() { }


   public RejectEmailChallengeRemotable(final MachineEntity machine, final boolean isEmailAddressChangeChallenge) {
      machineId = machine.getId();
      // Holds the key the machine returns at construction time, which is the value marshal later
      // writes.
      emailChallengeKey = machine.getEmailChallengeKey();
      this.isEmailAddressChangeChallenge = isEmailAddressChangeChallenge;
   }


   protected RejectEmailChallengeRemotable(final Unmarshaler unmarshaler) throws IOException {
      machineId = unmarshaler.readIdentifier();
      emailChallengeKey = unmarshaler.readString();
      isEmailAddressChangeChallenge = unmarshaler.readBoolean();

      verify();
   }


   public void marshal(final Marshaler marshaler) throws IOException {
      verify();

      marshaler.writeIdentifier(machineId);
      marshaler.writeString(emailChallengeKey);
      marshaler.writeBoolean(isEmailAddressChangeChallenge);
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

   /**
    * Returns the value held in emailChallengeKey, whether it was copied from the machine or read
    * from the wire.
    */
   public String getRegistrationKey() { return emailChallengeKey; }

   public boolean isEmailAddressChangeChallenge() { return isEmailAddressChangeChallenge; }


   public void setMachineId(final Identifier machineId) {
      this.machineId = machineId;
   }


   /**
    * Only machineId is compared, so the challenge key and the flag do not affect equality.
    */
   public boolean equals(final Object obj) {
      if(obj == null || !(obj instanceof RejectEmailChallengeRemotable)) { return false; }
      return ObjectUtils.equals(
         this.machineId,
         ((RejectEmailChallengeRemotable)obj).machineId);
   }


   public String toLogString() {
      // the challenge key itself is kept out of the log
      return new StringBuffer().
            append("RejectEmailChallenge machineId=").append(machineId).
            append(" emailChallengeKey=").append(emailChallengeKey == null ? "null" : "<hidden>").
            append(" isEmailAddressChangeChallenge=").append(isEmailAddressChangeChallenge).
            toString();
   }
}
