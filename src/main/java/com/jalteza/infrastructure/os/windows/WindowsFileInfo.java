/*
 * Maps file system paths of special Windows folders to their shell display names. The first
 * constructed instance fills a static list, shared by all instances, of {path, display name} pairs
 * for My Documents, the user and common desktops, and the two recycle bin folder markers.
 * fixupDisplayPath scans that list in order and rewrites the path using the first entry found in
 * it, so an instance must exist before the list can be used. Recycle bin matches are confirmed by
 * isInRecycleBin, which needs a hidden folder on disk. getDisplayNameFile and isInHiddenFolder are
 * separate single-file helpers.
 */
package com.jalteza.infrastructure.os.windows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WindowsFileInfo
{
	private static final Logger logger = Logger.getLogger(WindowsFileInfo.class);
	
	/**
	 * Matched as a plain substring anywhere in a path.
	 */
	private static String recycleBinIdentifier = "RECYCLER";
	/**
	 * Unlike the other marker, this one is also searched in the upper-cased path.
	 */
	private static String recycleBinIdentifierTabletPC = "RECYCLED";
	/**
	 * Each entry is a String[2] of {path or marker, display name}; order decides which entry wins
	 * in fixupDisplayPath.
	 */
	private static List	searchList = null;

	public WindowsFileInfo()
	{
		createSearchList();
	}

	private void createSearchList()
	{
		if (searchList == null)
		{
			searchList = new ArrayList(4);

			Win32 win32 = new Win32Impl();

			// 5 = CSIDL_PERSONAL (My Documents)
			final String myDocumentsPath = getCSIDLPath(5, win32);
			final String myDocumentsDisplayPath = getDisplayName(5, win32);
			searchList.add(new String[] {myDocumentsPath, myDocumentsDisplayPath});

			// 16 = CSIDL_DESKTOPDIRECTORY, 25 = CSIDL_COMMON_DESKTOPDIRECTORY
			final String desktopPath = getCSIDLPath(16, win32);
			final String desktopPathCommon = getCSIDLPath(25, win32);
			final String desktopDisplayPath = getDisplayName(16, win32);
			searchList.add(new String[] {desktopPath, desktopDisplayPath});
			// The common desktop reuses the user desktop's display name, so both show as the same
			// folder.
			searchList.add(new String[] {desktopPathCommon, desktopDisplayPath});

			// 10 = CSIDL_BITBUCKET (Recycle Bin)
			final String recycleBinDisplayPath = getDisplayName(10, win32);
			searchList.add(new String[] {recycleBinIdentifier, recycleBinDisplayPath});
			searchList.add(new String[] {recycleBinIdentifierTabletPC, recycleBinDisplayPath});
		}
	}

	public String getMyDocumentsPath()
	{
		return getCSIDLPath(5, new Win32Impl());
	}

	private String getCSIDLPath(int csidl, Win32 win32)
	{
		return win32.getSpecialFolderPath(csidl);
	}

	private String getDisplayName(int csidl, Win32 win32)
	{
		SHFILEINFO shFileInfo = new SHFILEINFO();
		win32.GetSpecialFolderInfo(csidl, shFileInfo);

		return shFileInfo.getszDisplayName();
	}

	public String fixupDisplayPath(File file)
	{
		try
		{
			// The canonical form resolves relative parts before the substring match; the absolute
			// path is the fallback.
			return fixupDisplayPath(file.getCanonicalPath());
		}
		catch (IOException e)
		{
			logger.warn("Couldn't retrieve canonical path for " + 
					file.getAbsolutePath() + ", using absolute path instead");
			return fixupDisplayPath(file.getAbsolutePath());
		}
	}

	public String fixupDisplayPath(String originalPath)
	{
		String returnValue = originalPath;

		for (int i = 0; i < searchList.size(); i++)
		{
			String[] keyAndValue = (String[]) searchList.get(i);
			String path = keyAndValue[0];
			String displayName = keyAndValue[1];

			// check if originalPath *really* contains the path we're searching for
			int subIndex = originalPath.indexOf(path);
			
			// Check a different case if it's the RECYCLED path
			if ( (subIndex < 0) && ( path.equals(recycleBinIdentifierTabletPC) ) )
			{
				// Upper-casing lets a differently cased folder match, e.g. "C:\Recycled\a" becomes
				// "C:\RECYCLED\A", found at index 3.
				subIndex = originalPath.toUpperCase().indexOf(path);
			}
				
			if (subIndex != -1)
			{
				// Folder entries swap the matched part for the display name, e.g. path "C:\Docs"
				// and original "C:\Docs\a.txt" give display name + "\a.txt".
				if ( !path.equals(recycleBinIdentifier) && !path.equals(recycleBinIdentifierTabletPC) )
				{
					// if it does, subtract it from the original path
					returnValue = displayName + originalPath.substring(subIndex + path.length());
				}
				else if (isInRecycleBin(originalPath))
				{
					// A directory in the bin shows as the bin's display name alone; a file gets
					// the separator and its last name component appended.
					returnValue = displayName;

					// see if [parameter] file is a directory, or a "file"
					// for our purposes "file" just means the object has a
					// file component
					File tempFile = new File(originalPath);
					boolean isFolder = tempFile.isDirectory();

					int lastIndex = originalPath.lastIndexOf(File.separatorChar);
					if ((lastIndex != -1) && (!isFolder))
					{
						returnValue += originalPath.substring(lastIndex);
					}
				}
				// The loop stops at the first entry whose marker appears, even when the recycle
				// bin check fails and the original path is kept.
				break;
			}
		}
		return returnValue;
	}

	public boolean isInRecycleBin(File file)
	{
		return isInRecycleBin(file.getAbsolutePath());
	}

	public boolean isInRecycleBin(String path)
	{
		boolean	returnValue = false;
		// A null path counts as not in the recycle bin.
		if(path == null) return returnValue;

		// Check for the regular recyler bin
		int index = path.indexOf(recycleBinIdentifier);
		if (index != -1)
		{
			// Only the prefix up to the marker's end is checked, so it must be an existing hidden
			// folder, not just a name containing the marker.
			File tempFile = new File(path.substring(0, index + recycleBinIdentifier.length()));
			if (tempFile.exists() && tempFile.isHidden())
			{
				// if it's in fact the 'hidden' recycler bin
				returnValue = true;
			}
		}
		
		// Check for the Tablet PC specific recycler bin
		index = path.toUpperCase().indexOf(recycleBinIdentifierTabletPC);
		// The index comes from the upper-cased string but is applied to the original, with the
		// same positions for ASCII names.
		if (index != -1)
		{
			File tempFile = new File(path.substring(0, index + recycleBinIdentifierTabletPC.length()));
			if (tempFile.exists() && tempFile.isHidden())
			{
				// if it's in fact the 'hidden' recycler bin
				returnValue = true;
			}
		}
		
		return returnValue;
	}

	public File getDisplayNameFile(File file) throws IOException
	{
    	Win32 win32 = new Win32Impl();
		SHFILEINFO shFileInfo = new SHFILEINFO();
		// 512 = SHGFI_DISPLAYNAME
		win32.SHGetFileInfo(file.getAbsolutePath(), 0, shFileInfo, shFileInfo.sizeOf, 512);
		// An empty display name is treated as a failed lookup.
		if (shFileInfo.getszDisplayName().length() == 0)
		{
			throw new IOException("SHGetFileInfo failed for file: " + file);
		}

		// The returned File holds the display name only, not a full path.
		return new File(shFileInfo.getszDisplayName()); 
	}

	public boolean isInHiddenFolder(File file)
	{
		File tempFile = file;
		while (tempFile != null)
		{
			// The parent check skips the root, so only a hidden folder or file below the root
			// returns true.
			if (tempFile.isHidden() && 
				(tempFile.getParent() != null))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Folder IS hidden " + tempFile.getAbsoluteFile());
				}
				return true;
			}
			tempFile = tempFile.getParentFile(); 
		}

		return false;
	}
}
