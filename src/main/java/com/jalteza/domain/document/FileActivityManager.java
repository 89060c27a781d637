/*
 * Declares the recording of open and save activities for a version at a given timestamp, and the
 * retrieval of activity to send to the server or to display.
 */
package com.jalteza.domain.document;

import java.util.List;
import java.util.Set;

public interface FileActivityManager {
	
	
	public FileActivityEntity addFileOpenActivity(VersionEntity versionEntity, long timestamp) ;
	
	public FileActivityEntity addFileSaveActivity(VersionEntity versionEntity, long timestamp) ;
	
	public Set getActivityToSendToServer() ;
	
	public List getActivityToSendToServer(DocumentEntity documentEntity) ;

	public List getActivitiesForDisplay(DocumentEntity document);
	

}
