/*
 * Represents one file either on disk at a file: URI or in the file archive at an "archive:" URI,
 * with the ARCHIVED category choosing between the two. getFile resolves the actual File, and the
 * path, name, recycle-bin check, staging, copying and opening all build on it. For files in the
 * recycle bin, WindowsFileInfo supplies the file under its display name. Open, modified and
 * reachable checks go through a DocumentFile that is created lazily from the DocumentFileStore and
 * cached, while archived files skip it. Context services are fetched on each use, not stored.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.dto.OsFileDTO;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.filearchive.FileArchive;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.os.windows.WindowsFileInfo;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class OsFileEntityImpl extends FileEntityImpl implements OsFileEntity
{	
	private Logger logger = Logger.getLogger(OsFileEntityImpl.class);
	
	/**
	 * Cached by getDocumentFile; stays null if the store throws a RuntimeException, so the next
	 * call tries again.
	 */
	private DocumentFile documentFile;
	
	/**
	 * 
	 * @param context -- entity factory's context
	 * @param dto - DTO to be encapsulated by the entity. 
	 * @param isPersistent - indicates whether this entity is hydrated with the contents of a db save. 
	 */
    public OsFileEntityImpl(EntityContext context, DataTransferObject dto, boolean isPersistent)
    {
        super(context, dto, isPersistent);
    }

	public Class getRepositoryClass() {
		return OsFileEntityRepository.class;
	}
	
	private OsFileDTO getOsFileDTO() {
		return (OsFileDTO)this.getDTO();
	}
	
	private OsFileDTO getModifiedFileDTO() {
		return (OsFileDTO)this.getModifiedDTO();
	}
	
	private FileArchive getFileArchive() {
		return (FileArchive)getContext().getService(FileArchive.class);
	}
	
	public boolean isLatestRatifiedVersion() {
		DocumentEntity doc = this.getDocument();
		assert (doc != null) : "File must have a reference to its document.";
		assert (this.getVersionId() != null) : "File does not know its version ID";
		// Compares this file's version id against the document's server-ratified version id; the
		// version id must be non-null because equals is called on it.
		return this.getVersionId().equals(this.getDocument().getServerRatifiedVersionId());
	}

	//many-to-one methods
	
	public void setVersion(VersionEntity version) {
		Identifier id = (version != null) ? version.getId() : null;
		// Passing null clears the version id instead of failing.
		setVersionId(id);
	}
	
	// archive URIs have the form "archive:<base64 id>[.<extension>]"
	private Identifier getArchiveId() {
		// Strips the prefix and the last dot suffix, so "archive:xyz.docx" gives "xyz" for the
		// identifier factory, while a URI with no dot keeps the whole remainder.
		String base64Id = this.getUri().substring("archive:".length());
		int pos = base64Id.lastIndexOf('.');
		if (pos != -1) {
			base64Id = base64Id.substring(0, pos);
		}
		return getIdentifierFactory().createFromBase64(base64Id);
	}
	
	private IdentifierFactory getIdentifierFactory() {
		return (IdentifierFactory)getContext().getService(IdentifierFactory.class);
	}
	
	//business methods
	private File getDisplayableFile() {
    	File file = getFile();
    	try {
	    	// Only a file that is not marked deleted and sits in the recycle bin is looked up for
	    	// its display-name file; an IOException from that lookup falls back to the raw file.
	    	if (isStatusDeleted() || !isInDeletedFolder()) {
				return file;
			}
			try {
				return new WindowsFileInfo().getDisplayNameFile(file);
			}
			catch (IOException e) {
				return file;
			}
    	}
    	catch (IllegalArgumentException e) {
    		logger.warn(new StringBuffer().append("invalid uri, IllegalArgumentException: ").append(getUri()).toString(), e);
    		throw e;
    	}
    }
	
	public File getFile() {		
		// For archived entities the URI is not a path, so the archive's raw stored file is
		// returned.
		if (isCategoryArchived()) {
			return getFileArchive().getArchivedFileRaw(getArchiveId());
		}
		else {
	    	try {
				// new File(URI) throws IllegalArgumentException unless the URI is absolute,
				// hierarchical, of scheme file, with no authority, query or fragment; that case is
				// logged and rethrown, while a malformed string becomes a SystemFailureException.
				return new File(new URI(getUri()));
	    	}
	    	catch (IllegalArgumentException e) {
	    		logger.warn(new StringBuffer().append("invalid uri, IllegalArgumentException: ").append(getUri()).toString(), e);
	    		throw e;
			} catch (URISyntaxException e) {
				throw new SystemFailureException(e);
			}
		}
    }
	
	public boolean isInDeletedFolder() {
		// An entity with DELETED status reports false without checking the disk.
		if (isStatusDeleted()) {
			return false;
		}
		return new WindowsFileInfo().isInRecycleBin(getFile());
	}
	
	public boolean isOsFile() {
		return true;
	}

	public void setUri(URI uri) {
		Verify.argument("file".equals(uri.getScheme()), 
				new StringBuffer().append("OsFileEntity only accepts URIs of scheme file: ").append(uri).toString());
		// Routes through setUri(File) so the stored URI is the canonical form of the file.
		this.setUri(new File(uri));
	}
	
    public void setUri(File file){
    	Verify.argument(file != null);
    	try {
			// An IOException is only logged, and the previous URI stays in place.
			setUri(IoUtils.getCanonicalUri(file));
		} catch (IOException e) {
			logger.error(new StringBuffer().append("Error setting the uri for ").append(file.getAbsolutePath()).toString(), e);
		}
    }	
    
    public String getPath() {
    	try {
    		// Prefers the display-name file but falls back to the raw file when that does not
    		// exist; if canonicalising fails, the raw file's absolute path is returned.
    		File file = getDisplayableFile();
    		if (!file.exists()) {
    			file = getFile();
    		}
			return file.getCanonicalPath();
		} catch (IOException e) {
			logger.warn(new StringBuffer().append("unable to convert uri to path: ").append(getUri()).toString(), e);
			return getFile().getAbsolutePath();
		}
	}
    
    public String getName() {
    	return getDisplayableFile().getName();
    }
    
    public void setStatus(String s) {
    	// The only accepted status values are null and "DELETED".
    	Verify.argument(s == null || "DELETED".equals(s), 
    				new StringBuffer().append("unknown status value: ").append(s).toString());
		super.setStatus(s);
	}
	
	public void setCategory(String s) {
		Verify.argument(s == null || 
						"ARCHIVED".equals(s) ||
						"UNTRACKED".equals(s),
					new StringBuffer().append("unknown category value: ").append(s).toString());
		super.setCategory(s);
	}
    
	public void setCategoryArchived() {
		setCategory("ARCHIVED");
	}
	
	public void setCategoryUnArchived() {
		// Unarchiving clears the category to null, which also drops any UNTRACKED value.
		setCategory(null);
	}

	public boolean isCategoryArchived() {
		return "ARCHIVED".equals(getCategory());
	}

    //one-to-one methods
    
	protected DocumentFileStore getDocumentFileStore() {
		return (DocumentFileStore)getContext().getService(DocumentFileStore.class);
	}
	
	protected DocumentFile getDocumentFile() {
		if (documentFile == null) {
			try{
				// The store is given the resolved File, so an archived entity would get the
				// archive's raw file here.
				documentFile = getDocumentFileStore().createDocumentFile(getFile()); 
			}
			catch (RuntimeException e) {
				logger.error("Could not create a DocumenFile ", e);
			}
		}
		return documentFile;
	}

	
	private String getArchiveExtension() {
		String fileExtension = null;
		// Keeps the leading dot, so "archive:xyz.docx" yields ".docx"; with no dot the result is
		// null.
		String base64Id = this.getUri().substring("archive:".length());
		int pos = base64Id.lastIndexOf('.');
		if (pos != -1) {
			fileExtension = base64Id.substring(pos);
		}
		return fileExtension;
	}
	
	public void open() {
		try {
			if (this.isCategoryArchived()) {
				// Archived files are opened from a freshly staged copy with a new, uncached
				// DocumentFile, so the stored archive file itself is never opened.
				File stagedFile = getFileArchive().stageArchivedFile(getArchiveId(), getArchiveExtension());
				getDocumentFileStore().createDocumentFile(stagedFile).open();
			}
			else {
				getDocumentFile().open();
			}
		}
		catch (IOException e) {
			logger.error(new StringBuffer().append("Failed opening DocumentFile for ").append(this.getUri()).toString(), e);
		}
		catch (DocumentFileException e) {
			logger.error(new StringBuffer().append("Failed opening DocumentFile for ").append(this.getUri()).toString(), e);
		}
	}
	
	public boolean isAssociatedFileModified() throws ApplicationException {
		return getDocumentFile().isModified();
	}
	
	public File stagetTempFileForCompare(String preferredName) throws ApplicationException, IOException {
		return createTempStagedFile(preferredName, true);
	}
	
	public File stageTempFile(String preferredName) throws IOException, ApplicationException {
		return createTempStagedFile(preferredName, false);
	}
	
	/**
	 * The isForCompare flag only affects disk files; archived files always stage with overwrite
	 * false, and with a null preferredName the archive receives a null destination.
	 */
	private File createTempStagedFile(String preferredName, boolean isForCompare) throws ApplicationException, IOException {
		File stagedFile = null;
		if (this.isCategoryArchived()) {			
			if (preferredName != null) {
				File file = getFileArchive().createStageFile(preferredName);
				return getFileArchive().stageArchivedFile(getArchiveId(), getArchiveExtension(), file, false);
			}
			else {
				return getFileArchive().stageArchivedFile(getArchiveId(), getArchiveExtension(), null, false);
			}
		}
		else {
			// For a disk file without a preferred name, getFilename uses the recycle-bin display
			// name when there is one.
			String filename = (preferredName != null) ? preferredName : getFilename();
			File destinationFile = null;
			if (isForCompare) {
				destinationFile = getFileArchive().createStageFileForCompare(filename);
			}
			else {
				destinationFile = getFileArchive().createStageFile(filename);
			}
			stagedFile = getFileArchive().copyFile(getFile(), destinationFile);
		}
		return stagedFile;
	}
	
	private String getFilename() {
		if (isInDeletedFolder()) {
			return getDisplayableFile().getName();
		}
		else {
			return getFile().getName();
		}
	}
	
	public File copyFile(File destFile) throws IOException, ApplicationException {
		// The destination is created empty first if missing, so both the archive staging and the
		// copy write into an existing file.
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		if (this.isCategoryArchived()) {
			return getFileArchive().stageArchivedFile(getArchiveId(), getArchiveExtension(), destFile, false);
		}
		else {
			return getFileArchive().copyFile(getFile(), destFile);
		}
	}
	
	public boolean isReachable() {
		// The inherited availability flag is checked first, then archived files count as reachable
		// without a disk check. Disk files are reachable only if a DocumentFile could be created
		// and reports that it exists.
		if (!isAvailable()) {
			return false;
		}
		boolean isAvailable = false;
		if (this.isCategoryArchived()) {
			isAvailable = true;
		}
		else if (getDocumentFile() != null) {
			isAvailable = getDocumentFile().exists();			
		}
		return isAvailable;
	}

	public boolean isOpen() {
		// Archived files always report not open and not modified; a DocumentFileException is
		// logged and also yields false.
		if (this.isCategoryArchived()) {
			return false;
		}
		else {
			try {
				return getDocumentFile().isOpen();
			}
			catch (DocumentFileException e) {
				logger.error(new StringBuffer().append("Failed to get DocmentFile for ")
						.append(this.getUri()).toString(), e);
			}
		}
		return false;
	}

	public boolean isModified() {
		if (this.isCategoryArchived()) {
			return false;
		}
		else {
			try {
				return getDocumentFile().isModified();
			}
			catch (DocumentFileException e) {
				logger.error(new StringBuffer().append("Failed to get DocumentFile for ").append(this.getUri()).toString(), e);
			}
		}
		
		return false;
	}
}
