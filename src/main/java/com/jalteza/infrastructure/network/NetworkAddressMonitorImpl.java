/*
 * Tracks the local host name and the set of interface addresses, refreshed through the Win32
 * helper. doStart fetches the EventBus and takes a first reading. networkAddressChanged refreshes
 * again and compares the result with a saved host name and the comma-separated string that
 * getAddressString produces. Each refresh swaps in a freshly built set rather than editing the old
 * one, so a set already handed out by getAddresses is not altered by later refreshes.
 */
package com.jalteza.infrastructure.network;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class NetworkAddressMonitorImpl
    extends ManagedLifeCycleImpl
    implements NetworkAddressMonitor
{
    private InfrastructureContext icontext;
    private String dnsHostName;
    private Set networkAddresses;
    private Win32 win32;
    private EventBus eventBus;

    public NetworkAddressMonitorImpl (InfrastructureContext icontext)
    {
        this.icontext = icontext;
        networkAddresses = new HashSet();
        win32 = new Win32Impl();
    }

    public void doStart()
    {
        // The bus must be looked up before dispacthAddressChanged is called; until doStart runs,
        // eventBus is null.
        eventBus = ( EventBus )icontext.getService (EventBus.class);
        doAddressUpdate();
    }

    public Class getRegistrationKey()
    {
        return NetworkAddressMonitor.class;
    }

    public void setHostName (String dnsHostName)
    {
        this.dnsHostName = dnsHostName;
    }

    public String getHostName()
    {
        return dnsHostName;
    }

    /**
     * forceRefresh is not consulted; this returns the set from the last refresh itself, not a
     * copy.
     */
    public Set getAddresses (boolean forceRefresh)
    {
        return networkAddresses;
    }

    protected synchronized void doAddressUpdate()
    {
        try
        {
            String newDnsHostName = InetAddress.getLocalHost().getHostName();
            Set newNetworkAddresses = new HashSet();
            // Win32 fills the new set; the old one stays intact until the swap below.
            win32.getNetworkInterfaceInfo (newNetworkAddresses);
            boolean changed = !ObjectUtils.equals (newDnsHostName, dnsHostName) ||
                addressesChanged (newNetworkAddresses, networkAddresses);
            dnsHostName = newDnsHostName;
            networkAddresses = newNetworkAddresses;
        }
        catch (UnknownHostException ue)
        {
            // On an unknown host only the name is cleared; the address set keeps its previous
            // value.
            ue.printStackTrace();
            dnsHostName = null;
        }
    }

    public void addAddress (NetworkAddress addr)
    {
        networkAddresses.add (addr);
    }

    /**
     * Construct a string of network addresses
     * suitable for saving
     * @return an address string
     */
    public String getAddressString()
    {
        Verify.state (networkAddresses != null, "Network addresses not yet initialized");

        synchronized (networkAddresses)
        {
            // An empty set yields null, not an empty string, and equalsAddressString treats null
            // as matching an empty set.
            if (networkAddresses.isEmpty())
            {
                return null;
            }

            StringBuffer sbuf = new StringBuffer();

            for (Iterator iter = networkAddresses.iterator(); iter.hasNext();)
            {
                NetworkAddress nad = ( NetworkAddress )iter.next();

                sbuf.append (nad.getAddressString());

                if (iter.hasNext())
                {
                    sbuf.append (",");
                }
            }

            return sbuf.toString();
        }
    }

    public boolean networkAddressChanged (String domainName, String addressString)
    {
        doAddressUpdate();

        // True if either the host name or the address list differs from the saved values after a
        // fresh read.
        return !ObjectUtils.equals (domainName, getHostName()) || !equalsAddressString (addressString);
    }

    boolean equalsAddressString (String addressString)
    {
        if (networkAddresses.isEmpty() && addressString == null)
        {
            return true;
        }

        if (addressString == null)
        {
            return false;
        }

        // A count mismatch decides at once; otherwise each saved token is parsed and searched for
        // linearly, so order does not matter.
        StringTokenizer stok = new StringTokenizer (addressString, ",");
        if (stok.countTokens() != networkAddresses.size())
        {
            return false;
        }

        while (stok.hasMoreTokens())
        {
            // A malformed saved token makes the NetworkAddress constructor fail instead of
            // returning false.
            NetworkAddress nad = new NetworkAddress (stok.nextToken());

            boolean found = false;
            for (Iterator iter = networkAddresses.iterator(); iter.hasNext() && !found;)
            {
                found = nad.equals (iter.next());
            }

            if (!found)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Changed if the sizes differ or any new address has no equal in the old set; e.g. {A,B}
     * against {A,C} is changed because B is not found.
     */
    static boolean addressesChanged (Set newAddresses, Set oldAddresses)
    {
        if (newAddresses.size() != oldAddresses.size())
        {
            return true;
        }

        for (Iterator iter = newAddresses.iterator(); iter.hasNext();)
        {
            NetworkAddress addr = ( NetworkAddress )iter.next();
            boolean found = false;
            for (Iterator oiter = oldAddresses.iterator(); oiter.hasNext() && !found;)
            {
                NetworkAddress caddr = ( NetworkAddress )oiter.next();
                found = caddr.equals (addr);
            }

            if (!found)
            {
                return true;
            }
        }

        return false;
    }

    void dispacthAddressChanged()
    {
        eventBus.dispatchAsynchronousEvent (new NetworkAddressChangedEvent (icontext, this));
    }

}
