/*
 * Restricts editing of a document to the local identity. validate sets canExecute from the
 * document manager's edit-permission check, and when the command was built from an OS file it also
 * requires that file to be tracked. execute then asks the document manager to apply the
 * restriction. The command is synchronous, reports 10 attempts, and refetches its entities after a
 * unit-of-work failure.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.util.Verify;

public class OnlyICanEditCommand extends DocumentCommandImpl
{

  private DocumentEntity document;
  private OsFileEntity osFileEntity;

  public OnlyICanEditCommand(Context context, DocumentEntity document)
  {
    super(context);
    this.document = document;
  }

  public OnlyICanEditCommand(Context context, OsFileEntity osFileEntity)
  {
    super(context);
    this.osFileEntity = osFileEntity;
    if (osFileEntity != null)
    {
      // Deriving the document here means both constructors leave document set whenever their
      // argument is non-null.
      this.document = osFileEntity.getDocument();
    }
  }

  public void validate() throws ApplicationException
  {
    super.validate();
    if (osFileEntity != null)
    {
      // The && short-circuits, so an untracked file never reaches the permission query.
      canExecute = isTracked(osFileEntity) && getDocumentManager().canLocalIdentityEdit(document);
    }
    else
    {
      canExecute = getDocumentManager().canLocalIdentityEdit(document);
    }
  }

  public int getMaxAttempts()
  {
    return 10;
  }

  public boolean isSynchronous()
  {
    return true;
  }

  public Object execute() throws ApplicationException
  {
    Verify.state(canExecute());
    getDocumentManager().onlyLocalIdentityCanEdit(document);
    return null;
  }

  protected void doRetryState(UnitOfWorkException uex) throws ApplicationException
  {
    super.doRetryState(uex);
    if (osFileEntity != null)
    {
      // Replacing both fields with refetched copies means the next attempt works on current
      // entities rather than the ones that failed.
      osFileEntity = (OsFileEntity) osFileEntity.refetch();
    }
    if (document != null)
    {
      document = (DocumentEntity) document.refetch();
    }
  }


}
