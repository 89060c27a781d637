/*
 * Network message asking to cancel an identity registration for one machine, carrying only that
 * machine's identifier. An outgoing message is built from a MachineEntity, whose id is taken at
 * construction, and marshal writes that identifier after verify checks it. On receipt, the static
 * FACTORY keyed by CANCEL_REGISTER_IDENTITY reads the identifier back through the protected
 * constructor and runs the same check, so sending and receiving apply one null rule.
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
import com.jalteza.util.Verify;

import java.io.IOException;

public class CancelRegisterIdentityRemotable implements Remotable {

    private Identifier machineId;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.CANCEL_REGISTER_IDENTITY) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new CancelRegisterIdentityRemotable(unmarshaler);
        }
    };

    /**
     * Leaves machineId null and this class offers no setter, so an instance made this way does not
     * pass the null check in verify when marshaled.
     */
    protected CancelRegisterIdentityRemotable() {}

    public CancelRegisterIdentityRemotable(MachineEntity machine) {
        // Keeps only the id, not the entity; a null machine raises NullPointerException here.
        this.machineId = machine.getId();
    }

    protected CancelRegisterIdentityRemotable(Unmarshaler unmarshaler)
        throws IOException {
        this.machineId = unmarshaler.readIdentifier();
        // Applies the null check to the identifier just read from the stream.
        verify();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {
        // The check comes before the write, so it tests exactly the identifier about to be sent.
        verify();

        marshaler.writeIdentifier(machineId);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * @return Returns the machineId.
     */
    public Identifier getMachineId() {
        return machineId;
    }

    protected void verify() {
        Verify.state(machineId != null, "machine identifier is null");
    }
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        return new StringBuffer().append("CancelRegisterIdentity machineId=")
            .append(machineId).toString();
    }
}
