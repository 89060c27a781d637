package com.jalteza.infrastructure.network;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.Set;

/**
 * Monitor the local network address for changes
 */
public interface NetworkAddressMonitor
    extends ManagedLifeCycle
{
    /**
     * Get the most recent domain name
     * @return the dns string if there is one
     */
    public String getHostName();

    /**
     * Get a set of network address objects
     * @param refresh - refresh the data before returning
     * @return a Set of NetworkAddress's
     */
    public Set getAddresses (boolean refresh);

    /**
     * Build a string that can be used to reconstruct a list of network addresses
     * @return a String value
     */
    public String getAddressString();

    /**
     * Determine if the address has changed from the last known info
     * @param domainName - the old domain name
     * @param addressString - the old address string
     * @return true if the address info has changed
     */
    public boolean networkAddressChanged (String domainName, String addressString);
}
