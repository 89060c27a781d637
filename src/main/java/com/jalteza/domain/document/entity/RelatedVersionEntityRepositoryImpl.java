package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.dto.RelatedVersionDTO;
import com.jalteza.domain.document.event.RelatedVersionEntityChangedEvent;
import com.jalteza.domain.document.event.RelatedVersionEntityCreatedEvent;
import com.jalteza.domain.document.event.RelatedVersionEntityDeletedEvent;
import com.jalteza.domain.document.event.RelatedVersionRepositoryModifiedEvent;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the default implementation of a related version repository.
 * 
 */
public class RelatedVersionEntityRepositoryImpl extends EntityRepositoryImpl implements RelatedVersionEntityRepository {
  
  /**
   * Base constructor.
   * 
   * @param context an entity context.
   */
  public RelatedVersionEntityRepositoryImpl(EntityContext context) {
    super(context);
    // The context is kept here because every query and event built below needs it.
    this.context = context;
  }

  
  public Class getDTORepositoryClass() {
    // Each lookup class is loaded by name once and cached in a static field. This class keeps its
    // own cache, separate from the one in RelatedVersionEntityImpl.
    return relatedVersionDTORepositoryClass == null ? (relatedVersionDTORepositoryClass = loadClass("com.jalteza.domain.document.dto.RelatedVersionDTORepository")) : relatedVersionDTORepositoryClass;
  }
  
  public Class getFactoryClass() {
    return relatedVersionEntityFactoryClass == null ? (relatedVersionEntityFactoryClass = loadClass("com.jalteza.domain.document.RelatedVersionEntityFactory")) : relatedVersionEntityFactoryClass;
  }
  
  public Class getRegistrationKey() {
    // The registration key is the repository interface, the same class the entity reports from
    // getRepositoryClass.
    return relatedVersionEntityRepositoryClass == null ? (relatedVersionEntityRepositoryClass = loadClass("com.jalteza.domain.document.RelatedVersionEntityRepository")) : relatedVersionEntityRepositoryClass;
  }
  
    
  /**
   * Finds a related version entity with the given identifier.
   * 
   * @param id the identifier of the related version.
   * @return RelatedVersionEntity
   */
  public RelatedVersionEntity find(Identifier id) {
    // A null id fails Verify.argument before any lookup.
    Verify.argument(id != null, "Attempt to find a related version record with a null id.");
    
    return (RelatedVersionEntity) findById(id);
  }
    
    
  /**
     * Locates the related version entity that relates the given contributor
     * version to the given derived version.
   * 
   * @param contributorVersion the contributor version entity.
   * @param derivedVersion the derived version entity.
   * @return RelatedVersionEntity
   */
  public RelatedVersionEntity find(VersionEntity contributorVersion, VersionEntity derivedVersion) {
    Verify.argument(contributorVersion != null, "Attempt to find related version records with a null contributorVersion.");
    Verify.argument(derivedVersion != null, "Attempt to find related version records with a null derivedVersion.");
    
    // Both versions are checked for null first, because their ids are read here.
    return find(contributorVersion.getId(), derivedVersion.getId());
  }
   
    
  /**
     * Locates the related version entity that relates the given contributor
     * version to the given derived version.
   * 
   * @param contributorVersionId the unique id of the contributor version.
   * @param derivedVersionId the unique id of the derived version.
   * @return RelatedVersionEntity
   */
  public RelatedVersionEntity find(Identifier contributorVersionId, Identifier derivedVersionId) {
    Verify.argument(contributorVersionId != null, "Attempt to find related version records with a null contributorVersion.");
    Verify.argument(derivedVersionId != null, "Attempt to find related version records with a null derivedVersion.");
    
    // The contributor and derived version ids together act as a key. The constructor supplies the
    // first term and pushFilterTerm the second, then andFilterTerms joins them.
    Query query = new EntityQuery(context, RelatedVersionDTO.CONTRIBUTOR_VERSION_ID, "=", contributorVersionId);
    query.pushFilterTerm(RelatedVersionDTO.DERIVED_VERSION_ID, "=", derivedVersionId);
    query.andFilterTerms();
    
    List results = query.executeImmediate();
    // More than one match fails Verify.state instead of quietly picking one. An empty result goes
    // to ArrayUtils.getFirst unchanged.
    Verify.state(results.size() <= 1, "Multiple RelatedVersionEntities returned for primary key query.");
    return (RelatedVersionEntity) ArrayUtils.getFirst(results);
  }
    

