/*
 * Base for messages signed over eight random bytes followed by the sender's machine-identifier
 * bytes. The sending constructor draws the random bytes from a KeyManager and signs getSignedData.
 * The receiving constructor reads signature, machine id and random in the same order that marshal
 * writes them, then checks that all three are set. Equality compares only the machine id.
 */
package com.jalteza.infrastructure.network.remotable;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Defines an object that requires message authentication.
 *
 */

public abstract class AuthenticatedRemotable implements Remotable
{
  /**
   * Not final, so the sending constructor can fill signature and random after machineId is
   * assigned.
   */
  byte[] signature;
  byte[] random;
  final Identifier machineId;

  protected AuthenticatedRemotable(Unmarshaler unmarshaler)
    throws java.io.IOException
  {
    signature = unmarshaler.readByteArray();
    machineId = unmarshaler.readIdentifier();
    random = unmarshaler.readByteArray();
    verifyAuthenticatedRemotable();
  }

  protected final void verifyAuthenticatedRemotable() {
    Verify.state(signature != null, "signature data not set");
    Verify.state(random != null, "random data not set");
    Verify.state(machineId != null, "machineId data not set");
  }

  protected AuthenticatedRemotable(Identifier machineId, KeyManager keyManager)
    throws ApplicationException
  {
    this.machineId = machineId;
    authenticateMessage(keyManager);
  }

  private void authenticateMessage(KeyManager keyManager)
    throws ApplicationException
  {
    // Stops a second signing. The random bytes must be drawn before getSignedData runs, since they
    // form the start of the signed data.
    Verify.state(signature == null, "Signature already exists");
    Verify.state(machineId != null, "Cannot authentication message, Machine id not set");
    random = keyManager.getRandomBytes(8);
    signature = keyManager.sign(getSignedData());
  }



  public byte[] getSignedData()
    throws ApplicationException
  {

    try {
      ByteArrayOutputStream dout = new ByteArrayOutputStream();

      // Signed data is the 8 random bytes followed by the identifier's bytes; swapping this order
      // changes every signature produced.
      dout.write(random);
      dout.write(machineId.getBytes());

      return dout.toByteArray();
    }
    catch(IOException ie) {
      throw new ApplicationException(ie);
    }
  }

  public Identifier getMachineId() {
     return machineId;
  }

  public byte[] getSignature() { return signature; }

  public boolean equals(Object other)
  {
    if(!(other instanceof AuthenticatedRemotable))
      return false;

    AuthenticatedRemotable cmp = (AuthenticatedRemotable)other;

    // Signature and random bytes are ignored, so two messages from the same machine compare equal.
    return ObjectUtils.equals(cmp.machineId, machineId);
  }

  public void marshal(Marshaler marshaler) throws java.io.IOException
  {
    // Field order must match the unmarshaling constructor: signature, then machineId, then random.
    verifyAuthenticatedRemotable();
    marshaler.writeByteArray(signature);
    marshaler.writeIdentifier(machineId);
    marshaler.writeByteArray(random);
  }

  protected String toSuperLogString() {
    return "senderMachineId=" + machineId;
  }


}
