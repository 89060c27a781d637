/*
 * Holds a reply carrying the confirmed identity, a license expiry time, a list of machines and a
 * trial flag. Unlike the request classes, neither marshal nor the reading constructor calls any
 * verify, so a reply with a null identity is written and read as is. The private reading
 * constructor is reached only through FACTORY. It reads the four fields in the same order marshal
 * writes them, and reordering either side alone would shift every later field.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.ObjectUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class RefreshLocalIdentityReplyRemotable implements Remotable {
   private IdentityRemotable confirmedIdentity;
   private long licenseExpireTime;
   private List machines;
   private boolean isLicenseTrial;

   public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-5) {
      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException {
         return new RefreshLocalIdentityReplyRemotable(unmarshaler);
      }
   };

   public RefreshLocalIdentityReplyRemotable() {}

   private RefreshLocalIdentityReplyRemotable(final Unmarshaler unmarshaler) throws IOException {
      // The cast expects the first object on the wire to be an IdentityRemotable; any other type
      // fails here with a ClassCastException.
      confirmedIdentity = (IdentityRemotable)unmarshaler.readObject();
      licenseExpireTime = unmarshaler.readLong();
      machines = unmarshaler.readList();
      isLicenseTrial = unmarshaler.readBoolean();
   }

   public void marshal(final Marshaler marshaler) throws IOException {
      marshaler.writeObject(confirmedIdentity);
      marshaler.writeLong(licenseExpireTime);
      marshaler.writeList(machines);
      marshaler.writeBoolean(isLicenseTrial);
   }

   public int getMarshalingType() {
      return FACTORY.getMarshalingType();
   }

   /**
    * True exactly when a confirmed identity is present; a reply with none reports unconfirmed.
    */
   public boolean getConfirmed() {
      return confirmedIdentity != null;
   }

   /**
    * Only confirmedIdentity takes part, so two replies with the same identity but a different
    * expiry, machine list or trial flag still compare equal.
    */
   public boolean equals(final Object obj) {
      if(obj instanceof RefreshLocalIdentityReplyRemotable) {
         return ObjectUtils.equals(confirmedIdentity, ((RefreshLocalIdentityReplyRemotable)obj).confirmedIdentity);
      }
      return false;
   }

   public IdentityRemotable getConfirmedIdentity() {
      return confirmedIdentity;
   }

   public void setConfirmedIdentity(final IdentityRemotable confirmedIdentity) {
      this.confirmedIdentity = confirmedIdentity;
   }

   public List getMachines() {
      return machines;
   }

   public void setMachines(final List machines) {
      this.machines = machines;
   }

   public void setLicenseExpireTime(final long licenseExpireTime) {
      this.licenseExpireTime = licenseExpireTime;
   }

   public long getLicenseExpireTime() {
      return licenseExpireTime;
   }

   public void setLicenseTrial(final boolean isLicenseTrial) { this.isLicenseTrial = isLicenseTrial; }

   public boolean isLicenseTrial() { return isLicenseTrial; }

   public String toLogString() {
      StringBuffer sb = new StringBuffer();
      sb.append("RefreshLocalIdentityReply identity=(");
      sb.append(confirmedIdentity == null ? "null" : confirmedIdentity.toLogString()).append(")");
      // The expiry is treated as milliseconds for java.util.Date, so an unset value of 0 logs as
      // the epoch instant.
      sb.append(" licenseExpire=").append(new Date(licenseExpireTime));
      sb.append(" machines=[");
      // A null list skips the loop and logs "machines=[]", while two entries log as "[first,
      // second]" with ", " placed only between items.
      for(int i = 0; machines != null && i< machines.size(); i++) {
         if(i > 0) {
            sb.append(", ");
         }
         // Remotable entries log through their own toLogString; any other entry is appended in its
         // toString form.
         if(machines.get(i) instanceof Remotable) {
            Remotable machine = (Remotable)machines.get(i);
            sb.append(machine.toLogString());
         } else {
            sb.append(machines.get(i));
         }
      }
      sb.append(']');
      sb.append(" isLicenseTrial=").append(isLicenseTrial);
      return sb.toString();
   }
}
