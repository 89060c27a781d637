/*
 * Network message naming one machine to ratify automatically, with the machine identifier as its
 * only payload. The static FACTORY is keyed by AUTO_RATIFY_MACHINE and rebuilds an instance by
 * reading that identifier, while marshal writes it back out in the same single-field layout.
 * getMarshalingType returns the factory's type, so the tag used for sending and the factory used
 * for receiving stay the same. An outgoing message is built with the no-argument constructor and
 * then filled in through setMachineId.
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

public class AutoRatifyMachineRemotable implements Remotable {

    private Identifier machineId;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.AUTO_RATIFY_MACHINE) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new AutoRatifyMachineRemotable(unmarshaler);
        }
    };

    /**
     * Leaves machineId null; setMachineId supplies the identifier that marshal later writes.
     */
    public AutoRatifyMachineRemotable() {}

    protected AutoRatifyMachineRemotable(Unmarshaler unmarshaler)
        throws IOException {
        // Reads exactly the one identifier that marshal writes, so the two must change together.
        this.machineId = unmarshaler.readIdentifier();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {
        marshaler.writeIdentifier(machineId);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * Requires a non-null machineId, the message's only field.
     */
    protected void verify() {
        Verify.state(machineId != null, "Machine id to ratify cannot be null");
    }

    /**
     * @return Returns the machineId.
     */
    public Identifier getMachineId() {
        return machineId;
    }

    /**
     * @param machineId The machineId to set.
     */
    public void setMachineId(Identifier machineId) {
        this.machineId = machineId;
    }
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        return new StringBuffer().append("AutoRatifyMachine machineId=").append(machineId)
            .toString();
    }
}
