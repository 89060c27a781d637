/*
 * Implements archiving by pairing a FileArchive store, which holds content keyed by version
 * identifier, with a factory that builds archive file entities pointing at the stored copy's URI.
 * All collaborators come from the DomainContext in doInitialize, so that must run before any
 * archive, remove, restore or isArchived call. Archiving copies content first and then builds the
 * entity. Removing deletes stored content and then marks the entity for deletion. Restoring only
 * copies content back out and leaves the entity unchanged.
 */
package com.jalteza.domain.filearchive;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityFactory;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.filearchive.FileArchive;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileArchiveServiceImpl extends ManagedLifeCycleImpl implements FileArchiveService
{
    private static final Logger logger = Logger.getLogger(FileArchiveServiceImpl.class);

    private DomainContext context;
    
    /**
     * Set in doInitialize and not in the constructor, so these stay null until the life cycle
     * initializes the service.
     */
    OsFileEntityFactory fileFactory;
    OsFileEntityRepository fileRepository;
    FileArchive fileArchive;
    
    
    public FileArchiveServiceImpl(DomainContext context)
    {
        this.context = context;
    }


    /**
     * The factory is taken from the repository, so the repository must be resolved before the
     * factory line runs.
     */
    protected void doInitialize(String name)
    {
        super.doInitialize(name);
        
        this.fileRepository =
            (OsFileEntityRepository)context.getService(OsFileEntityRepository.class);
        
        this.fileArchive =
            (FileArchive)context.getService(FileArchive.class);
        
        this.fileFactory = (OsFileEntityFactory)this.fileRepository.getFactory();
    }


    /**
     * Registers under the interface type rather than the implementation class.
     */
    public Class getRegistrationKey()
    {
        return FileArchiveService.class;
    }
    
    
    public FileEntity autoArchiveFile(OsFileEntity document) throws IOException
    {
        return null;
    }


    /**
     * Returns an existing archive entity for the document's version if one is found, and otherwise
     * archives the file and builds a new one; repeated calls for the same version therefore do not
     * copy the file again.
     */
    public OsFileEntity archiveFile(OsFileEntity document) throws IOException
    {
        Verify.argument(document != null);
        Verify.argument(document.isOsFile());
        Verify.argument(!document.isCategoryArchived());
        Verify.argument(document.getFile() != null);
        
        OsFileEntity archive = null;

        Identifier versionId = document.getVersionId();
        
        // A null result means no archive entity exists yet for this version.
        archive = this.fileRepository.findArchiveFile(versionId);
        
        if (archive == null)
        {
            File file = document.getFile();
        
            // Checked only on the archiving branch, so a missing source file is accepted when an
            // archive already exists.
            Verify.state(file.exists(), "File does not exist.");
            
            this.fileArchive.archive(versionId, file);
            
            // The archive URI combines the version identifier with the source file's extension,
            // and the new entity keeps the document's own timestamp.
            archive = this.fileFactory.createArchiveFile(
                document.getDocumentId(),
                versionId,
                this.fileArchive.getUri(versionId,
                IoUtils.getFileExtension(file)),
                document.getTimestamp());
        }
        
        return archive;
    }


    /**
     * Archives unconditionally and does not look up an existing archive entity first; the new
     * entity's timestamp is the file's last-modified time.
     */
    public OsFileEntity archiveFile(VersionEntity version, File file) throws IOException
    {
        Verify.state(file.exists(), "File does not exist.");
        
        this.fileArchive.archive(version.getId(), file);
        
        return this.fileFactory.createArchiveFile(
            version.getDocumentId(),
            version.getId(),
            this.fileArchive.getUri(version.getId(),
                IoUtils.getFileExtension(file)),
            file.lastModified());
    }
    

    /**
     * Asks the store directly by version identifier, so the answer does not depend on any archive
     * entity having been created.
     */
    public boolean isArchived(OsFileEntity document)
    {
        Verify.argument(document != null);
        
        return this.fileArchive.isArchived(document.getVersionId());
    }
    

    /**
     * Requires an archive-category entity whose content is still in the store.
     */
    public void removeFile(OsFileEntity archive) throws IOException
    {
        Verify.argument(archive != null);
        Verify.argument(archive.isCategoryArchived());
        
        Verify.argument(this.fileArchive.isArchived(archive.getVersionId()));
        
        fileArchive.delete(archive.getVersionId());
        
        // The stored content is deleted before the entity is marked, so a failing delete throws
        // and leaves the entity unmarked.
        archive.registerForDelete();

        // Checked only when Java assertions are enabled.
        assert !this.fileArchive.isArchived(archive.getVersionId());
    }


    /**
     * Copies stored content for the archive's version to the destination; the archive entity and
     * the stored copy both stay in place.
     */
    public void restoreFile(OsFileEntity archive, File destinationFile) throws IOException
    {
        Verify.argument(archive != null);
        Verify.argument(archive.isCategoryArchived());
        
        Verify.argument(this.fileArchive.isArchived(archive.getVersionId()));
        
        Verify.argument(destinationFile != null);
        
        fileArchive.restore(archive.getVersionId(), destinationFile);
    }
}