  /**
     * Finds all related versions that exist where the document, either being derived or as a
     * contributor to the link, will exist.
     * 
     * @param document the document end point that exists in any related versions to find.
   * @return List of RelatedVersionEntities
   */
  public List findByDocument(DocumentEntity document) {
    Verify.argument(document != null, "Attempt to find related version records with a null document.");
    
    // The derived matches are appended to the list returned by the contributor query, so that list
    // must accept addAll. A record whose contributor and derived document are both this document
    // appears twice, because duplicates are not removed.
    List result = findByContributorDocument(document);
    result.addAll(findByDerivedDocument(document));
    return result;
  }

  
  /**
     * Finds all related versions that have their contributor versions based on the
   * given contributor document.
   * 
   * @param document a document entity.
   * @return List of RelatedVersionEntity.
   */
  public List findByContributorDocument(DocumentEntity document) {
    Verify.argument(document != null, "Attempt to find related version records with a null document.");
    
    // This matches only the contributor document column. Records where the document is on the
    // derived side are found by findByDerivedDocument.
    Query query = new EntityQuery(context, RelatedVersionDTO.CONTRIBUTOR_DOCUMENT_ID, "=", document.getId());
    return query.executeImmediate();
  }
  
    
  /**
     * Finds all related versions that have their contributor versions as the given
   * contributor version.
   * 
   * @param version a version entity.
   * @return List of RelatedVersionEntity.
   */
  public List findByContributorVersion(VersionEntity version) {
    Verify.argument(version != null, "Attempt to find related version records with a null version.");
    
    Query query = new EntityQuery(context, RelatedVersionDTO.CONTRIBUTOR_VERSION_ID, "=", version.getId());
    return query.executeImmediate();
  }
  
  
  /**
     * Finds all related versions that have their derived versions based on the
   * given related document.
   * 
   * @param document a document entity.
   * @return List of RelatedVersionEntity.
   */
  public List findByDerivedDocument(DocumentEntity document) {
    Verify.argument(document != null, "Attempt to find related version records with a null document.");
    
    Query query = new EntityQuery(context, RelatedVersionDTO.DERIVED_DOCUMENT_ID, "=", document.getId());
    return query.executeImmediate();
  }
  
    
  /**
     * Finds all related versions that have their derived versions as the given
   * derived version.
   * 
   * @param version a version entity.
   * @return List of RelatedVersionEntity.
   */
  public List findByDerivedVersion(VersionEntity version) {
    Verify.argument(version != null, "Attempt to find related version records with a null version.");
    
    Query query = new EntityQuery(context, RelatedVersionDTO.DERIVED_VERSION_ID, "=", version.getId());
    return query.executeImmediate();
  }
    
  
    
  /**
   * Fires a created event for the added entity.
   * 
   * @param workable a created entity.
   */
  protected void fireEntityCreatedEvent(Workable workable) {
    // The cast assumes the base repository only hands this repository RelatedVersionEntity
    // instances; anything else throws ClassCastException.
    RelatedVersionEntity relatedVersion = (RelatedVersionEntity) workable;
    // The created, changed and deleted events are dispatched asynchronously, so the caller does
    // not wait for listeners.
    new RelatedVersionEntityCreatedEvent(context, relatedVersion).dispatchAsynchronously();
  }
  

  /**
   * Fires a changed event for the changed entity.
   * 
   * @param workable a changed entity.
   */
  protected void fireEntityChangedEvent(Workable workable) {
    RelatedVersionEntity relatedVersion = (RelatedVersionEntity) workable;
    new RelatedVersionEntityChangedEvent(context, relatedVersion).dispatchAsynchronously();
  }
  
  
  /**
   * Fires a deleted event for the removed entity.
   * 
   * @param workable a deleted entity.
   */
  protected void fireEntityDeletedEvent(Workable workable) {
    RelatedVersionEntity relatedVersion = (RelatedVersionEntity) workable;
    new RelatedVersionEntityDeletedEvent(context, relatedVersion).dispatchAsynchronously();
  }
  
  
  /**
   * Fires a repository modified event for the given entity.
   * 
   * @param workable a modified entity.
   */
  protected void fireRepositoryModifiedEvent(Workable workable) throws CompositeException {
    RelatedVersionEntity relatedVersion = (RelatedVersionEntity) workable;
    // Unlike the other three events, this one is dispatched immediately, and listener failures can
    // reach the caller as a CompositeException.
    new RelatedVersionRepositoryModifiedEvent(context, relatedVersion).dispatchImmediately();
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
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
   static Class relatedVersionEntityRepositoryImplClass;
   static Class relatedVersionDTORepositoryClass;
   static Class relatedVersionEntityFactoryClass;
   static Class relatedVersionEntityRepositoryClass;
  
  
  
  /**
   * This depends on the static class fields declared above it, which are initialized first because
   * of declaration order.
   */
  private static final Logger logger = Logger.getLogger(relatedVersionEntityRepositoryImplClass == null ? (relatedVersionEntityRepositoryImplClass = loadClass("com.jalteza.domain.document.entity.RelatedVersionEntityRepositoryImpl")) : relatedVersionEntityRepositoryImplClass);
  
  private final EntityContext context;
  
}
