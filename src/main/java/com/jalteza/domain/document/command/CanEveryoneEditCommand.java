/*
 * Answers, as a Boolean, whether everyone may edit a document, built from either a file entity or
 * a document entity. For a file, the file must also be tracked before the document manager's
 * canEveryoneEdit is consulted. With neither object, the result is FALSE. On a unit-of-work retry,
 * both held entities are refetched so the check reruns on fresh state.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.util.Verify;

public class CanEveryoneEditCommand extends DocumentCommandImpl
{
    private DocumentEntity document;
    private OsFileEntity osFileEntity;

    public CanEveryoneEditCommand(Context context, OsFileEntity osFileEntity)
    {
        super(context);
        this.osFileEntity = osFileEntity;
        if(osFileEntity != null)
            this.document = osFileEntity.getDocument();
    }

    public CanEveryoneEditCommand(Context context, DocumentEntity document)
    {
        super(context);
        this.document = document;
    }

    public Object execute() throws ApplicationException
    {
        Verify.state(canExecute());
        // The file branch takes priority, and && short-circuits, so canEveryoneEdit is skipped for
        // untracked files.
        if(osFileEntity != null)
            return isTracked(osFileEntity) && getDocumentManager().canEveryoneEdit(document);
        else if(document != null)
            return getDocumentManager().canEveryoneEdit(document);
        else
            return Boolean.FALSE;
    }

    @Override
    protected void doRetryState(UnitOfWorkException uowException) throws ApplicationException
    {
        super.doRetryState(uowException);
        // Each entity is refetched only if present, because either constructor may leave a field
        // null.
        if(osFileEntity != null)
            osFileEntity = (OsFileEntity)osFileEntity.refetch(); 
        if(document != null)
            document = (DocumentEntity)document.refetch();
    }
}
