package com.jalteza.infrastructure.os.windows;

/**
 * Maps the following Win32 structure:
 *
 *  typedef struct _SHFILEINFO {
 *  HICON hIcon;
 *  int   iIcon;
 *  DWORD dwAttributes;
 *  TCHAR szDisplayName[MAX_PATH];
 *  TCHAR szTypeName[80];
 *  } SHFILEINFO;
 */
public class SHFILEINFO
{
    private static final int TYPE_SIZE = 80;

    public int  hIcon;
    public int  iIcon;
    public int  dwAttributes;
    /**
     * 260 is MAX_PATH from the native structure.
     */
    public final char[] szDisplayName = new char[260];
    /**
     * With the 12 bytes and the 260 display-name chars, sizeOf comes to 12 + 260 + 80 = 352,
     * counting array lengths in chars.
     */
    public final char[] szTypeName    = new char[TYPE_SIZE];

    // 12 bytes for hIcon, iIcon and dwAttributes, plus the lengths of both character arrays
    public final int sizeOf = 12 +
                        szDisplayName.length +
                        szTypeName.length;

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("hIcon = " + hIcon + "\n");
        buf.append("iIcon = " + iIcon + "\n");
        buf.append("dwAttributes = " + dwAttributes + "\n");
        // Prints the whole arrays, trailing nulls included. The getters return only the text
        // before the first null.
        buf.append("szDisplayName = " + new String(szDisplayName) + "\n");
        buf.append("szTypeName = " +  new String(szTypeName) + "\n");


        return buf.toString();
    }

    /**
     * Return just the displayname up to the first null character,
     * without the trailing array of zeros
     *
     * @return the display name for the file info
     */
    public String getszDisplayName()
    {
        return createString(szDisplayName);

    }

    /**
     * Return just the typename and ignore any extra nulls
     *
     * @return the type name of the file info
     */
    public String getszTypeName()
    {
        return createString(szTypeName);
    }


    /**
     * Stops at the first null. An array with no null yields all its chars, and one starting with
     * null yields "".
     */
    private String createString(char[] charArray)
    {
        StringBuffer buf = new StringBuffer();
        for (int i=0; i < charArray.length; i++)
        {
            if (charArray[i] != (char)0)
             buf.append(charArray[i]);
            else
                break;
        }
        return buf.toString();
    }
}
