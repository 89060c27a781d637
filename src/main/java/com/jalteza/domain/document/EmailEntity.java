/*
 * Declares an email kept as a FileEntity: header fields as strings, a transit timestamp, its
 * folder by name and by id and name paths, and a sent or received category with a setter for each.
 */
package com.jalteza.domain.document;

public interface EmailEntity extends FileEntity {
	
	public String getBccValue() ;
	
	public String getCcValue() ;
	
	public String getFolderName() ; 
	
	public String getFromValue() ;
	
	public String getSubjectValue() ;
	
	public long getTransitTimestamp() ;
	
	public String getToValue() ;
	
	public boolean isCategoryReceived() ;
	
	public boolean isCategorySent() ;
	
	public void setCategoryReceived() ;
	
	public void setCategorySent() ;

	public String getFolderIdPath() ;
	
	public String getFolderNamePath() ;
	
	public String getProfile() ;
	
	public String getAttachmentFileName() ;
	
	public boolean isAvailableInOutlook() ;

}
