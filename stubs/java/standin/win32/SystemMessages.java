/*
 * Stand-in for FormatMessage(FORMAT_MESSAGE_FROM_SYSTEM) (part of the "Win32" library stand-in):
 * the text of the Win32 error codes and storage HRESULTs the compound-document calls return, with
 * %1 replaced by the insert.
 */
package standin.win32;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a fixed set of Win32 error codes and HRESULTs to their English text and fills in the %1
 * insert.
 */
class SystemMessages
{
    private static final Map messages = new HashMap();

    static
    {
        put(0, "The operation completed successfully.");
        put(2, "The system cannot find the file specified.");
        put(3, "The system cannot find the path specified.");
        put(5, "Access is denied.");
        put(6, "The handle is invalid.");
        put(32, "The process cannot access the file because it is being used by another process.");
        put(0x80004005, "Unspecified error");
        put(0x80070005, "Access is denied.");
        put(0x8007000E, "Not enough storage is available to complete this operation.");
        put(0x80030002, "%1 could not be found.");
        put(0x80030003, "The path %1 could not be found.");
        put(0x80030005, "Access Denied.");
        put(0x8003001D, "A disk error occurred during a write operation.");
        put(0x8003001E, "A disk error occurred during a read operation.");
        put(0x80030020, "A share violation has occurred.");
        put(0x80030021, "A lock violation has occurred.");
        put(0x80030050, "%1 already exists.");
        put(0x800300FB, "The file %1 is not a valid compound file.");
        put(0x800300FC, "The name %1 is not valid.");
        put(0x80030103, "Illegal write of non-simple property to simple property set.");
    }

    private static void put(int code, String text)
    {
        messages.put(Integer.valueOf(code), text);
    }

    static String format(int messageID, String insert)
    {
        String text = (String) messages.get(Integer.valueOf(messageID));
        if (text == null)
            text = "Unknown error 0x" + Integer.toHexString(messageID) + ".";
        return text.replace("%1", insert == null ? "" : insert);
    }
}
