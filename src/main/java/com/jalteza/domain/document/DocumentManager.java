/*
 * Declares the document service: finding documents and files by id or by java.io.File, tracking
 * and untracking files, registering files and emails, ratifying versions, and controlling who may
 * edit a document. Many operations come in overloads taking an Identifier, a DocumentEntity or a
 * File, so a caller can act on whichever handle it holds. Most changing operations declare
 * ApplicationException. Boolean can... queries let a caller check first, such as canTrack before
 * track or canRegister before register.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface DocumentManager {

	public DocumentEntity findDocument(Identifier documentId) ;
	
	public DocumentEntity findDocument(File file) ;
	
	public OsFileEntity findFile(Identifier fileId) ;
	
	public OsFileEntity findFile(File file) ;

	/**
	 * Returns a raw Set, so the element type of the ids is not declared.
	 */
	public Set findUnratifiedDocumentIds() ;
	
	public boolean canTrack(File file) ;
	
	public boolean canUntrack(File file) ;
	
	public boolean canSetPreferred(VersionEntity version) ;

	public void track(File file) throws ApplicationException ;

	public void untrack(File file) throws ApplicationException ;

	public void untrack(FileEntity fileEntity) throws ApplicationException ;

	public FileState getFileState(OsFileEntity osFile) ;

	public FileState getFileState(File file) ;

	public void setPreferred(VersionEntity version) throws ApplicationException ;
	
	/**
	 * Adds a dontMove flag that the one-argument register does not have.
	 */
	public OsFileEntity register(DocumentFile docFile, boolean dontMove) throws ApplicationException ;

	public OsFileEntity register(DocumentFile docFile) throws ApplicationException ;

	public EmailEntity register(DocumentEmail docEmail, VersionDescriptor parentVersionDescriptor) throws ApplicationException ;

	public boolean canRegister(DocumentFile docFile) ;

	/**
	 * Each ratify overload returns an int, whether it is given one version id, a raw List of ids,
	 * or a whole document.
	 */
	public int ratify(Identifier versionId) throws ApplicationException ;

	public int ratify(List versionIds) throws ApplicationException ;

	public int ratify(DocumentEntity document) throws ApplicationException ;

	public void updateServer() throws ApplicationException ;

	public Set getRecentDocuments() ;

	public void onlyLocalIdentityCanEdit(Identifier documentId) throws ApplicationException ;

	public void onlyLocalIdentityCanEdit(DocumentEntity document) throws ApplicationException ;

	public void onlyLocalIdentityCanEdit(File file) throws ApplicationException ;

	public void everyoneCanEdit(Identifier documentId) throws ApplicationException ;

	public void everyoneCanEdit(DocumentEntity document) throws ApplicationException ;
	
	public void everyoneCanEdit(File file) throws ApplicationException ;
	
	public Identifier getDefaultEditKey() ;
	
	public boolean canLocalIdentityEdit(DocumentEntity document) ;

	public boolean canLocalIdentityEdit(Identifier documentId) ;
	
	public boolean canLocalIdentityEdit(File file) ;

	public boolean canOnlyLocalIdentityEdit(Identifier documentId) ;

	public boolean canOnlyLocalIdentityEdit(DocumentEntity document) ;

	public boolean canEveryoneEdit(Identifier documentId);

	public boolean canEveryoneEdit(DocumentEntity document) ;
	
	public Identifier fixVersionHistory(Identifier versionId);

	public boolean canRegister(VersionDescriptor versionDescriptor) ;

	/**
	 * Returns a plain Object, so a caller must know the runtime type to use the result.
	 */
	public Object removeFile(File file);

	public Object removeFile(DocumentFile docFile);

	/**
	 * Declares IOException rather than ApplicationException, so file-system failures reach the
	 * caller directly.
	 */
	public void moveFolder(File oldFolder, File newFolder) throws IOException;

	public void updateRatifyTime(Collection versionEntities) ;

	/**
	 * Unlike the other can... queries, this one declares ApplicationException, so checking
	 * eligibility can itself fail; IncorporateAlternateException is an ApplicationException that
	 * carries a reason code.
	 */
	public boolean canIncorporateAlternateIntoMaster(DocumentEntity alternate) throws ApplicationException;
	
	public void incorporateAlternateIntoMaster(DocumentEntity alternate) throws ApplicationException;
}
