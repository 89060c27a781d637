package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * <p>{@inheritDoc}</p>
 * <p>The following steps are used to scan drives:</p>
 * <ol>
 * <li>Calls win32 API for a list of drives for the system</li>
 * <li>for each drive retrieved from API check for mappings (virtual to real)</li>
 * <li>log all system drives and mappings for the troubleshooter (if logging is set to debug)</li>
 * </ol>
 * <p>Note: The scan is performed in the constructor of this object</p>
 */
public class DriveScannerImpl implements DriveScanner
{
   private static final Logger logger = Logger.getLogger(DriveScannerImpl.class);

   private static final int MAX_DRIVES = 26;
   private static final File[] FILE_ARRAY_TYPE = new File[0];
   /**
    * Indexed directly by the GetDriveType result, so the order must follow win32 codes 0 to 6;
    * padding aligns the log columns.
    */
   private static final String[] DRIVE_TYPES = {
      // 0 (win32 UNKNOWN)
      "UNKNOWN    ",
      // 1 (win32 NO_ROOT_DIR)
      "NO_ROOT_DIR",
      // 2 (win32 REMOVABLE)
      "REMOVABLE  ",
      // 3 (win32 FIXED)
      "FIXED      ",
      // 4 (win32 REMOTE)
      "REMOTE     ",
      // 5 (win32 CDROM)
      "CDROM      ",
      // 6 (win32 RAMDISK)
      "RAMDISK   "
   };

   private Win32 win32;
   private HashMap driveMappings = new HashMap(MAX_DRIVES);
   private ArrayList fixedDrives = new ArrayList(MAX_DRIVES);

   /**
    * Create a drive scanner using the default win32 implementation.
    */
   public DriveScannerImpl()
   {
      this(new Win32Impl());
   }

   /**
    * Create a DriveScannner backed by the specified Win32 implementation.
    *
    * @param win32 Win32 implementation to support the DriveScannerImpl
    * @pre win32 != null
    */
   public DriveScannerImpl(Win32 win32)
   {
      this.win32 = win32;

      // Drives are scanned once here; drives added or remapped later are not seen.
      scanDrives();
   }

   /**
    * Sorts the system drives into fixed drives and mapped drives.
    */
   private void scanDrives()
   {
      StringBuffer log = new StringBuffer("System Drives:\n");

      File systemDrives[] = win32.listDrives();
      for (int i = 0; i < systemDrives.length; i++)
      {
         boolean used = false;
         String path = systemDrives[i].getAbsolutePath();
         // 3 is the win32 FIXED drive type
         if (win32.GetDriveType(path) == 3)
         {
            // A fixed drive whose DOS device is not a \Device path is kept as a mapping, not
            // listed as a fixed drive.
            if (isMappedDrive(path))
            {
               String mapping = getMapping(path);
               // QueryDosDevice may report the mapping with a \??\ prefix; strip it.
               if (mapping.startsWith("\\??\\"))
               {
                  // e.g. "\??\C:\work" becomes "C:\work".
                  mapping = mapping.substring(4);
               }

               // Keyed by the root's absolute path, e.g. "D:\", which resolvePath relies on.
               driveMappings.put(path, mapping);
            }
            else
            {
               used = true;
               fixedDrives.add(systemDrives[i]);
            }
         }

         // logDrive queries the drive type and mapping again, so it runs only at debug level.
         if (logger.isDebugEnabled())
         {
            logDrive(path, log, used);
         }
      }

      logger.debug(log);
   }

   /**
    * {@inheritDoc}
    */
   public File[] getFixedDrives()
   {
      // A new array each call when drives exist; with none, the shared zero-length array is
      // returned.
      return (File[]) fixedDrives.toArray(FILE_ARRAY_TYPE);
   }

   /**
    * {@inheritDoc}
    */
   public File resolvePath(File path)
   {
      // The mapped drive's root path is the key, e.g. "D:\". With D:\ mapped to C:\work,
      // D:\a\b.txt resolves to C:\work\a\b.txt.
      String absolutePath = path.getAbsolutePath();
      for (Iterator drives = driveMappings.keySet().iterator(); drives.hasNext();)
      {
         String drive = (String) drives.next();
         if (absolutePath.startsWith(drive) && (drive.endsWith(File.separator)
             || absolutePath.length() == drive.length() || absolutePath.charAt(drive.length()) == File.separatorChar))
         {
            return new File((String) driveMappings.get(drive), absolutePath.substring(drive.length()));
         }
      }
      return path;
   }

   /**
    * Is this drive path a mapped drive that needs special handling?
    *
    * @param drive the drive path to test
    * @return true if it is mapped, otherwise false
    * @pre drive != null
    */
   private boolean isMappedDrive(String drive)
   {
      return !getMapping(drive).startsWith("\\Device");
   }

   /**
    * Gets the mapping for the specified drive.
    * @param drive the drive path to get the mapping of
    * @return the mapping for the drive
    * @pre drive != null
    */
   private String getMapping(String drive)
   {
      // QueryDosDevice expects the bare drive name, e.g. "D:" not "D:\".
      if (drive.charAt(drive.length() - 1) == '\\')
      {
         drive = drive.substring(0, drive.length() - 1);
      }
      return win32.QueryDosDevice(drive);
   }

   /**
    * Appends drive to log buffer, optionally prepending a '*' if consumed.
    *
    * @param drive the drive path
    * @param log the buffer to put the drive in
    * @param consumed true if the drive is consumed (just a marker), otherwise false
    */
   private void logDrive(String drive, StringBuffer log, boolean consumed)
   {
      log.append(consumed ? "*" : " ");
      log.append(drive);
      log.append(' ');
      log.append(DRIVE_TYPES[win32.GetDriveType(drive)]);
      log.append(" --> ");
      log.append(getMapping(drive));
      log.append('\n');
   }
}
