/*
 * Carries a registration request built from a client machine, covering the proposed identity
 * identifier, email, license key, client version label, machine id, machine label and the
 * machine's public key. It is not an AuthenticatedRemotable and takes no KeyManager; the public
 * key travels in the body instead. The public constructor copies these values from the
 * MachineEntity and turns its stored public key into a PublicKeyRemotable. marshal writes the
 * seven fields in a fixed order, and the reading constructor, reached through FACTORY, reads them
 * back in that same order. verify runs on both sides and requires every field to be set.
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
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.infrastructure.security.PublicKeyUtils;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

public class RegisterLocalIdentityRemotable implements Remotable {
   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.REGISTER_IDENTITY) {
      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
         return new RegisterLocalIdentityRemotable(unmarshaler);
      }
   };

   private Identifier identityId;
   private String email;
   private String licenseKey;
   private String clientVersion;
   private Identifier machineId;
   private String machineAlias;
   private PublicKeyRemotable publicKey;

   /**
    * Leaves all seven fields null, so each must be set through the setters before marshal or
    * verify will flag it.
    */
   protected RegisterLocalIdentityRemotable() { }

   public RegisterLocalIdentityRemotable(final MachineEntity clientMachine, final Identifier proposedIdentityId, final String email, final String licenseKey) throws ApplicationException {
      identityId = proposedIdentityId;
      this.email = email;
      this.licenseKey = licenseKey;
      // The version and alias come from the machine's version label and label, so a machine
      // missing either fails verify as soon as this request is marshaled.
      clientVersion = clientMachine.getVersionLabel();
      machineId = clientMachine.getId();
      machineAlias = clientMachine.getLabel();
      // The key stored on the machine goes through PublicKeyUtils.deSerializePublicKey and is
      // wrapped in a PublicKeyRemotable, so it can be written with writeObject and read back with
      // readObject.
      publicKey = new PublicKeyRemotable(PublicKeyUtils.deSerializePublicKey(clientMachine.getPublicKey()));
   }

   /**
    * Reads the identifier, email, license key, version, machine identifier and alias in turn, then
    * the key object; the cast expects a PublicKeyRemotable in last place.
    */
   protected RegisterLocalIdentityRemotable(final Unmarshaler unmarshaler) throws IOException {
      identityId = unmarshaler.readIdentifier();
      email = unmarshaler.readString();
      licenseKey = unmarshaler.readString();
      clientVersion = unmarshaler.readString();
      machineId = unmarshaler.readIdentifier();
      machineAlias = unmarshaler.readString();
      publicKey = (PublicKeyRemotable)unmarshaler.readObject();

      verify();
   }

   /**
    * Keep this write order in step with the reading constructor; the strings carry no field tags,
    * so a swapped pair would be read into the wrong fields.
    */
   public void marshal(final Marshaler marshaler) throws IOException {
      verify();
      marshaler.writeIdentifier(identityId);
      marshaler.writeString(email);
      marshaler.writeString(licenseKey);
      marshaler.writeString(clientVersion);
      marshaler.writeIdentifier(machineId);
      marshaler.writeString(machineAlias);
      marshaler.writeObject(publicKey);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   /**
    * Every field is required, including the two strings copied from the machine, so a partly built
    * request fails here on either side of the wire.
    */
   protected void verify() {
      Verify.state(identityId != null, "user identifier cannot be null");
      Verify.state(email != null, "emailAddress cannot be null");
      Verify.state(licenseKey != null, "license cannot be null");
      Verify.state(clientVersion != null, "client version string cannot be null");
      Verify.state(machineId != null, "Machine Id cannot be null");
      Verify.state(machineAlias != null, "Machine Alias cannot be null");
      Verify.state(publicKey != null, "Public key cannot be null");
   }

   /**
    * All seven fields must match, each compared through ObjectUtils.equals, so two requests built
    * from the same machine and inputs compare equal.
    */
   public boolean equals(final Object obj) {
      if(obj == null || !(obj instanceof RegisterLocalIdentityRemotable)) return false;
      RegisterLocalIdentityRemotable cmp = (RegisterLocalIdentityRemotable)obj;
      return(
            ObjectUtils.equals(identityId, cmp.identityId) &&
            ObjectUtils.equals(email, cmp.email) &&
            ObjectUtils.equals(licenseKey, cmp.licenseKey) &&
            ObjectUtils.equals(clientVersion, cmp.clientVersion) &&
            ObjectUtils.equals(machineId, cmp.machineId) &&
            ObjectUtils.equals(machineAlias, cmp.machineAlias) &&
            ObjectUtils.equals(publicKey, cmp.publicKey));
   }

   public Identifier getIdentityId() {
      return identityId;
   }

   public void setIdentityId(final Identifier identityId) {
      this.identityId = identityId;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(final String email) {
      this.email = email;
   }

   public String getLicenseKey() {
      return licenseKey;
   }

   public void setLicenseKey(final String licenseKey) {
      this.licenseKey = licenseKey;
   }

   public Identifier getMachineId() {
      return machineId;
   }

   public void setMachineId(final Identifier machineId) {
      this.machineId = machineId;
   }

   public String getMachineAlias() {
      return machineAlias;
   }

   public void setMachineAlias(final String machineAlias) {
      this.machineAlias = machineAlias;
   }

   public PublicKeyRemotable getPublicKey() {
      return publicKey;
   }

   /**
    * Named for the wrapper type it takes, unlike the plain getPublicKey getter.
    */
   public void setPublicKeyRemotable(final PublicKeyRemotable publicKey) {
      this.publicKey = publicKey;
   }

   public String getClientVersion() {
      return clientVersion;
   }

   public void setClientVersion(final String clientVersion) {
      this.clientVersion = clientVersion;
   }

   /**
    * The public key is not logged at all.
    */
   public String toLogString() {
      // the license key itself is kept out of the log
      return new StringBuffer().
            append("RegisterLocalIdentity id=").append(identityId).
            append(" email=").append(email).
            append(" licenseKey=").append(licenseKey == null ? "null" : "<hidden>").
            append(" version=").append(clientVersion).
            append(" machineId=").append(machineId).
            append(" machineAlias=").append(machineAlias).
            toString();
   }
}
