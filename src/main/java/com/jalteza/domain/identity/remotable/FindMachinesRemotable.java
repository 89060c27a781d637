/*
 * Authenticated request for machine information that carries nothing beyond what the superclass
 * holds, the client machine id and what it derives from the KeyManager. marshal and the
 * unmarshaling constructor delegate wholly to the superclass, so the stream holds only superclass
 * fields. The static FACTORY keyed by FIND_MACHINES rebuilds instances through the protected
 * constructor. verify is still called on both sending and receipt but checks nothing, since this
 * class adds no fields of its own.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.AuthenticatedRemotable;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.infrastructure.security.KeyManager;

import java.io.IOException;

/**
 * Remotable to find machine information
 */
public class FindMachinesRemotable extends AuthenticatedRemotable {

    public static final RemotableFactory FACTORY = new RemotableFactoryImpl(RemotableTypes.FIND_MACHINES) {
        public Remotable unmarshal(Unmarshaler unmarshaler)
            throws IOException {
            return new FindMachinesRemotable(unmarshaler);
        }
    };

    public FindMachinesRemotable(KeyManager km,
        MachineEntity clientMachine)
    	throws ApplicationException {
    	// Passes the client machine's id to the superclass with the key manager; a null
    	// clientMachine raises NullPointerException here.
    	super(clientMachine.getId(),km);
    }

    protected FindMachinesRemotable(Unmarshaler unmarshaler)
        throws IOException {
        super(unmarshaler);
        verify();
    }

    public void marshal(Marshaler marshaler)
        throws IOException {
        verify();
    	super.marshal(marshaler);
    }

    public int getMarshalingType() {
        return FACTORY.getMarshalingType();
    }

    /**
     * Empty because this class has no field to check; a field added later would need its check
     * here and its matching write in marshal and read in the unmarshaling constructor.
     */
    protected void verify() {
        // Nothing to do
    }
    
    /**
     * 
     * @see com.jalteza.infrastructure.marshal.Remotable#toLogString()
     */
    public String toLogString() {
        return new StringBuffer().append("FindMachines ").append(toSuperLogString())
            .toString();
    }
}
