/*
 * Stand-in for the Windows drive calls (part of the "Win32" library stand-in). Linux has one root
 * and no drive letters, so the stand-in's drives are folders: those named by the system property
 * win32.drives (separated by the path separator), else the user's documents folder (the personal
 * special folder, made if missing). The whole of / is never a drive. GetDriveType reads the file
 * system of the folder from /proc/mounts; QueryDosDevice answers "\Device\" and the mounted
 * device, or "\??\" and the real path for a folder reached through a symbolic link (a mapping, as
 * subst gives).
 */
package standin.win32;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class Drives
{
    static final int DRIVE_NO_ROOT_DIR = 1, DRIVE_REMOVABLE = 2, DRIVE_FIXED = 3, DRIVE_REMOTE = 4, DRIVE_CDROM = 5,
                    DRIVE_RAMDISK = 6;

    static File[] list()
    {
        List drives = new ArrayList();
        String names = System.getProperty("win32.drives");
        if (names != null && names.trim().length() > 0)
        {
            for (String name : names.split(File.pathSeparator))
                if (name.trim().length() > 0)
                    drives.add(new File(name.trim()).getAbsoluteFile());
        }
        else
        {
            File documents = new File(SpecialFolders.path(5));
            documents.mkdirs();
            drives.add(documents);
        }
        return (File[]) drives.toArray(new File[drives.size()]);
    }

    /** {mount point, device, type} of the mount holding path, from /proc/mounts. */
    private static String[] mount(File path)
    {
        String best[] = null;
        try
        {
            String canonical = path.getCanonicalPath();
            for (String line : Files.readAllLines(new File("/proc/mounts").toPath(), StandardCharsets.UTF_8))
            {
                String[] f = line.split(" ");
                if (f.length < 3)
                    continue;
                String point = f[1].replace("\\040", " ");
                boolean holds = canonical.equals(point) || point.equals("/")
                                || canonical.startsWith(point.endsWith("/") ? point : point + "/");
                if (holds && (best == null || point.length() >= best[0].length()))
                    best = new String[] { point, f[0], f[2] };
            }
        }
        catch (IOException e)
        {
            // No mount table: nothing known.
        }
        return best;
    }

    static int type(String rootPathName)
    {
        File root = new File(rootPathName);
        if (!root.isDirectory())
            return DRIVE_NO_ROOT_DIR;
        String[] mount = mount(root);
        if (mount == null)
            return DRIVE_FIXED;
        String fs = mount[2];
        if (fs.startsWith("nfs") || fs.equals("cifs") || fs.equals("smb3") || fs.equals("smbfs") || fs.equals("9p")
                        || fs.equals("fuse.sshfs") || fs.equals("afs"))
            return DRIVE_REMOTE;
        if (fs.equals("iso9660") || fs.equals("udf"))
            return DRIVE_CDROM;
        if (fs.equals("ramfs"))
            return DRIVE_RAMDISK;
        if (fs.equals("vfat") || fs.equals("exfat"))
            return mount[0].startsWith("/media/") || mount[0].startsWith("/run/media/") ? DRIVE_REMOVABLE : DRIVE_FIXED;
        return DRIVE_FIXED;
    }

    static String dosDevice(String deviceName)
    {
        File drive = new File(deviceName);
        if (!drive.exists())
        {
            Win32StandIn.setLastError(Win32StandIn.ERROR_FILE_NOT_FOUND);
            return null;
        }
        try
        {
            String canonical = drive.getCanonicalPath();
            if (!canonical.equals(drive.getAbsolutePath()))
                return "\\??\\" + canonical;
        }
        catch (IOException e)
        {
            // Treated as not mapped.
        }
        String[] mount = mount(drive);
        return "\\Device\\" + (mount == null ? "root" : mount[1]);
    }
}
