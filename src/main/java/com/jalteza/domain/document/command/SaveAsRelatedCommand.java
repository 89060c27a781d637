/*
 * Saves a file as a new document that is related to its parent through the parent's master.
 * validate adds two checks on top of the superclass checks: a local identity must exist, and the
 * parent OS file, when there is one, must not be untracked. execute writes a descriptor that
 * starts a new document, sets the master id from the parent version's document, and records that
 * version as a contributor.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

public class SaveAsRelatedCommand extends MakeNewDocumentVersionCommand
{

  public static final String FAILURE_IDENTITY_MISSING = "failure.identity.missing";
  public static final String FAILURE_FILE_UNCHROMED = "failure.file.unchromed";

  /**
   * Set only by the OsFileEntity constructor. With the VersionEntity constructor it stays null,
   * and the untracked check is skipped.
   */
  public OsFileEntity osFileEntity = null;

  public SaveAsRelatedCommand(Context context, VersionEntity parent, File file)
  {
    super(context, parent, file);
  }

  public SaveAsRelatedCommand(Context context, OsFileEntity parent)
  {
    super(context, parent);
    osFileEntity = parent;
  }

  public void validate() throws ApplicationException
  {
    // The superclass checks run before the identity check here, the reverse of the order in
    // SaveAsMasterCommand.
    super.validate();
    if (!hasLocalIdentity())
      throw new ApplicationException(FAILURE_IDENTITY_MISSING);
    if ((null != osFileEntity) && osFileEntity.isCategoryUntracked())
      throw new ApplicationException(FAILURE_FILE_UNCHROMED);
    assert (getFile() != null);
  }

  public Object execute() throws ApplicationException
  {
    Verify.state(canExecute());
    updateFileMetadata(true);
    return null;
  }

  protected void updateFileMetadata(boolean isSaveAs) throws DocumentFileException
  {
    VersionEntity vEntity = getVersionEntity();
    VersionDescriptor vd = getVersionDescriptor();

    // makeNewDocument starts a separate document, unlike makeNewVersion in the other save
    // commands.
    vd.makeNewDocument((DomainContext) context.getContext(DomainContext.class), getLocalIdentity().getId());
    // The new document shares its master id with the parent, which is what relates the two
    // documents.
    vd.setMasterDocId(vEntity.getDocument().getMasterId());
    vd.addContributor(vEntity);


    setVersionDescriptor(vd, isSaveAs);
  }

}
