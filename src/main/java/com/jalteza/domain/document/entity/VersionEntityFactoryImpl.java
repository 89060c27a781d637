package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityFactory;
import com.jalteza.domain.document.dto.VersionDTOFactory;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;

import org.apache.log4j.Logger;

/**
 * The default implementation of the VersionEntityFactory.
 * 
 * VersionEntityFactory is a type of EntityFactory that
 * knows how to build VersionEntity objects.
 * 
 */
public class VersionEntityFactoryImpl extends EntityFactoryImpl implements VersionEntityFactory {
  
  /**
   * Default factory constructor.
   *
   * @param context an entity context.
   */
  public VersionEntityFactoryImpl(EntityContext context) {
    super(context);
  }
  
  
  /**
   * @link com.jalteza.domain.entity.EntityFactory#create()
   */
  public Entity create() {
    // The no-argument create builds a non-persistent entity from a fresh DTO and does not set the
    // ratification status, unlike the labelled overloads below.
    return new VersionEntityImpl(getContext(), getVersionDTOFactory().create(), false);
  }
  
  
  /**
   * @link com.jalteza.domain.entity.EntityFactory#create(com.jalteza.infrastructure.dto.DataTransferObject, boolean)
   */
  public Entity create(DataTransferObject dto, boolean isPersistent) {
    // An existing DTO is wrapped as is, and isPersistent is passed through unchanged.
    return new VersionEntityImpl(getContext(), dto, isPersistent);
  }
  
  
  /**
   * @see com.jalteza.domain.entity.EntityFactory#getDTOFactoryClass()
   */
  public Class getDTOFactoryClass() {
    return versionDTOFactoryClass == null ? (versionDTOFactoryClass = loadClass("com.jalteza.domain.document.dto.VersionDTOFactory")) : versionDTOFactoryClass;
  }
  
  
  /**
   * @see com.jalteza.domain.entity.EntityFactory#getEntityClass()
   */
  public Class getEntityClass() {
    return versionEntityClass == null ? (versionEntityClass = loadClass("com.jalteza.domain.document.VersionEntity")) : versionEntityClass;
  }
  
  
  /**
   * @link com.jalteza.domain.entity.EntityFactory#getRepositoryClass()
   */
  public Class getRepositoryClass() {
    return versionEntityRepositoryClass == null ? (versionEntityRepositoryClass = loadClass("com.jalteza.domain.document.VersionEntityRepository")) : versionEntityRepositoryClass;
  }
  
  
  /**
   * @see com.jalteza.domain.entity.EntityFactory#getRegistrationKey()
   */
  public Class getRegistrationKey() {
    // The registration key is the factory interface, not this implementation class.
    return versionEntityFactoryClass == null ? (versionEntityFactoryClass = loadClass("com.jalteza.domain.document.VersionEntityFactory")) : versionEntityFactoryClass;
  }


  /**
   * Creates a new instance of a version entity.
   * 
   * @param label the label of the new version.
   * @param documentId the id of the document that the version should be associated with.
   * @param authorId the id of the author of the new version.
   * @param parentId the id of the parent version.
   * 
   * @return a new version entity.
   */
  public VersionEntity create(String label, Identifier documentId, Identifier authorId, Identifier parentId) {
    // New versions are built non-persistent, and their status is set to unratified before they are
    // returned.
    VersionEntity version = new VersionEntityImpl(getContext(), getVersionDTOFactory().create(label, documentId, authorId, parentId), false);
    version.setRatificationStatusUnRatified();
    return version;
  }


  /**
   * Creates a new instance of a version entity.
   * 
   * @param label the label of the new version.
   * @param documentId the id of the document that the version should be associated with.
   * @param authorId the id of the author of the new version.
   * @param parentId the id of the parent version.
   * @param sequence the sequence id of the version.
   * 
   * @return a new version entity.
   */
  public VersionEntity create(String label, Identifier documentId, Identifier authorId, Identifier parentId, int sequence) {
    VersionEntity version = new VersionEntityImpl(getContext(), getVersionDTOFactory().create(label, documentId, authorId, parentId, sequence), false);
    version.setRatificationStatusUnRatified();
    return version;
  }
  

  /**
   * Creates an instance of a version using all relevant attributes.
   * 
   * @param documentId
   * @param parentId
   * @param id
   * @param sequence
   * @param label
   * @param authorId
   * @return a newly created version entity
   */
  public VersionEntity create(Identifier documentId, Identifier parentId, Identifier id, int sequence, String label, Identifier authorId) {
    // The parameters arrive as (documentId, parentId, id, sequence, label, authorId) but are
    // passed on as (id, label, documentId, authorId, parentId, sequence). Keep both orders in step
    // when editing either side.
    VersionEntity version = new VersionEntityImpl(getContext(), getVersionDTOFactory().create(id, label, documentId, authorId, parentId, sequence), false);
    version.setRatificationStatusUnRatified();
    return version;

  }
  
  
  
  ////////////////
  //
  // PRIVATE
  //
  ////////////////
  
  private VersionDTOFactory getVersionDTOFactory() {
    // The DTO factory is looked up once per factory instance and then reused. The cast assumes the
    // context supplies a VersionDTOFactory.
    if (dtoFactory == null)
      dtoFactory = (VersionDTOFactory) getDTOFactory();
    
    return dtoFactory;
  }
  
  
  /**
   * Loads a class by name, throwing a NoClassDefFoundError if it cannot be found.
   *
   * @param className the fully qualified name of the class.
   * @return Class
   */
  static Class loadClass(final String className) {
    // The checked exception is rethrown as NoClassDefFoundError with its cause attached, so class
    // lookups in field initializers need no try block.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  
  
  ////////////////
  //
  // ATTRIBUTES
  //
  ////////////////
   static Class versionEntityFactoryImplClass;
   /**
    * These static caches start null and are filled on first use by the getters above.
    */
   static Class versionDTOFactoryClass;
   static Class versionEntityClass;
   static Class versionEntityRepositoryClass;
   static Class versionEntityFactoryClass;

  private VersionDTOFactory dtoFactory;
  
  private static final Logger logger = Logger.getLogger(versionEntityFactoryImplClass == null ? (versionEntityFactoryImplClass = loadClass("com.jalteza.domain.document.entity.VersionEntityFactoryImpl")) : versionEntityFactoryImplClass);
  
}
