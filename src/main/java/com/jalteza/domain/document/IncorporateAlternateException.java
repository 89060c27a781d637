/*
 * Reports why an alternate could not be incorporated into its master, through an int reason from
 * the REASON constants and the object the check failed on.
 */
package com.jalteza.domain.document;

import com.jalteza.exception.ApplicationException;

public class IncorporateAlternateException extends ApplicationException {
	
	/**
	 * Codes run from 0 to 11; the constructor does not check the reason, so it accepts any int.
	 */
	public static final int REASON_DOCUMENT_NOT_ALTERNATE_TODO = 0 ;
	public static final int REASON_NOT_SEEN_LATEST_ALTERNATE = 1 ;
	public static final int REASON_LATEST_KNOWN_ALTERNATE_NOT_RATIFIED = 2 ;
	public static final int REASON_NO_LATEST_KNOWN_MASTER = 3 ;
	public static final int REASON_LATEST_KNOWN_MASTER_NOT_RATIFIED = 4 ;
	public static final int REASON_CAN_NOT_EDIT_MASTER = 5 ;
	public static final int REASON_LATEST_MASTER_IN_TEMP_DIR = 6 ;
	public static final int REASON_LATEST_MATER_ARCHIVED = 7 ;
	public static final int REASON_LATEST_MASTER_READ_ONLY = 8 ;
	public static final int REASON_LATEST_MASTER_MODIFIED = 9 ;
	public static final int REASON_LATEST_MASTER_NOT_ON_DISK = 10 ;
	public static final int REASON_LATEST_MASTER_NOT_FOUND = 11 ;
	
	private int reason ;
	
	private Object failedOn ;
	/**
	 * Implicitly calls the no-argument ApplicationException constructor, so no message or cause is
	 * set here; callers read getReason and getFailedOn instead.
	 */
	public IncorporateAlternateException(int reason, Object failedOn) {
		
		this.reason = reason ;
		this.failedOn = failedOn ;
	}
	
	public int getReason() {
		
		return reason ;
		
	}
	
	public Object getFailedOn() {
		
		return failedOn ;
		
	}

}
