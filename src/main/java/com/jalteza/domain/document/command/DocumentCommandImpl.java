/*
 * Base class for the document commands, giving subclasses typed access to services looked up from
 * the command context, plus two shared checks. isTracked asks the document manager for a file's
 * state. isFileOpen asks the document file store whether the entity's OS file is open. Each getter
 * looks the service up in the context on every call; none of them keeps a field.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileState;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.filearchive.FileArchiveService;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;

public abstract class DocumentCommandImpl extends CommandImpl
{
    protected DocumentCommandImpl(Context context)
    {
        super(context);
    }

    /**
     * Looks the service up by class key; the cast assumes the context registered a DocumentManager
     * under that key.
     */
    protected DocumentManager getDocumentManager()
    {
        return (DocumentManager) context.getService(DocumentManager.class);
    }

    protected OsFileEntityRepository getOsFileRepository()
    {
        return (OsFileEntityRepository)context.getService(OsFileEntityRepository.class);
    }

    protected EmailEntityRepository getEmailRepository()
    {
        return (EmailEntityRepository)context.getService(EmailEntityRepository.class);
    }

    protected VersionEntityRepository getVersionRepository()
    {
        return (VersionEntityRepository)context.getService(VersionEntityRepository.class);
    }

    protected FileArchiveService getArchiveService()
    {
        return (FileArchiveService)context.getService(FileArchiveService.class);
    }

    protected IdentityManager getIdentityManager()
    {
        return (IdentityManager) context.getService(IdentityManager.class);
    }

    /**
     * A null file state counts as untracked, and any state other than FILE_TRACKED returns false.
     */
    protected boolean isTracked(OsFileEntity file)
    {
        FileState fileState = getDocumentManager().getFileState(file);
        return fileState != null ? fileState.equals(FileState.FILE_TRACKED) : false;
    }

    protected DocumentFileStore getFileStore()
    {
        return (DocumentFileStore)context.getService(DocumentFileStore.class);
    }

    /**
     * fileEntity must be non-null, because its OS file is passed to the file store without a
     * check.
     */
    protected boolean isFileOpen(OsFileEntity fileEntity)
    {
        return getFileStore().isFileOpen(fileEntity.getFile());
    }
}
