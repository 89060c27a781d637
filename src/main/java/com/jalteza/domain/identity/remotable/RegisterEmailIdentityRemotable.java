/*
 * Carries an authenticated request to register an email address under a proposed identity
 * identifier for a client machine. The constructor passes the machine's id and the key manager to
 * AuthenticatedRemotable and keeps the identifier and the email. marshal and the reading
 * constructor both handle the base fields first, then the identifier, then the email. verify runs
 * before writing and after reading, so each side checks that neither value is null.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.AuthenticatedRemotable;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.util.Verify;

import java.io.IOException;

public class RegisterEmailIdentityRemotable extends AuthenticatedRemotable {
   private Identifier identityId;
   private String email;

   /**
    * The type code comes from RemotableTypes and is echoed by getMarshalingType, so readers can
    * route incoming data here through FACTORY.
    */
   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.REGISTER_EMAIL_IDENTITY) {
      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
         return new RegisterEmailIdentityRemotable(unmarshaler);
      }
   };

   public RegisterEmailIdentityRemotable(final KeyManager keyManager, final MachineEntity clientMachine, final Identifier proposedIdentityId, final String email) throws ApplicationException {
      super(clientMachine.getId(), keyManager);
      identityId = proposedIdentityId;
      this.email = email;
   }

   /**
    * Reached through FACTORY; the read order must stay identical to the write order in marshal.
    */
   protected RegisterEmailIdentityRemotable(final Unmarshaler unmarshaler) throws IOException {
      super(unmarshaler);
      identityId = unmarshaler.readIdentifier();
      email = unmarshaler.readString();
      verify();
   }

   public void marshal(final Marshaler marshaler) throws IOException {
      verify();
      super.marshal(marshaler);
      marshaler.writeIdentifier(identityId);
      marshaler.writeString(email);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   /**
    * Both fields are required, and the setters can put null back, which the next marshal call then
    * checks.
    */
   protected void verify() {
      Verify.state(email != null, "Email address to register cannot be null");
      Verify.state(identityId != null, "Email user identifier cannot be null");
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(final String email) {
      this.email = email;
   }

   public Identifier getIdentityId() {
      return identityId;
   }

   public void setIdentityId(final Identifier identityId) {
      this.identityId = identityId;
   }

   public String toLogString() {
      return new StringBuffer().append("RegisterEmailIdentity ").append(toSuperLogString()).append(" identityId=").append(identityId).append(" email=").append(email).toString();
   }
}
