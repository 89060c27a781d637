/*
 * Removes a version's copy from the archive. validate() looks up the archive file for the version
 * and keeps it in archiveEntity. execute() reuses that lookup, so it relies on validate() having
 * run first on the same instance.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.IOException;

public class UnpreserveCommand extends DocumentCommandImpl {

    private VersionEntity version;
    private OsFileEntity archiveEntity;

    public UnpreserveCommand(Context context, VersionEntity version) {
        super(context);
        this.version = version;
    }

    /**
     * Returns true only for a non-null version whose archive file exists and is in the archived
     * category; as a side effect it sets archiveEntity, which stays untouched for a null version.
     */
    private boolean canUnpreserve(VersionEntity version) {
        boolean result = false;
        if (version == null) {
            result = false;
        } else {
            archiveEntity = getOsFileRepository().findArchiveFile(version);
            if (archiveEntity != null && archiveEntity.isCategoryArchived()) {
                result = true;
            }
        }

        return result;
    }

    public void validate() throws ApplicationException {
        super.validate();
        this.canExecute = this.canUnpreserve(this.version);
    }


    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        try {
            assert archiveEntity != null;
            getArchiveService().removeFile(archiveEntity);
        } catch (IOException e) {
            throw new ApplicationException("unable to remove file from archive", e);
        }

        return null;
    }
}
