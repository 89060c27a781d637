package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.FileDTO;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.IoUtils;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * A File that belongs to a document and to one of its versions.
 */
public abstract class FileEntityImpl extends CategoryEntityImpl implements FileEntity {
  private Logger logger = Logger.getLogger(FileEntityImpl.class);
  
  
  protected FileEntityImpl(final EntityContext context,
                           final DataTransferObject dto, boolean isPersistent) {
    super(context, dto, isPersistent);
  }


  // DTO ACCESS


  private FileDTO getFileDTO() {
    return ((FileDTO)getDTO());
  }

  private FileDTO getModifiedFileDTO() {
    return ((FileDTO)getModifiedDTO());
  }


  // ACCESSORS


  protected VersionEntityRepository getVersionRepository() {
    return ((VersionEntityRepository)getRelatedRepository(VersionEntityRepository.class));
  }

  protected DocumentEntityRepository getDocumentRepository() {
    return ((DocumentEntityRepository)getRelatedRepository(DocumentEntityRepository.class));
  }

  /**
   * Gets the Document for this File.
   */
  public DocumentEntity getDocument() {
    // The cached document is reused only outside an active unit of work; inside one it is looked
    // up again on every call.
    if (this.document == null || isCurrentUnitOfWorkActive()) {
      this.document = getDocumentRepository().find(this);
    }

    return this.document;
  }


  // MUTATORS


  /**
   * Sets the Document for this File.
   *
   * @param document a <code>DocumentEntity</code> instance, or <code>null</code> to clear it
   */
  public void setDocument(DocumentEntity document) {
    final Identifier id = (document != null) ? document.getId() : null;
    setDocumentId(id);
  }


  // DEPENDENT ASSOCIATIONS


  /**
   * Gets the Version for this File.
   */
  public VersionEntity getVersion() {
    // As with getDocument, the version is looked up again on every call while a unit of work is
    // active.
    if (this.version == null || isCurrentUnitOfWorkActive()) {
      this.version = getVersionRepository().find(this);
    }

    return this.version;
  }


  // ACCESSORS - Extended


  public boolean isLatestRatifiedVersion() {
    return getVersion().isLatestRatifiedVersion();
  }

  public boolean isAvailable() {
    return !isStatusDeleted();
  }

  public boolean isVisible() {
    return isAvailable() && !isCategoryArchived() && !isTemporary();
  }

  public boolean isTemporary() {
    // A deleted file never counts as temporary, whatever its DTO flag says, so isVisible and
    // isBackup see only the deleted state.
    if (isStatusDeleted()) {
      return false;
    }
    return getFileDTO().isTemporary();
  }

  public boolean isOsFile() {
    return false;
  }

  public boolean isEmail() {
    return false;
  }

  /**
   * isEmail and isOsFile return false here, so isFixed and isLive are false unless a subclass
   * overrides them.
   */
  public boolean isFixed() {
    return isEmail() && !isTemporary() && !isStatusDeleted();
  }

  public boolean isLive() {
    return isOsFile() && !isTemporary() && !isStatusDeleted();
  }

  public boolean isBackup() {
    return isCategoryArchived() || isTemporary();
  }

  public void setIsTemporary(boolean isTemporary) {
    // This compares against isTemporary(), which reports false for a deleted file, so clearing the
    // flag on a deleted file writes nothing.
    if (isTemporary != isTemporary()) {
      getModifiedFileDTO().setIsTemporary(isTemporary);
    }
  }


  // MUTATORS - Extended


  public void clearStatusDeleted() {
    setStatus(null);
  }

  public boolean isStatusDeleted() {
    return "DELETED".equals(getStatus());
  }

  public void setStatusDeleted() {
    if (!isStatusDeleted()) {
      setStatus("DELETED");
    }
  }

  @Override
  public void setStatus(final String status) {
    // Only null (not deleted) and "DELETED" are accepted; any other value fails the argument check
    // before anything is stored.
    Verify.argument(status == null || "DELETED".equals(status),
                    "unknown status value: " + status);
    super.setStatus(status);
  }


