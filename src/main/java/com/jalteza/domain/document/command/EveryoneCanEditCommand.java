/*
 * Lets everyone edit a document, built from either a document or a file entity. validate sets
 * canExecute. For a file, either the file must be tracked and everyone must already be able to
 * edit, or the local identity must be able to edit. For a document, only those two manager checks
 * apply. execute then calls the document manager's everyoneCanEdit. The command runs
 * synchronously, with up to 10 attempts.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.util.Verify;

public class EveryoneCanEditCommand extends DocumentCommandImpl
{
    private DocumentEntity document;
    private OsFileEntity file;

    public EveryoneCanEditCommand(Context context, DocumentEntity document)
    {
        super(context);
        this.document = document;
    }

    public EveryoneCanEditCommand(Context context, OsFileEntity file)
    {
        super(context);
        this.file = file;
        if(file != null)
            this.document = file.getDocument();
    }

    public void validate() throws ApplicationException
    {
        super.validate();

        if(file != null)
        {
            // && binds tighter than ||, so an untracked file still passes when the local identity
            // can edit the document.
            canExecute = isTracked (file) && getDocumentManager().canEveryoneEdit(document) ||
                         getDocumentManager().canLocalIdentityEdit (document);
        }

        else
        {
            canExecute = getDocumentManager().canEveryoneEdit(document) ||
                         getDocumentManager().canLocalIdentityEdit (document);
        }
    }

    public Object execute() throws ApplicationException
    {
        Verify.state(canExecute());
        getDocumentManager().everyoneCanEdit(document);
        return null;
    }

    @Override
    public int getMaxAttempts()
    {
        return 10;
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }

    /**
     * Only the document is refetched; the file field keeps its original instance across retries.
     */
    @Override
    protected void doRetryState(UnitOfWorkException uowException) throws ApplicationException
    {
        super.doRetryState(uowException);

        if(document != null)
            document = (DocumentEntity)document.refetch();
    }
}
