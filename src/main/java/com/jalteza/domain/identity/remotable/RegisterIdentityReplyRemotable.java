/*
 * Carries the reply to a registration and holds only the identity identifier. Sending code builds
 * it either with the identifier or with the no-argument constructor followed by setIdentityId,
 * then calls marshal. Receiving code reads it through FACTORY. verify runs on both sides, so an
 * identifier that is still null when marshal is called is checked before anything is written.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;

public class RegisterIdentityReplyRemotable implements Remotable {
   private Identifier identityId;

   /**
    * Uses the REGISTER_LOCAL_IDENTITY_REPLY code from RemotableTypes, which is the value
    * getMarshalingType reports.
    */
   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.REGISTER_LOCAL_IDENTITY_REPLY) {
      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
         return new RegisterIdentityReplyRemotable(unmarshaler);
      }
   };

   /**
    * Leaves identityId null, so it must be set before marshal.
    */
   public RegisterIdentityReplyRemotable() {}

   public RegisterIdentityReplyRemotable(final Identifier identityId) {
      this.identityId = identityId;
   }

   private RegisterIdentityReplyRemotable(final Unmarshaler unmarshaler) throws IOException {
      identityId = unmarshaler.readIdentifier();

      verify();
   }
   public void marshal(final Marshaler marshaler) throws IOException {
      verify();
      marshaler.writeIdentifier(identityId);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   public Identifier getIdentityId() {
      return identityId;
   }


   public void setIdentityId(final Identifier uid) {
      this.identityId = uid;
   }

   protected void verify() {
      Verify.state(identityId != null, "User identifier is null");
   }

   public String toLogString() { return new StringBuffer().append("RegisterIdentityReply id=").append(identityId).toString(); }
}
