/*
 * Carries one int fingerprint, written and read as a single int under the FINGERPRINT_REPLY type.
 * The public constructor leaves it at 0 until setFingerprint is called. FACTORY rebuilds an
 * instance from a stream through the private constructor. Two replies are equal when their
 * fingerprints match.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

public class FingerprintReplyRemotable implements Remotable
{
  /**
   * Defaults to 0, so a reply marshaled without setFingerprint sends 0.
   */
  private int fingerprint;

  public FingerprintReplyRemotable() {
  }

  private FingerprintReplyRemotable(Unmarshaler unmarshaler)
    throws java.io.IOException
  {
     fingerprint = unmarshaler.readInt();
  }

  public void marshal(Marshaler marshaler)
    throws java.io.IOException
  {
    marshaler.writeInt(fingerprint);
  }

  public int getMarshalingType()
  {
    return FACTORY.getMarshalingType();
  }

  public int getFingerprint()
  {
      return fingerprint;
  }

  public void setFingerprint(int i)
  {
      fingerprint = i;
  }

  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.FINGERPRINT_REPLY)
  {
    public Remotable unmarshal(Unmarshaler unmarshaler)
      throws java.io.IOException
    {
      return new FingerprintReplyRemotable(unmarshaler);
    }
  };



  public boolean equals(Object obj)
    {
      // Only another FingerprintReplyRemotable, or a subclass of it, with the same int counts as
      // equal.
      if ((obj == null) || (!(obj instanceof FingerprintReplyRemotable))) {
        return false;
      }
      else {
        return fingerprint == ((FingerprintReplyRemotable)obj).fingerprint;
      }
    }


  public String toLogString()
  {
    return "FingerprintReply fingerprint=" + fingerprint;
  }

}
