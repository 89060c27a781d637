/*
 * Declares read access to a file, its version, its save time and whether it is tracked.
 */
package com.jalteza.domain.document;

import java.io.File;

public interface MakeMasterFileInfo {
	
	public VersionEntity getVersion() ;
	
	public File getFile() ;
	
	public long getSaveTime() ;
	
	public boolean isTracked() ;

}
