package com.jalteza.infrastructure.ui.util;

import com.jalteza.infrastructure.os.windows.SHFILEOPSTRUCT;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import standin.win32.Icons;

public class WindowsFileSystem {
    private static final String myComputerCLSID = "20D04FE0-3AEA-1069-A2D8-08002B30309D";
    private static final String myNetworkPlacesCLSID = "208D2C60-3AEA-1069-A2D7-08002B30309D"; 
    private static FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    private static final String systemFolder = "System Folder";
    private static final String compressedZippedFolder = "Compressed (zipped) Folder";
    
    // these need to be the same names as in WindowsImageCache.java
    public static final String desktop = "Desktop";
    public static final String myDocuments = "My Documents";
    public static final String myComputer = "My Computer";
    public static final String myNetworkPlaces = "My Network Places";
    
    /**
     * Returns only the root whose system folder name is Desktop, as a one-element array, or null
     * when no root matches. getSystemFolderName rejects any root that is not a system folder, so
     * each root visited must pass isSystemFolder.
     */
    public static File[] getFileSystemRoots() {
        File[] fileList = fileSystemView.getRoots();
        for( int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            if( getSystemFolderName(file).equals(desktop)) {
                File[] files = { fileList[i] };
                return files;
            }
        }
        return null;
    }
    
    public static File getMyDocumentsFolder() {
        // The folder is built from user.home and the fixed name; whether it exists is not checked.
        String rootPath = System.getProperty("user.home");
        return new File (rootPath, myDocuments);
    }

