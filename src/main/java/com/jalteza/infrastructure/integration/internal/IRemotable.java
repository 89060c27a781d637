package com.jalteza.infrastructure.integration.internal;

import java.rmi.RemoteException;

/**
 * Method names are capitalised as declared. Implementations must use exactly these names to
 * satisfy the interface.
 */
public interface IRemotable {

    /**
     * Notifies the NextSpace application that this application is ready to
     * receive notifications and commands.
     * 
     * @exception RemoteException If a failure occurred due to the use
     * remote connection.
     */
    public void Connect(String uri) throws RemoteException;

    /**
     * Notifies the NextSpace application that this application is no longer
     * ready to receive notifications or commands.
     * 
     * @exception RemoteException If a failure occurred due to the use
     * remote connection.
     */
    public void Disconnect(String uri) throws RemoteException;
}
