/*
 * Answers whether only the local identity may edit a document, given either a file entity or the
 * document itself. For a file, the file must be tracked and the document manager's
 * canOnlyLocalIdentityEdit must agree. Otherwise the manager's answer for the document is returned
 * directly. A retry refetches whichever entities are present.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.util.Verify;

public class CanOnlyIEditCommand extends DocumentCommandImpl
{
    private DocumentEntity document;
    private OsFileEntity osFileEntity;

    public CanOnlyIEditCommand(Context context, OsFileEntity osFileEntity)
    {
        super(context);
        this.osFileEntity = osFileEntity;
        if(osFileEntity != null)
            this.document = osFileEntity.getDocument();
    }

    public CanOnlyIEditCommand(Context context, DocumentEntity document)
    {
        super(context);
        this.document = document;
    }

    public Object execute() throws ApplicationException
    {
        Verify.state(canExecute());
        // When the command was built from a document, or from a null file, the else branch hands
        // the document, possibly null, straight to canOnlyLocalIdentityEdit.
        if(osFileEntity != null)
            return isTracked(osFileEntity) && getDocumentManager().canOnlyLocalIdentityEdit(document);
        else
            return getDocumentManager().canOnlyLocalIdentityEdit(document);
    }

    @Override
    protected void doRetryState(UnitOfWorkException uowException) throws ApplicationException
    {
        super.doRetryState(uowException);
        if(osFileEntity != null)
            osFileEntity = (OsFileEntity)osFileEntity.refetch(); 
        if(document != null)
            document = (DocumentEntity)document.refetch();
    }
}
