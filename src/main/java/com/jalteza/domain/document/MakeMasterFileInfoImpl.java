/*
 * Holds one file's details in two forms: tracked, built from a version, a file and a save time, or
 * untracked, built from a file alone, where version stays null.
 */
package com.jalteza.domain.document;

import com.jalteza.util.Verify;

import java.io.File;

public class MakeMasterFileInfoImpl implements MakeMasterFileInfo {

	private VersionEntity version ;
	
	private File file;
	
	private long saveTime ;
	
	private boolean tracked ;
	
	public MakeMasterFileInfoImpl(VersionEntity version, File file, long saveTime) {
		
		// Both references are required in the tracked form; saveTime is stored as given, without
		// any check.
		Verify.argument(version != null, "version cannot be null.") ;
		Verify.argument(file != null, "file cannot be null.") ;
		
		this.version = version ;
		this.file = file ;
		this.saveTime = saveTime ;
		
		this.tracked = true ;
	}
	
	public MakeMasterFileInfoImpl(File file) {
		
		Verify.argument(file != null, "file cannot be null.") ;
		
		this.file = file ;
		
		this.tracked = false ;
		
		// File.lastModified() returns 0 when the file does not exist or an I/O error occurs, so an
		// untracked entry can carry a save time of 0.
		this.saveTime = file.lastModified() ;
		
	}
	
	public VersionEntity getVersion() {
		
		return version; 
		
	}

	public File getFile() {
		
		return file;
		
	}

	public long getSaveTime() {
		
		return saveTime ;
		
	}

	public boolean isTracked() {
		
		return tracked ;
	}
	
}
