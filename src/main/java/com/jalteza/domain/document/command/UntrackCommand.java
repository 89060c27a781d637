/*
 * Stops tracking a file, given either as a java.io.File or as a FileEntity. Each constructor sets
 * exactly one of the two fields, and validate() and execute() both branch on whether fileEntity is
 * set.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

public class UntrackCommand extends DocumentCommandImpl {
    private File file;
    private FileEntity fileEntity;

    public UntrackCommand(Context context, File file) {
        super(context);
        Verify.argument(file != null);
        this.file = file;
    }

    public UntrackCommand(Context context, FileEntity fileEntity) {
        super(context);
        Verify.argument(null != fileEntity);
        this.fileEntity = fileEntity;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    public void validate() throws ApplicationException {
        super.validate();

        // a given file entity can always be untracked; otherwise ask the document manager
        if (null != fileEntity) {
            this.canExecute = true;
        } else {
            this.canExecute = getDocumentManager().canUntrack(file);
        }
    }

    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        // Uses the same branch as validate(): the entity form applies whenever that constructor
        // was used, and otherwise the File is passed to the document manager.
        if (null != fileEntity) {
            getDocumentManager().untrack(fileEntity);
        } else {
            getDocumentManager().untrack(file);
        }
        return null;
    }
}
