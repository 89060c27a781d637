/*
 * Acknowledges the current version of a tracked file. execute looks up the file entity for the
 * wrapped document file in the OS file repository and calls acknowledge(false) on that entity's
 * version. A missing entity, or one in the untracked category, is only logged as a warning, and
 * execute always returns null.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class AcknowledgeVersionCommand extends DocumentCommandImpl
{
    private static final Logger logger = Logger.getLogger(AcknowledgeVersionCommand.class);

    /**
     * Set once in the constructor and checked to be non-null, so execute can dereference it
     * without a further check.
     */
    private DocumentFile documentFile;

    public AcknowledgeVersionCommand(Context context, DocumentFile documentFile)
    {
        super(context);
        Verify.argument(documentFile != null, "documentFile cannot be null.");

        this.documentFile = documentFile;
    }

    public boolean isSynchronous()
    {
        return true;
    }

    public Object execute() throws ApplicationException
    {
        FileEntity fileEntity = getOsFileRepository().find(documentFile.getFile());
        // A null entity and an untracked-category entity both fall through to the warning branch,
        // so neither case throws.
        if (fileEntity != null && ! fileEntity.isCategoryUntracked())
        {
            VersionEntity versionEntity = fileEntity.getVersion();
            // The assert runs only when assertions are enabled; without them, a null version would
            // surface at the acknowledge call instead.
            assert versionEntity != null : "No version entity found for file entity " + fileEntity.getId();

            versionEntity.acknowledge(false);
        }
        else
        {
            logger.warn("FileEntity not found for " + documentFile.getFile().getAbsolutePath());
        }
        return null;
    }
}
