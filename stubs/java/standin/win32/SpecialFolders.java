/*
 * Stand-in for the Windows special folders (CSIDL values) of the "Win32" library stand-in. The
 * user's folders follow the XDG user directories under the home directory (Documents, Desktop,
 * Music...); the Windows-only ones (Windows, Program Files, the All Users folders...) lie under
 * the stand-in's root, the system property win32.root or ~/.local/share/win32-standin. Every CSIDL
 * gets a path of its own; none is made on disk here.
 */
package standin.win32;

import java.io.File;

class SpecialFolders
{
    private static String home()
    {
        return System.getProperty("user.home");
    }

    private static String root()
    {
        String root = System.getProperty("win32.root");
        return root != null ? root : home() + "/.local/share/win32-standin";
    }

    static String path(int csidl)
    {
        String home = home();
        String root = root();
        switch (csidl & 0xFF)
        {
            case 0x00: // CSIDL_DESKTOP
            case 0x10: // CSIDL_DESKTOPDIRECTORY
                return home + "/Desktop";
            case 0x02: return home + "/.local/share/applications";       // CSIDL_PROGRAMS
            case 0x05: return home + "/Documents";                       // CSIDL_PERSONAL
            case 0x06: return root + "/Favorites";                       // CSIDL_FAVORITES
            case 0x07: return home + "/.config/autostart";               // CSIDL_STARTUP
            case 0x08: return root + "/Recent";                          // CSIDL_RECENT
            case 0x09: return root + "/SendTo";                          // CSIDL_SENDTO
            case 0x0A: return home + "/.local/share/Trash/files";        // CSIDL_BITBUCKET
            case 0x0B: return root + "/Start Menu";                      // CSIDL_STARTMENU
            case 0x0D: return home + "/Music";                           // CSIDL_MYMUSIC
            case 0x0E: return home + "/Videos";                          // CSIDL_MYVIDEO
            case 0x14: return "/usr/share/fonts";                        // CSIDL_FONTS
            case 0x15: return home + "/Templates";                       // CSIDL_TEMPLATES
            case 0x19: return root + "/All Users/Desktop";               // CSIDL_COMMON_DESKTOPDIRECTORY
            case 0x1A: return home + "/.config";                         // CSIDL_APPDATA
            case 0x1C: return home + "/.local/share";                    // CSIDL_LOCAL_APPDATA
            case 0x20: return home + "/.cache";                          // CSIDL_INTERNET_CACHE
            case 0x23: return root + "/All Users/Application Data";      // CSIDL_COMMON_APPDATA
            case 0x24: return root + "/Windows";                         // CSIDL_WINDOWS
            case 0x25: return root + "/Windows/system32";                // CSIDL_SYSTEM
            case 0x26: return root + "/Program Files";                   // CSIDL_PROGRAM_FILES
            case 0x27: return home + "/Pictures";                        // CSIDL_MYPICTURES
            case 0x28: return home;                                      // CSIDL_PROFILE
            case 0x2E: return root + "/All Users/Documents";             // CSIDL_COMMON_DOCUMENTS
            default: return root + "/CSIDL_" + (csidl & 0xFF);
        }
    }

    static String displayName(int csidl)
    {
        switch (csidl & 0xFF)
        {
            case 0x00:
            case 0x10:
            case 0x19: return "Desktop";
            case 0x05: return "My Documents";
            case 0x0A: return "Recycle Bin";
            case 0x11: return "My Computer";
            case 0x12: return "My Network Places";
            case 0x0D: return "My Music";
            case 0x0E: return "My Videos";
            case 0x27: return "My Pictures";
            default: return new File(path(csidl)).getName();
        }
    }
}
