/*
 * Carries an authenticated request that names one identity by its identifier, together with the
 * machine id handed to AuthenticatedRemotable. Sending code builds it from a machine and either an
 * IdentityEntity or an Identifier, then calls marshal. Receiving code goes through FACTORY, whose
 * unmarshal calls the protected reading constructor. In both directions the base-class fields come
 * first and the identity identifier after them. Both sides run verify, so a null identifier is
 * checked when writing and when reading.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.AuthenticatedRemotable;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

public class RefreshLocalIdentityRemotable extends AuthenticatedRemotable {
   /**
    * The factory is registered with its own type code, which getMarshalingType returns so a reader
    * can map incoming data back to this class.
    */
   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-27) {
      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
         return new RefreshLocalIdentityRemotable(unmarshaler);
      }
   };
   KeyManager keyManager;
   Identifier identityId;

   /**
    * Delegates with identity.getId(), so identity must be non-null or a NullPointerException is
    * thrown before anything is stored.
    */
   public RefreshLocalIdentityRemotable(final KeyManager keyManager, final MachineEntity machine, final IdentityEntity identity) throws ApplicationException {
      this(keyManager, machine, identity.getId());
   }

   public RefreshLocalIdentityRemotable(final KeyManager keyManager, final MachineEntity machine, final Identifier identityId) throws ApplicationException {
      super(machine.getId(), keyManager);
      this.identityId = identityId;
   }

   /**
    * Reads the base fields through super before the identifier, the same order marshal writes
    * them; swapping either side alone would misread the data.
    */
   protected RefreshLocalIdentityRemotable(final Unmarshaler unmarshaler) throws IOException {
      super(unmarshaler);
      identityId = unmarshaler.readIdentifier();

      verify();
   }

   public void marshal(final Marshaler marshaler) throws IOException {
      verify();
      super.marshal(marshaler);
      marshaler.writeIdentifier(identityId);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   public void verify() {
      Verify.state(identityId != null, "User identifier cannot be null");
   }

   public Identifier getIdentityId() {
      return identityId;
   }

   public void setIdentityId(final Identifier identityId) {
      this.identityId = identityId;
   }


   /**
    * Equal only when identityId matches through ObjectUtils.equals and the base class also reports
    * equality.
    */
   public boolean equals(final Object obj) {
      if(obj == null || !(obj instanceof RefreshLocalIdentityRemotable)) { return false; }
      return (ObjectUtils.equals(identityId, ((RefreshLocalIdentityRemotable)obj).identityId) && super.equals(obj));
   }

   public String toLogString() {
      return new StringBuffer().append("RefreshLocalIdentity ").append(toSuperLogString()).append(" identityId=").append(identityId).toString();
   }
}
