package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.integration.internal.DisconnectedEditor;

import java.io.File;
import java.io.FileFilter;

// accepts directories, missing paths and existing files of a supported type that are not backup files
class SupportedFileFilter implements FileFilter
{
	/**
	 * Directories are accepted, as are paths that do not exist. Existing files must be a supported
	 * type and not a backup file.
	 */
	public boolean accept( File pathname )
	{
		boolean value = false;
		if ( pathname.isDirectory() || !pathname.exists() )
		{
			value = true;
		}
		else
		{
			if ( DisconnectedEditor.isSupportedFileType( pathname.getAbsolutePath() ) )
			{
				value = !isBackupFile( pathname );
			}
		}
		return value;
	}

	/**
	 * A backup file is one whose name starts with '~'.
	 */
	static boolean isBackupFile( File pathname )
	{
		return pathname.getName().charAt( 0 ) == '~';
	}
}
