/*
 * Turns an existing file into a new version of its parent version. validate requires, in order,
 * the superclass checks, an existing and writable file, and a document file that is not modified.
 * execute runs validate itself, writes a fresh version into the file's descriptor, and only then
 * dispatches a registration event without waiting for it. When the write fails because the file is
 * locked, the caller gets the FAILURE_DOCUMENT_LOCKED key instead of the underlying exception.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.integration.internal.AIFileLockedException;

import java.io.File;

import org.apache.log4j.Logger;

public class MakeNewVersionCommand extends MakeNewDocumentVersionCommand
{

  private static final Logger logger = Logger.getLogger(MakeNewVersionCommand.class);

  /**
   * These constants are message keys carried by ApplicationException. SaveAsMasterCommand defines
   * the same string for the modified-document case.
   */
  public static final String FAILURE_FILE_MISSING = "failure.file.missing";
  public static final String FAILURE_FILE_READONLY = "failure.file.readonly";
  public static final String FAILURE_DOCUMENT_MODIFIED = "failure.document.modified";
  public static final String FAILURE_DOCUMENT_LOCKED = "failure.document.locked";

  public MakeNewVersionCommand(Context context, VersionEntity parent, File file)
  {
    super(context, parent, file);
  }

  public void validate() throws ApplicationException
  {
    super.validate();
    // Existence is checked before writability, so a missing file reports FAILURE_FILE_MISSING
    // rather than FAILURE_FILE_READONLY.
    if(!getFile().exists())
      throw new ApplicationException(FAILURE_FILE_MISSING);
    if(!getFile().canWrite())
      throw new ApplicationException(FAILURE_FILE_READONLY);
    DocumentFile df = getDocumentFile();
    if (df.isModified())
      throw new ApplicationException(FAILURE_DOCUMENT_MODIFIED);
  }
  /**
   * Stamps the file with a new version and registers it asynchronously.
   * @return Always returns null.
   * @throws ApplicationException if anything goes wrong, a description is stored in the exception message.
   */
  public Object execute() throws ApplicationException
  {
    validate();
    VersionDescriptor vd = getVersionDescriptor();
    assert vd != null;
    try
    {
      // false selects in-place versioning; the save-as commands pass true to their own
      // updateFileMetadata.
      updateFileMetadata(false);
    }
    catch (DocumentFileException dfe)
    {
      // Only a lock cause is translated into a message key; any other DocumentFileException is
      // rethrown as it is.
      if (dfe.getCause() instanceof AIFileLockedException)
      {
        throw new ApplicationException(FAILURE_DOCUMENT_LOCKED);
      }
      else
      {
        throw dfe;
      }
    }

    // Reached only after the metadata write succeeded, so a failed stamp never triggers
    // registration.
    new RegisterDocumentEvent(context, getFile()).dispatchAsynchronously();
    return null;
  }

  protected void updateFileMetadata(boolean isSaveAs) throws DocumentFileException
  {
    VersionDescriptor vd = getVersionDescriptor();
    // The new version is stamped with the local identity's id and written back through
    // setVersionDescriptor with the caller's save-as flag.
    vd.makeNewVersion((DomainContext) context.getContext(DomainContext.class), getLocalIdentity().getId());
    setVersionDescriptor(vd, isSaveAs);
  }

}
