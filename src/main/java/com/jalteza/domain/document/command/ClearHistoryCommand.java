/*
 * Clears a file's version history by reusing the save-as-unrelated behaviour. It archives the file
 * if needed, rewrites its metadata with updateFileMetadata(false), and then dispatches an
 * asynchronous RegisterDocumentEvent for the file.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class ClearHistoryCommand extends SaveAsUnrelatedCommand
{
    private static final Logger logger = Logger.getLogger(ClearHistoryCommand.class);

    public ClearHistoryCommand(Context context, OsFileEntity fileEntity)
    {
        super(context, fileEntity);
    }

    /**
     * Adds two conditions to the inherited check: the file must not be open in the document file
     * store, and it must be writable.
     */
    protected boolean canClearHistory()
    {
        return super.canClearHistory() && ! isFileOpen(getOsFileEntity()) && getFile().canWrite();
    }

    public Object execute() throws ApplicationException
    {
        Verify.state(canExecute());

        archiveIfNeeded();
        updateFileMetadata(false);
        new RegisterDocumentEvent(context, getFile()).dispatchAsynchronously();

        return null;
    }
}
