/*
 * Returns the document manager's canLocalIdentityEdit answer for one document, and refetches that
 * document when a unit of work is retried.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.util.Verify;

public class CanLocalIdentityEditCommand extends DocumentCommandImpl
{
    private DocumentEntity document;

    public CanLocalIdentityEditCommand(Context context, DocumentEntity document)
    {
        super(context);

        // The document must be non-null because execute and doRetryState both dereference it
        // without a check.
        Verify.argumentNotNull(document);
        this.document = document;
    }

    public Object execute() throws ApplicationException
    {
        return getDocumentManager().canLocalIdentityEdit(document);
    }

    @Override
    protected void doRetryState(UnitOfWorkException uowException) throws ApplicationException
    {
        super.doRetryState(uowException);
        document = (DocumentEntity)document.refetch();
    }
}
