/*
 * Defines a fixed set of file and folder states as typed constants; because the constructor is
 * private and equals is not overridden, states are compared by identity with ==.
 */
package com.jalteza.domain.document;

public final class FileState {

	public static final FileState FILE_UNSUPPORTED = new FileState("FILE_UNSUPPORTED") ;
	
	public static final FileState FILE_UNTRACKED = new FileState("FILE_UNTRACKED") ;
	
	public static final FileState FILE_TRACKED = new FileState("FILE_TRACKED") ;
	
	public static final FileState FILE_WORKSPACE_UNSUPPORTED = new FileState("FILE_WORKSPACE_UNSUPPORTED") ;
	
	public static final FileState FILE_WORKSPACE_SUPPORTED = new FileState("FILE_WORKSPACE_SUPPORTED") ;

	public static final FileState FOLDER_WORKSPACE_ROOT_ACTIVE = new FileState("FOLDER_WORKSPACE_ROOT_ACTIVE") ;

	public static final FileState FOLDER_WORKSPACE_ROOT_DORMANT = new FileState("FOLDER_WORKSPACE_ROOT_DORMANT") ;

	public static final FileState FOLDER_WORKSPACE_SUBFOLDER = new FileState("FOLDER_WORKSPACE_SUBFOLDER") ;

	public static final FileState FOLDER_NON_WORKSPACE = new FileState("FOLDER_NON_WORKSPACE") ;
	
	private final String name ;
	
	/**
	 * Private, so the nine constants above are the only instances.
	 */
	private FileState(String name) {
		
		this.name = name ;
		
	}
	
	
	/**
	 * Returns the name given at construction, for example "FILE_TRACKED" for
	 * FileState.FILE_TRACKED.
	 */
	public String toString() {
		
		return name ;
		
	}

}