    public static boolean isSystemFolder( File file) {
        String type = fileSystemView.getSystemTypeDescription(file);
        // && binds tighter than ||, so this is true for a "System Folder" type, or for a directory
        // whose type description is empty.
        if (systemFolder.equals(type) || "".equals(type) && file.isDirectory() ) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isCompressedZippedFolder( File file) {
        String type = fileSystemView.getSystemTypeDescription(file);
        if (compressedZippedFolder.equals(type)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the name of a system folder. If not found, the localized name is returned
     * @param file The system file 
     * @return The name of a system folder.
     */
    public static String getSystemFolderName( File file) {
        Verify.argument( file != null, "file cannot be null");
        Verify.argument( isSystemFolder(file), "file must be a system folder");

        // The checks run in a fixed order: Desktop by display name, then the My Computer CLSID in
        // the file name, then My Documents by display name, then the My Network Places CLSID. If
        // none matches, the localized display name is returned unchanged.
        String systemDisplayName = fileSystemView.getSystemDisplayName(file);
        if (systemDisplayName.equals(desktop)) {
            return desktop;
        } 
        // pull the clsid out of the name to determine the right thing
        if ( file.getName().indexOf(myComputerCLSID) > -1) {
            return myComputer;
        }
        
        // This display name is read from a File rebuilt from the path, not from the object passed
        // in.
        File tempFile = new File(file.getPath());
        if (fileSystemView.getSystemDisplayName(tempFile).equals(myDocuments)) {
            return myDocuments;
        }
        if ( file.getName().indexOf(myNetworkPlacesCLSID) > -1) {
            return myNetworkPlaces;
        }
        
        return systemDisplayName;
    }
    
    public static String getSystemDisplayName( File file) {
        if (file == null)
            return null;
        return fileSystemView.getSystemDisplayName(file);
    }
    
    public static boolean isTraversable(File file) {
        Verify.argument( file != null, "file cannot be null");
        return fileSystemView.isTraversable(file);
    }
    
    public static Image createImageFromIconHandle( Display display, int iconHandle) {
        // The returned Image is a new SWT resource that the caller must dispose.
        Image newImage = new Image(display, Icons.imageData(iconHandle));
        return newImage;
    }

    /**
     * Finds the equivalent file of child to file within the parent. This is because getting fields from a file may
     * not get you the same values of fields getting from listFiles.  For instance, if you want the parent directory
     * of a given file, you may not get the same result as if you did a listFile on it's parent.
     * 
     * @param parent The parent of child to check.
     * @param origChild The initial file to check.
     * @return Either the corresponding file in the parent (from listFiles) or the passed in child if not found.
     */
    public static File makeChildFileLikeParent(File parent, File origChild) {
       // Paths are compared canonically where possible, falling back to the absolute path when
       // canonicalization throws.
       String originalPath = null;
       try {
           originalPath = origChild.getCanonicalPath();
       } catch (IOException e) {
           originalPath = origChild.getAbsolutePath();
       }
       File[] childrenFiles = parent.listFiles();
       for (int i = 0; i < childrenFiles.length; ++i) {
           File childFile = childrenFiles[i];
           String childPath = null;
           try {
               childPath = childFile.getCanonicalPath();
           } catch (IOException e) {
               childPath = childFile.getAbsolutePath();
           }
           // The first child that is equal to origChild or has the same path wins.
           if (childFile.equals(origChild) || originalPath.equals(childPath)) {
               return childFile;
           }
       }
       return origChild;
   }
   
   public static boolean moveFile(String source, String destination, Win32 win32, int handle) {
       String[] sourceArray = { source };
       String[] destinationArray = { destination };
       
       return moveFiles(sourceArray, destinationArray, win32, handle);
   }
   public static boolean moveFiles (String[] source, String[] destination, Win32 win32, int handle) {
       // Null or empty arrays return false without calling the shell.
       if (null == source || 0 == source.length || null == destination || 0 == destination.length) {
           return false;
       }
       SHFILEOPSTRUCT fileOpStruct = new SHFILEOPSTRUCT();
       fileOpStruct.hWnd = handle;
       // move operation
       fileOpStruct.wFunc = 1;
       fileOpStruct.setpFrom(source);
       fileOpStruct.setpTo(destination);
       fileOpStruct.fFlags = 0;
       fileOpStruct.fFlags |= 8;
       // A single destination serves every source. With more than one destination, the counts must
       // match one-to-one or false is returned before the call.
       if (1 < destination.length) {
        if (source.length != destination.length) {
            return false;
        }
        // one destination per source file
        fileOpStruct.fFlags |= 1;
       }
       int result = win32.SHFileOperation(fileOpStruct);
       // SHFileOperation returns 0 on success, so any other value reports false.
       return 0 == result;
   }
   
   public static boolean copyFile (String source, String destination, Win32 win32, int handle) {
       String[] sourceArray = { source };
       String[] destinationArray = { destination };
       
       return copyFiles (sourceArray, destinationArray, win32, handle);
   }
   public static boolean copyFiles (String[] source, String[] destination, Win32 win32, int handle) {
       if (null == source || 0 == source.length || null == destination || 0 == destination.length) {
           return false;
       }
       SHFILEOPSTRUCT fileOpStruct = new SHFILEOPSTRUCT();
       fileOpStruct.hWnd = handle;
       // copy operation
       fileOpStruct.wFunc = 2;
       fileOpStruct.setpFrom(source);
       fileOpStruct.setpTo(destination);
       fileOpStruct.fFlags = 0;
       fileOpStruct.fFlags |= 8;
       // The pairing rules here are the same as in moveFiles.
       if (1 < destination.length) {
        if (source.length != destination.length) {
            return false;
        }
        // one destination per source file
        fileOpStruct.fFlags |= 1;
       }
       int result = 0;
       try {
        result = win32.SHFileOperation(fileOpStruct);
       } catch (Throwable e) {
        System.out.println ("copyFilesException error: " + e.getMessage());
        return false;
       }
       return 0 == result;
   }
   
   public static boolean deleteFile (String source, boolean allowUndo, Win32 win32, int handle) {
       String[] stringArray = { source };
       return deleteFiles (stringArray, allowUndo, win32, handle);
   }
   public static boolean deleteFiles (String[] source, boolean allowUndo, Win32 win32, int handle) {
       SHFILEOPSTRUCT fileOpStruct = new SHFILEOPSTRUCT();
       fileOpStruct.hWnd = handle;
       // delete operation
       fileOpStruct.wFunc = 3;
       fileOpStruct.setpFrom(source);
       // Delete has no destination.
       fileOpStruct.pTo = null;
       fileOpStruct.fFlags = 0;
       fileOpStruct.fFlags |= 8;
       if (allowUndo) {
           // allow undo
           fileOpStruct.fFlags = 64;
       }
       int result = win32.SHFileOperation(fileOpStruct);
       return 0 == result;
   }
}
