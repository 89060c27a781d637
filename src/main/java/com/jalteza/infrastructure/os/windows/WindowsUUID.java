/*
 * Holds a UUID in the Windows four-field layout, filled by WindowsUUIDFactory, and renders it as
 * standard text or as 16 bytes.
 */
package com.jalteza.infrastructure.os.windows;

public class WindowsUUID
{
	public int Data1;
	public int Data2;
	public int Data3;
	/**
	 * Its 8 bytes are copied unchanged into bytes 8 to 15 of getBytes.
	 */
	public final byte[] Data4 =  new byte[8];

	/**
	 * Package-private, so instances come from inside the package.
	 */
	WindowsUUID()
	{
	}

	/**
	 * Groups are zero-padded to the standard 8-4-4-4-12 form. A Data4 byte 0x0A prints as "0a".
	 */
	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
	
		buf.append(String.format("%08x", Data1) + '-');
		// Masking to 16 bits stops sign extension, so -1 prints "ffff", not "ffffffff".
		buf.append(String.format("%04x", Data2 & 0xFFFF) + '-');
		buf.append(String.format("%04x", Data3 & 0xFFFF) + '-');
		buf.append(String.format("%02x", toIntValue(Data4[0])));
		buf.append(String.format("%02x", toIntValue(Data4[1])) + '-');
		buf.append(String.format("%02x", toIntValue(Data4[2])));
		buf.append(String.format("%02x", toIntValue(Data4[3])));
		buf.append(String.format("%02x", toIntValue(Data4[4])));
		buf.append(String.format("%02x", toIntValue(Data4[5])));
		buf.append(String.format("%02x", toIntValue(Data4[6])));
		buf.append(String.format("%02x", toIntValue(Data4[7])));

		return buf.toString();		
	}

    public byte[] getBytes()
    {
    	byte [] bytes = new byte[16];

		//big edian
		bytes[0]  = getByte(Data1, 3);
		bytes[1]  = getByte(Data1, 2);
		bytes[2]  = getByte(Data1, 1);
		bytes[3]  = getByte(Data1, 0);

		bytes[4]  = getByte(Data2, 1);
		bytes[5]  = getByte(Data2, 0);
    
		bytes[6]  = getByte(Data3, 1);
		bytes[7]  = getByte(Data3, 0);

		for(int i = 0; i < Data4.length; i++)
			bytes[i + 8] = Data4[i];

    	return bytes;
    }

    private byte getByte(int value, int byteNumber)
    {
    	// For value 0x12345678 and byteNumber 2, shifting by 16 and masking yields 0x34.
    	return (byte)((value >>> (byteNumber * 8)) & 0xFF);
    }

    private int toIntValue(byte bite)
    {
    	// Gives 0 to 255, so (byte)0xF0, which is -16, becomes 240 and prints "f0".
    	return ((int)bite & 0xFF);
    }
}
