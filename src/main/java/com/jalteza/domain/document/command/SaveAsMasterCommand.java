/*
 * Saves a file as the next version of its master document. The constructor resolves the master
 * from the parent's document unless the parent is untracked. validate requires, in order, a local
 * identity, a known master the identity can edit, and a latest known version ratified by the
 * server, and only then runs the superclass checks. execute rewrites the file's version descriptor
 * with save-as semantics so that it continues the master's sequence.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SaveAsMasterCommand extends MakeNewDocumentVersionCommand
{

  private Logger logger = Logger.getLogger(SaveAsMasterCommand.class);

  public static final String FAILURE_IDENTITY_MISSING = "failure.identity.missing";
  public static final String FAILURE_FILE_UNCHROMED = "failure.file.unchromed";
  public static final String FAILURE_DOCUMENT_MODIFIED = "failure.document.modified";
  public static final String FAILURE_DOCUMENT_UNKNOWN = "failure.document.unknown";
  public static final String FAILURE_EDIT_KEYS = "failure.document.edit";
  public static final String FAILURE_ALREADY_LATEST_VERSION = "failure.version.latest";
  public static final String FAILURE_MISSING_LATEST_VERSION = "failure.document.latest";

  private DocumentEntity masterDocument;

  public SaveAsMasterCommand(Context context, OsFileEntity parent)
  {
    this(context, parent, parent.getFile());
  }

  /**
   * The command used to save an already existing FileEntity as a new version of its master document
   *
   */
  public SaveAsMasterCommand(Context context, FileEntity parent, File file)
  {
    super(context, parent, file);

    // An untracked or null parent leaves masterDocument null, which validate rejects with
    // FAILURE_DOCUMENT_UNKNOWN.
    if (null != parent && !parent.isCategoryUntracked())
      setMasterDocument(parent.getDocument().getMaster());
  }

  public void validate() throws ApplicationException
  {
    // Checks run in a fixed order, and the first failure's key is thrown. The superclass
    // validation is reached only after all of them pass.
    if (!hasLocalIdentity())
      throw new ApplicationException(FAILURE_IDENTITY_MISSING);
    assert(getFile() != null);

    if (null == masterDocument)
      throw new ApplicationException(FAILURE_DOCUMENT_UNKNOWN);

    //Only check if the identity can edit the master right now, no point in passing more of this through if
    //they can't edit there is no need to keep following it
    if (!masterDocument.canEdit(getLocalIdentity()))
      throw new ApplicationException(FAILURE_EDIT_KEYS);

    VersionEntity currentDoc = masterDocument.getLatestKnownVersion();
    if(null != currentDoc)
    {
      // Only a server-ratified latest version passes. A missing or unratified one throws
      // FAILURE_MISSING_LATEST_VERSION.
      if(currentDoc.isRatifiedByServer())
      {
        super.validate();
        return;
      }
    }

    throw new ApplicationException(FAILURE_MISSING_LATEST_VERSION);
  }

  public Object execute() throws ApplicationException
  {
    Verify.state(canExecute());
    updateFileMetadata(true);
    return null;
  }

  protected void updateFileMetadata(boolean isSaveAs) throws DocumentFileException
  {
    VersionDescriptor vd = getVersionDescriptor();

    // Unratified versions are cleared before stamping the new version.
    vd.setUnratifiedVersions(new ArrayList());

    vd.makeNewVersion((DomainContext) context.getContext(DomainContext.class), getLocalIdentity().getId());

    // After makeNewVersion, the document and master ids are overwritten with the master's, so the
    // new version belongs to the master rather than to the source document.
    vd.setDocumentId(masterDocument.getId());
    vd.setMasterDocId(masterDocument.getMasterId());
    // For example, a latest sequence of 4 gives 5. This depends on getLatestKnownVersion being
    // non-null, which validate requires.
    vd.setSequenceNumber(masterDocument.getLatestKnownVersion().getSequence() + 1);

    //record the source version as a contributor
    if(null != getVersionEntity())
      vd.addContributor(getVersionEntity());

    if(logger.isDebugEnabled())
      logger.debug("Make master updating to version " + vd);

    setVersionDescriptor(vd, isSaveAs);
  }

  /**
   * The constructor uses this setter to set the master that validate and updateFileMetadata depend
   * on.
   */
  protected void setMasterDocument(DocumentEntity masterDocument)
  {
    this.masterDocument = masterDocument;
  }

}
