/*
 * Entity that links a contributor version and document to a derived version and document, with a
 * category string and a parent flag, all kept in a RelatedVersionDTO. Getters read through getDTO
 * while setters write through getModifiedDTO. The object-valued accessors convert between entities
 * and their identifiers. Lookups go to repositories fetched with getRelatedRepository, keyed by
 * Class objects loaded by name on first use and cached in static fields.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.RelatedVersionDTO;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ObjectUtils;

/**
 * This is the default implementation of the RelatedVersionEntity.
 * 
 */
public class RelatedVersionEntityImpl extends EntityImpl implements RelatedVersionEntity {
  
  /**
   * Constructs an entity from the given data transfer object.
   * 
   * @param context the context that this entity belongs to.
   * @param dto the data transfer object that acts as the internal data structure.
   * @param isPersistent true if the entity is to be constructed in a persistent state, false otherwise.
   */
  public RelatedVersionEntityImpl(EntityContext context, DataTransferObject dto, boolean isPersistent) {
    // The DTO must be a RelatedVersionDTO, because every accessor below casts it to that type.
    super(context, dto, isPersistent);
  } 
  
  
  
  ////////////////
  //
  // PROTECTED
  //
  ////////////////
  
  protected DocumentEntityRepository getDocumentRepository() {
    // The first call loads the repository interface by name and stores it in the static field;
    // later calls reuse it. There is no locking, so threads racing on the first call may each run
    // loadClass.
    return (DocumentEntityRepository) getRelatedRepository(documentEntityRepositoryClass == null ? (documentEntityRepositoryClass = loadClass("com.jalteza.domain.document.DocumentEntityRepository")) : documentEntityRepositoryClass);
  }
  
  protected VersionEntityRepository getVersionRepository() {
    return (VersionEntityRepository) getRelatedRepository(versionEntityRepositoryClass == null ? (versionEntityRepositoryClass = loadClass("com.jalteza.domain.document.VersionEntityRepository")) : versionEntityRepositoryClass);
  }
  
  
  
  ////////////////
  //
  // PUBLIC
  //
  ////////////////
  
  public Class getRepositoryClass() {
    // Returns the repository interface this entity type belongs to, cached in the same lazy static
    // way as the lookups above.
    return relatedVersionEntityRepositoryClass == null ? (relatedVersionEntityRepositoryClass = loadClass("com.jalteza.domain.document.RelatedVersionEntityRepository")) : relatedVersionEntityRepositoryClass;
  }
  
  
  public DocumentEntity getContributorDocument() {
    // A null id returns null at once without asking the repository, so a cleared link yields no
    // lookup.
    if (getContributorDocumentId() == null) 
      return null;
    
    return getDocumentRepository().find(getContributorDocumentId());
  }
  
  public void setContributorDocument(DocumentEntity document) {
    // Passing null clears the link by storing a null id rather than failing.
    final Identifier id = document == null ? null : document.getId();
    setContributorDocumentId(id);
  }
  
  
  public VersionEntity getContributorVersion() {
    // The stored id goes to the repository as is, with no null check in this method.
    return getVersionRepository().find(getContributorVersionId());
  }
  
  public void setContributorVersion(VersionEntity version) {
    final Identifier id = version == null ? null : version.getId();
    setContributorVersionId(id);
  }
  
  
  public DocumentEntity getDerivedDocument() {
    if (getDerivedDocumentId() == null) 
      return null;
    
    return getDocumentRepository().find(getDerivedDocumentId());
  }
  
  public void setDerivedDocument(DocumentEntity document) {
    final Identifier id = document == null ? null : document.getId();
    setDerivedDocumentId(id);
  }
  
  
  public VersionEntity getDerivedVersion() {
    return getVersionRepository().find(getDerivedVersionId());
  }
  
  public void setDerivedVersion(VersionEntity version) {
    final Identifier id = version == null ? null : version.getId();
    setDerivedVersionId(id);
  }
  
  
  public Identifier getContributorDocumentId() {
    return getRelatedVersionDTO().getContributorDocumentId();
  }
  
  public void setContributorDocumentId(Identifier sourceDocumentId) {
    // An equal value returns before getModifiedRelatedVersionDTO is reached, so re-setting the
    // same id takes no modification path.
    if (ObjectUtils.equals(sourceDocumentId, getContributorDocumentId()))
      return; // No mod
    
    getModifiedRelatedVersionDTO().setContributorDocumentId(sourceDocumentId);
  }
  
  
  public Identifier getContributorVersionId() {
    return getRelatedVersionDTO().getContributorVersionId();
  }
  
  public void setContributorVersionId(Identifier contributorVersionId) {
    // Unlike the document id setters, this writes even when the value is unchanged.
    getModifiedRelatedVersionDTO().setContributorVersionId(contributorVersionId);
  }

  
  public Identifier getDerivedDocumentId() {
    return getRelatedVersionDTO().getDerivedDocumentId();
  }
  
  public void setDerivedDocumentId(Identifier derivedDocumentId) {
    if (ObjectUtils.equals(derivedDocumentId, getDerivedDocumentId()))
      return; // No mod
    
    getModifiedRelatedVersionDTO().setDerivedDocumentId(derivedDocumentId);
  }
  
  
  public Identifier getDerivedVersionId() {
    return getRelatedVersionDTO().getDerivedVersionId();
  }
  
  public void setDerivedVersionId(Identifier derivedVersionId) {
    // Writes unconditionally, like setContributorVersionId.
    getModifiedRelatedVersionDTO().setDerivedVersionId(derivedVersionId);
  }
  
  
  public String getCategory() {
    return getRelatedVersionDTO().getCategory();
  }
  
  public void setCategory(String category) {
    // Writes unconditionally, with no equality check.
    getModifiedRelatedVersionDTO().setCategory(category);
  }
  
  
  public boolean isParent() {
    return getRelatedVersionDTO().isParent();
  }

  public void setIsParent(boolean isParent) {
    // Setting the current value returns early, leaving the modified DTO untouched.
    if (isParent() == isParent)
      return;
    
    getModifiedRelatedVersionDTO().setIsParent(isParent);
  }
  
  
  
  ////////////////
  //
  // PRIVATE
  //
  ////////////////
  
  private RelatedVersionDTO getModifiedRelatedVersionDTO() {
    // The cast throws ClassCastException if the entity was built on a DTO of another type.
    return (RelatedVersionDTO) getModifiedDTO();
  }
  
  private RelatedVersionDTO getRelatedVersionDTO() {
    return (RelatedVersionDTO) getDTO();
  }
  
  
  
  
  /**
   * Loads a class by name, throwing a NoClassDefFoundError if it cannot be found.
   *
   * @param className the fully qualified name of the class.
   * @return Class
   */
  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error with the original as its cause, so
      // callers need no throws clause. The cast is needed because initCause returns Throwable.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  

   /**
    * These Class caches are static, so every instance of this class shares them; each stays null
    * until its getter first runs.
    */
   static Class documentEntityRepositoryClass;
   static Class versionEntityRepositoryClass;
   static Class relatedVersionEntityRepositoryClass;
}
