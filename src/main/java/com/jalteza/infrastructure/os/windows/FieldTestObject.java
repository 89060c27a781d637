package com.jalteza.infrastructure.os.windows;

/**
 * Holds fields with known values, used by the native library to test its access
 * to the fields of Java objects and classes.
 */

class FieldTestObject
{
    public static final byte ADDEND = 3;

    /**
     * The instance and static fields hold the same values (1, false, true, 10, 20, 30, 40, 50, 60,
     * 70). The native test checks against these known values, so changing one here means changing
     * it there too.
     */
    public int[]      iarray = { 1 };
    public boolean    zf     = false;
    public boolean    zt     = true;
    public byte       b      = 10;
    public char       c      = 20;
    public short      s      = 30;
    public int        i      = 10 * 4;
    public long       j      = 5 * 10;
    public float      f      = (float) (6.0 * 10);
    public double     d      = 7.0 * 10;
    public byte[]     barray = { 2 };

    static public int[]      s_iarray = { 1 };
    static public boolean    s_zf     = false;
    static public boolean    s_zt     = true;
    static public byte       s_b      = 10;
    static public char       s_c      = 20;
    static public short      s_s      = 30;
    static public int        s_i      = 40;
    static public long       s_j      = 50;
    static public float      s_f      = 60;
    static public double     s_d      = 70;
}
