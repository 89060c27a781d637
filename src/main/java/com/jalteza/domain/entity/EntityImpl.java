package com.jalteza.domain.entity;

import com.jalteza.domain.dto.DataTransferObjectImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.WorkService;
import com.jalteza.infrastructure.work.WorkableImpl;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public abstract class EntityImpl extends WorkableImpl
   implements Entity, Cloneable
{
   /*
   * Logger for this class.
   */
   private static final Logger logger =
      Logger.getLogger(EntityImpl.class);

   /**
    * The managed entity context used to manage this entity's internal state.
    */
   private final EntityContext entityContext;

   /**
    * Cache the repository for this entity.
    */
   private EntityRepository repository;

   /**
    * The read only data transfer object for this entity instance.
    */
   private DataTransferObject readOnlyDTO;

   /**
    * The data transfer object specified for this entity instance.
    * This instance is a copy of the read only DTO. It is lazily
    * created only when the entity is changed.
    */
   private DataTransferObject modifiedDTO;

   /**
    * The persistent flag.
    */
   private boolean isPersistent = false;

   /**
    * Constructor.
    */
   protected EntityImpl(
         final EntityContext context,
         final DataTransferObject dto,
         final boolean persistentFlag) {

      super(context);

      assert context != null
         : "Entities must be created with an entity context.";

      assert dto != null
         : "Entities cannot be created with a null DTO.";

      // store entity context to manage (use) the impl instance state.
      this.entityContext = context;

      // store the DTO that identifies this entity.
      this.readOnlyDTO = dto;

      // update persistent state.
      this.isPersistent = persistentFlag;

      // this new entity is ready to register for create, if applicable
      if (persistentFlag == false) {
         // A new entity uses the same DTO object as both read-only and modified, so isChanged is
         // true at once. This must be set before registerCreated, because setActiveUnitOfWork
         // reads it through getModifiedDTO.
         modifiedDTO = readOnlyDTO;
         registerCreated();
      }

   }

   public Identifier getId() {
      Identifier identifier = getDTO().getId();
      assert identifier != null;

      return identifier;
   }

   protected synchronized DataTransferObject getModifiedDTO() {
      return getModifiedDTO(true);
   }

   /**
    * Obtain the modified DTO, copying the read only DTO on first access.
    *
    * @param fireEvents Whether the repository is told about the change.
    */
   protected synchronized DataTransferObject getModifiedDTO(boolean fireEvents) {

      if (modifiedDTO == null) {

         assert readOnlyDTO != null;

         // Copy-on-write: the first change copies the read-only DTO, which stays as the last
         // committed state. The assignment comes before registerChanged. That call goes back into
         // getModifiedDTO through setActiveUnitOfWork, and it must find a non-null DTO there, or
         // it would copy again.
         modifiedDTO = (DataTransferObject) readOnlyDTO.copy();

         // Only persistent entities register a change. New ones are already registered as created.
         if (isPersistent)
            registerChanged(fireEvents);
      }

      // Every access binds the modified DTO again to the context's current unit of work.
      verifyActiveUnitOfWork();

      assert modifiedDTO != null;

      return modifiedDTO;
   }

   public WorkService getWorkService() {
      return getRepository().getPersistenceService();
   }

   public EntityRepository getRepository() {

      if (repository == null) {
         repository = (EntityRepository) entityContext
                                          .getService(getRepositoryClass());
      }
      assert repository != null;
      return repository;
   }

   public EntityContext getEntityContext() {
      return (EntityContext) getContext();
   }

   /**
    * Entities of the same class are equal when their ids are equal.
    */
   public boolean equals(Object object) {

      if (object == null) {
         return (false);
      }

      if (this == object) {
         return (true);
      }

      // The classes must match exactly, so a subclass instance is never equal to a parent-class
      // instance with the same id.
      if (getClass() != object.getClass()) {
         return (false);
      }

      final EntityImpl rhs = (EntityImpl) object;

      // The id is read through getDTO, from the modified DTO when there is one. equals and
      // hashCode depend on the id staying the same.
      return (getId().equals(rhs.getId()));
   }

   public int hashCode() {
      return getId().hashCode();
   }

   public String getDisplayName() {
      return getLogString();
   }

   public EntityFactory getFactory() {
      return getRepository().getFactory();
   }

   public Class getFactoryClass() {
      return getRepository().getFactoryClass();
   }

   public Entity refetch() {
      assert getId() != null;
      return getRepository().findById(getId());
   }

   /**
    * Obtain the repository for the specified repository class.
    *
    * @param repositoryClass The repository class to look up.
    * @return The repository registered for the class.
    */
   protected EntityRepository getRelatedRepository(final Class repositoryClass) {
      return (EntityRepository) entityContext.getService(repositoryClass);
   }

   /**
    * Test the persistent state of the entity.
    *
    * @return True if this entity is currently persistent, otherwise false.
    */
   public boolean isPersistent() {
      return isPersistent;
   }

   /**
    * Test for changed flag.
    */
   public boolean isChanged() {
      return (modifiedDTO != null);
   }

   /**
    * Obtain the computed hashCode of this object.
    * @return Returns an int value that represents the hashCode of the object.
    */
   public final int originalHashCode() {
      // Gives the superclass hash, not the id-based one defined here.
      return super.hashCode();
   }

   /**
    * Replace the modified DTO with a copy of the given one.
    *
    * @param updatedDTO The data transfer object with the same id as this entity.
    */
   public void setModifiedDTO(DataTransferObject updatedDTO) {

      Verify.argument(updatedDTO != null,
            "updatedDTO must not be null");

      // Keeps the id unchanged, so equals and hashCode stay consistent after the DTO is replaced.
      Verify.argument(getId().equals(updatedDTO.getId()),
            "updatedDTO id differs from this entity id");

      // Stores a copy, not the caller's object.
      this.modifiedDTO = (DataTransferObject) updatedDTO.copy();

      // mark this as changed if persistent.
      if (isPersistent)
         registerChanged();
   }

   /**
    * Copy the entity.
    *
    * @return A copy of the entity.
    */
   public Object copy() {
      // clone the entity.
      EntityImpl entity = basicCopy();
      // let subclasses adjust the copy.
      return entity.postCopy();
   }

   protected void registerCreated() {
      super.registerCreated();
      setActiveUnitOfWork();
      getRepository().workableCreated(this);
   }

   protected void registerChanged() {
      registerChanged(true);
   }

   protected void registerChanged(boolean fireEvents) {
      super.registerChanged();
      setActiveUnitOfWork();
      if (fireEvents) {
         getRepository().workableChanged(this);
      }
   }

   public void registerForDelete() {
      super.registerForDelete();
      getRepository().workableDeleted(this);
   }

   public synchronized void setActiveUnitOfWork() {
      super.setActiveUnitOfWork();
      // bind the modified DTO to the current unit of work.
      ((DataTransferObjectImpl) getModifiedDTO()).setActiveUnitOfWork(
            ((EntityContext) getContext()).currentUnitOfWork());
      // Related-entity caches are cleared each time the entity is bound to a unit of work.
      clearRelatedEntities();
   }

   protected void clearRelatedEntities() {
      // override if appropriate
   }

   protected synchronized void verifyActiveUnitOfWork() {
      assert modifiedDTO != null;
      ((DataTransferObjectImpl) modifiedDTO).setActiveUnitOfWork(
            ((EntityContext) getContext()).currentUnitOfWork());
   }

   public boolean isBoundToActiveUnitOfWork() {
      super.isBoundToActiveUnitOfWork();

      if (logger.isDebugEnabled()) {
         logger.debug("isBoundToActiveUnitOfWork");
      }
      // An unchanged entity has no modified DTO and so is not bound. The result of the superclass
      // call is not used.
      return (modifiedDTO != null && ((DataTransferObjectImpl) modifiedDTO)
             .isBoundToActiveUnitOfWork());
   }

   public void clearActiveUnitOfWork() {
      super.clearActiveUnitOfWork();
      clearRelatedEntities();
      // The modified DTO is null when the entity has not changed, and then there is nothing to
      // unbind.
      if (modifiedDTO != null) {
         ((DataTransferObjectImpl) modifiedDTO).clearActiveUnitOfWork(
            ((EntityContext) getContext()).currentUnitOfWork());
      }
   }

   /**
    * Copy the entity.
    */
   protected EntityImpl basicCopy() {

      try {

         // postCopy in copy lets subclasses adjust this clone.
         return (EntityImpl) clone();

      } catch (CloneNotSupportedException exception) {

         logger.fatal("Unable to copy entity: " + getLogString());
         throw new SystemFailureException(
            "Unable to copy entity: ", exception);

      }

   }

   public String getLogString() {
      return toString();
   }

   /**
    * Push any extra state from this persistent instance
    * to the copy.  This is a no op in this default implementation.
    */
   protected Object postCopy() {
      return this;
   }

   public void enterChangedState()
         throws ApplicationException {
      super.enterChangedState();
      getRepository().changeWithinUnitOfWorkCommit(this);
   }

   public void enterCreatedState()
         throws ApplicationException {
      super.enterCreatedState();
      getRepository().createWithinUnitOfWorkCommit(this);
   }

   public void enterDeletedState()
         throws ApplicationException {
      super.enterDeletedState();
      getRepository().deleteWithinUnitOfWorkCommit(this);
   }

   public synchronized void enterPostAbortedState()
         throws ApplicationException {
      super.enterPostAbortedState();

      setPostAbortedState();
   }

   public synchronized void enterPostChangedState()
         throws ApplicationException {
      super.enterPostChangedState();
      clearRelatedEntities();
      getRepository().enterPostChangedState(this);

      setPostChangedState();
   }

   public synchronized void enterPostCreatedState()
         throws ApplicationException {
      super.enterPostCreatedState();
      clearRelatedEntities();
      getRepository().enterPostCreatedState(this);

      setPostCreatedState();
   }

   public synchronized void enterPostDeletedState()
         throws ApplicationException {
      super.enterPostDeletedState();
      getRepository().enterPostDeletedState(this);

      setPostDeletedState();
   }

   protected void setPostAbortedState()
         throws ApplicationException {

      if (logger.isDebugEnabled()) {
         logger.debug("enterPostAbortedState");
      }
      // The unit of work is cleared before the modified DTO is dropped, because it is only unbound
      // while still set.
      clearActiveUnitOfWork();
      // An abort throws away uncommitted changes. The read-only DTO keeps the last committed
      // state.
      modifiedDTO = null;
   }

   protected void setPostChangedState()
         throws ApplicationException {

      if (logger.isDebugEnabled()) {
         logger.debug("enterPostChangedState");
      }
      clearActiveUnitOfWork();
      // A commit promotes the modified DTO to read-only. The next change copies it again.
      readOnlyDTO = modifiedDTO;
      modifiedDTO = null;
   }

   protected void setPostCreatedState()
         throws ApplicationException {

      if (logger.isDebugEnabled()) {
         logger.debug("enterPostCreatedState");
      }
      clearActiveUnitOfWork();
      readOnlyDTO = modifiedDTO;
      modifiedDTO = null;
      // From now on, changes register as changed, not as created.
      isPersistent = true;
   }

   protected void setPostDeletedState()
         throws ApplicationException {

      if (logger.isDebugEnabled()) {
         logger.debug("enterPostDeletedState");
      }
      clearActiveUnitOfWork();
      // After a delete both DTOs are null, so getDTO, getId, equals and hashCode must not be
      // called on this entity again.
      modifiedDTO = readOnlyDTO = null;
   }

   /**
    * Obtain the modified DTO if there is one, otherwise the read only DTO.
    */
   public DataTransferObject getDTO() {
      // Pending changes win over the committed state.
      if (modifiedDTO != null) {
         assert modifiedDTO != null;
         return modifiedDTO;
      }
      assert readOnlyDTO != null;
      return readOnlyDTO;
   }

   public DataTransferObject getDTOCopy() {
      return (DataTransferObject) getDTO().copy();
   }

   protected EntityFactory getRelatedFactory(final Class relatedFactoryClass) {
      final EntityFactory factory = (EntityFactory) entityContext
                                                      .getService(relatedFactoryClass);
      assert factory != null;
      return factory;
   }
}
