package com.jalteza.infrastructure.network;

import com.jalteza.util.Verify;

import java.util.Arrays;
import java.util.StringTokenizer;

public class NetworkAddress
{
    /**
     * Parts are stored as shorts so values 0 to 255 fit unsigned; nothing checks that range.
     */
    private short[] address = new short[4];
    private short[] broadcaseAddress;
    private short[] netmask = new short[4];

    public NetworkAddress()
    {
    }

    public NetworkAddress(String addressString)
    {
        this ();

        Verify.argument (addressString != null, "Address string cannot be null");

        StringTokenizer stok = new StringTokenizer (addressString, ".,/");
        Verify.state (stok.countTokens() == 8, "Address requires 4 address values and 4 mask values");

        // A non-numeric token makes Short.parseShort throw NumberFormatException.
        address[0] = Short.parseShort (stok.nextToken());
        address[1] = Short.parseShort (stok.nextToken());
        address[2] = Short.parseShort (stok.nextToken());
        address[3] = Short.parseShort (stok.nextToken());

        netmask[0] = Short.parseShort (stok.nextToken());
        netmask[1] = Short.parseShort (stok.nextToken());
        netmask[2] = Short.parseShort (stok.nextToken());
        netmask[3] = Short.parseShort (stok.nextToken());
    }

    public void setAddress (
        final int addr0, final int addr1, final int addr2, final int addr3,
        final int mask0, final int mask1, final int mask2, final int mask3)
    {
        // Casting to short keeps only the low 16 bits, so out-of-range ints wrap silently.
        address[0] = ( short ) addr0;
        address[1] = ( short ) addr1;
        address[2] = ( short ) addr2;
        address[3] = ( short ) addr3;
        netmask[0] = ( short ) mask0;
        netmask[1] = ( short ) mask1;
        netmask[2] = ( short ) mask2;
        netmask[3] = ( short ) mask3;
    }

    /**
     * Returns the live array, so a caller's change alters this address and its hash code.
     */
    public short[] getAddress()
    {
        return address;
    }

    public short[] getNetMask()
    {
        return netmask;
    }

    /**
     * nn.nn.nn.nn/nn.nn.nn.nn
     */
    public String getAddressString()
    {
        return new StringBuffer().append(address[0])
            .append(".")
            .append(address[1])
            .append(".")
            .append(address[2])
            .append(".")
            .append(address[3])
            .append("/")
            .append(netmask[0])
            .append(".")
            .append(netmask[1])
            .append(".")
            .append(netmask[2])
            .append(".")
            .append(netmask[3])
            .toString();
    }

    /**
     * Debug form only; its " Addr: " and " Mask:  " labels make it unreadable by the String
     * constructor.
     */
    public String toString ()
    {
        return new StringBuffer()
            .append (" Addr: ")
            .append (address[0])
            .append (".")
            .append (address[1])
            .append (".")
            .append (address[2])
            .append (".")
            .append (address[3])
            .append (" Mask:  ")
            .append (netmask[0])
            .append (".")
            .append (netmask[1])
            .append (".")
            .append (netmask[2])
            .append (".")
            .append (netmask[3])
            .toString();
    }

    public boolean equals (Object obj)
    {
        if (obj != null && obj instanceof NetworkAddress)
        {
            NetworkAddress cmp = ( NetworkAddress ) obj;
            return address[0] == cmp.address[0]
                && address[1] == cmp.address[1]
                && address[2] == cmp.address[2]
                && address[3] == cmp.address[3]
                && netmask[0] == cmp.netmask[0]
                && netmask[1] == cmp.netmask[1]
                && netmask[2] == cmp.netmask[2]
                && netmask[3] == cmp.netmask[3];
        }

        return false;
    }

    public int hashCode ()
    {
        // Combines the same arrays that equals compares, so equal addresses hash alike.
        return 31 * Arrays.hashCode (address) + Arrays.hashCode (netmask);
    }
}
