/*
 * Reply message carrying a list of machines back to the requester of a machine lookup. The list is
 * written and read as a whole through the marshaler's list methods, and the static FACTORY keyed
 * by FIND_MACHINES_REPLY rebuilds instances through the private unmarshaling constructor. Both
 * constructors and marshal run verify, which requires only a non-null list; an empty list passes,
 * and the raw List type leaves element types unchecked.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.List;

/**
 * Remotable to find machine reply information
 */
public class FindMachinesReplyRemotable implements Remotable {

    /** Machine List */
    private List machines;

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.FIND_MACHINES_REPLY) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new FindMachinesReplyRemotable(unmarshaler);
        }
    };

    /**
     * Keeps the caller's list as given and checks it at once, so a null list is tested at
     * construction.
     */
    public FindMachinesReplyRemotable(List machines) {
        this.machines = machines;
        verify();
    }

    /**
     * Private, so outside code can build an instance from a stream only through FACTORY.
     */
    private FindMachinesReplyRemotable(Unmarshaler unmarshaler)
        throws IOException {
        this.machines = unmarshaler.readList();
        verify();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {
        verify();
        marshaler.writeList(machines);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

   protected void verify() {
        Verify.state(machines != null,"Machine list cannot be null");
    }

    /**
     * @return Returns the machines.
     */
    public List getMachines() {
        // Returns the held list itself, not a copy.
        return machines;
    }
    
    /**
     * @param machines The machines to set.
     */
    public void setMachines(List machines) {
        // Does not run verify; a null list set here is tested only when marshal next calls verify.
        this.machines = machines;
    }
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        // Appends the list's own string form, so each element's toString appears in the log line.
        return new StringBuffer().append("FindMachinesReply machines=").append(machines)
            .toString();
    }
}
