/*
 * Declares a file that belongs to a document version, with EmailEntity as one kind of it. Its
 * location is kept as a URI string that can be set from a String, a URI or a File. It exposes the
 * owning document and version both as entities and as Identifiers. It also offers status tests
 * such as deleted, archived, untracked, temporary, open and modified, and helpers that stage or
 * copy its contents into a File.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.CategoryEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public interface FileEntity extends CategoryEntity {
	
	public Identifier getAnchorDocumentId() ;
	
	public void setAnchorDocumentId(Identifier anchorDocumentId) ;
	
	public DocumentEntity getDocument() ;
	
	public void setDocument(DocumentEntity document);
	
	public VersionEntity getVersion() ;
	
	public void setVersion(VersionEntity version);

	public Identifier getDocumentId() ;
	
	public void setDocumentId(Identifier documentId) ;

	public Identifier getVersionId() ;
	
	public void setVersionId(Identifier versionId) ;
	
	/**
	 * The three setUri overloads accept a String, a URI or a File, while getUri returns a String.
	 */
	public String getUri() ;
	
	public void setUri(String uri) ;
	
	public void setUri(URI uri) ;
	
	public void setUri(File file) ;
	
	public String getPath() ;

	public String getName() ;
	
	public boolean isCategoryArchived() ;

	public long getTimestamp() ;

	public void setTimestamp(long timestamp) ;
	
	public boolean isLatestRatifiedVersion() ;
	
	public boolean isOsFile() ;
	
	public boolean isEmail() ;

	public boolean isTemporary() ;
	
	public void setIsTemporary(boolean value) ;
	
	public void open() ;
	
	public boolean isAvailable() ;
	
	public boolean isReachable() ;
	
	public boolean isVisible() ;
	
	public boolean isStatusDeleted() ;

	public boolean isInDeletedFolder() ;
	
	public boolean isBackup() ;
	
	public boolean isFixed() ;
	
	public boolean isLive() ;
	
	/**
	 * Deleted status is set and cleared by two separate methods rather than by a boolean argument.
	 */
	public void setStatusDeleted() ;
	
	public void clearStatusDeleted() ;
	
	/**
	 * Both staging methods and copyFile declare IOException and ApplicationException, so callers
	 * handle both.
	 */
	public File stageTempFile(String preferredName) throws IOException, ApplicationException ;
	
	public File stagetTempFileForCompare(String preferredName) throws ApplicationException, IOException;
	
	public File copyFile(File tempFile) throws IOException, ApplicationException ;
	
	public String getFileExtension() ;

	public boolean isCategoryUntracked() ;

	public void setCategoryUntracked() ;

	public boolean isOpen() ;

	public boolean isModified() ;

	
	

	
}