  /**
   * Associates this <code>File</code> with the specified <code>Version</code>.
   * <p/>
   * The version can be <code>null</code> to disassociate this <code>File</code> from the current
   * version.
   *
   * @param version {@link com.jalteza.domain.document.VersionEntity}
   */
  public void setVersion(VersionEntity version) {
    final Identifier id = (version != null) ? version.getId() : null;
    setVersionId(id);
  }


  // ACCESSORS


  public Identifier getAnchorDocumentId() {
    return getFileDTO().getAnchorDocumentId();
  }


  // MUTATORS


  public void setAnchorDocumentId(final Identifier anchorDocumentId) {
    if (!ObjectUtils.equals(anchorDocumentId, getAnchorDocumentId())) {
      getModifiedFileDTO().setAnchorDocumentId(anchorDocumentId);
    }
  }


  // ACCESSORS


  public Identifier getDocumentId() {
    return getFileDTO().getDocumentId();
  }

  /**
   * The id for the document that this File directly is related to (is a member of).
   *
   * @see #getDocument
   */
  public void setDocumentId(final Identifier documentId) {
    if (!ObjectUtils.equals(documentId, getDocumentId())) {
      getModifiedFileDTO().setDocumentId(documentId);

      // Drops the cached document so the next getDocument call looks it up under the new id.
      this.document = null;
    }
  }


  /**
   * The version's id which this File directly is related to (is a member of).
   * <p>
   * When the id changes, the File is moved off its current Version and added to the Version
   * with the new id, if one is found.
   * </p>
   */
  public void setVersionId(final Identifier versionId) {
    if (!ObjectUtils.equals(getVersionId(), versionId)) {
      // detach the file from its current version
      VersionEntity version = getVersion();
      if (version != null) {
        version.moveFile(this);
      }
      getModifiedFileDTO().setVersionId(versionId);

      if (versionId != null) {
        // attach the file to the new version
        version = getVersionRepository().find(versionId);
        // If no version exists for the new id, the file keeps the id but is attached to no
        // version.
        if (version != null) {
          version.addFile(this);
        }
      }

      // Clears the cache so getVersion reflects the new id.
      this.version = null;
    }
  }


  // ACCESSORS


  public Identifier getVersionId() {
    return getFileDTO().getVersionId();
  }


  public String getUri() {
    return getFileDTO().getUri();
  }

  public void setUri(final String uri) {
    getModifiedFileDTO().setUri(uri);
  }

  public void setUri(final File file) {
    try {
      setUri(IoUtils.getCanonicalUri(file));
    }
    catch (IOException e) {
      // The failure is only logged and the stored uri is left unchanged.
      logger.error("Error setting the uri for " + file.getAbsolutePath(), e);
    }
  }

  public void setUri(final URI uri) {
    // file URIs are stored in canonical form
    if ("file".equals(uri.getScheme())) {
      setUri(new File(uri));
    }
    else {
      setUri(uri.toString());
    }
  }


  public long getTimestamp() {
    return getFileDTO().getTimestamp();
  }

  public void setTimestamp(final long timestamp) {
    if (timestamp != getTimestamp()) {
      getModifiedFileDTO().setTimestamp(timestamp);
    }
  }


  public String toDebugString() {
    return super.toDebugString() + " (URI: " + getUri() + ")";
  }


  protected void clearRelatedEntities() {
    // The lazily loaded document and version are dropped together with the related entities
    // cleared by the superclass.
    super.clearRelatedEntities();
    this.document = null;
    this.version = null;
  }


  public void setCategoryUntracked() {
    setCategory("UNTRACKED");
    setDocumentId(null);
    setVersionId(null);
    // The status is cleared before the temporary flag is reset. While the file is still deleted,
    // isTemporary() reports false, and setIsTemporary(false) would then skip the write.
    clearStatusDeleted();
    setIsTemporary(false);
  }

  public boolean isCategoryUntracked() {
    return "UNTRACKED".equals(getCategory());
  }


  public String getFileExtension() {
    // archived files take their extension from the uri rather than the name
    if (isCategoryArchived()) {
      // Archived files take their extension from the uri, so a renamed archive entry still reports
      // its stored type.
      return IoUtils.getFileExtension(getUri());
    }
    return IoUtils.getFileExtension(getName());
  }


  /**
   * Loaded lazily.
   *
   * @see #getDocument
   * @see #getVersion
   */
  private DocumentEntity  document;
  private VersionEntity   version;
}
