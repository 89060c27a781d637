package com.jalteza.infrastructure.os.windows;

/**
 * abID holds a single byte, so only the first byte of the identifier fits in this mapping.
 */
public class ITEMIDLIST
{
    /** The size of this structure, in bytes. */
    public short  cb;

    /** A variable-length element identifier (SHITEMID structure) */
    public final byte[] abID = new byte[1];
}
