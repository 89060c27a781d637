package com.jalteza.domain.dto;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.Displayable;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.MalformedDataException;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.infrastructure.work.UnitOfWork;
import com.jalteza.util.Verify;

import java.io.IOException;

/**
 * Generic implementation of the {@link DataTransferObject} interface that can be extended.
 * By extending this class rather than just implementing the {@link DataTransferObject} interface, 
 * subclasses inherit basic functionality such as get/set of {@link Identifier} and Marshaling.
 */

public abstract class DataTransferObjectImpl implements DataTransferObject, Remotable, Displayable, Cloneable {

   /**
    * Fixed at construction and never null. Equality and the cache key both depend on it.
    */
   private final Identifier id;
   private UnitOfWork activeUnitOfWork;
   /**
    * Private lock for the unit-of-work binding, so outside code that synchronizes on this object
    * cannot block it.
    */
   private final Object monitor = new Object();

   protected DataTransferObjectImpl(Identifier id) {
      Verify.argument(id != null, "An identifier cannot be null.");
      this.id = id;
   }

   // Generic unmarshaling constructor shared by DTOs.
   protected DataTransferObjectImpl(Unmarshaler unmarshaler,
                                    FieldDescriptor[] allFieldDescriptors) throws IOException {
      
      //first unmarshal the id
      this.id = unmarshaler.readIdentifier();
      // Reads must mirror marshal: the identifier first, then every non-primary-key descriptor in
      // the same array order. Both sides therefore need the same array.
      if (this.id == null)
         throw new MalformedDataException("DTO cannot unmarshal a null id (primary key)");
      
      //then unmarshal the field descriptors
      for (int i = 0; i < allFieldDescriptors.length; i++) {
         FieldDescriptor fieldDescriptor = allFieldDescriptors[i];
         
         // Primary-key descriptors are skipped because their value is the id already read. They
         // also have no mutator to write through.
         if (!fieldDescriptor.isPrimaryKey())
            fieldDescriptor.setValue(this, unmarshaler);
         // primary keys are skipped; the id has already been read above
      }
   }

   /**
    * DTOs that know about {@link FieldDescriptor}s should override this method.
    * DTOs that do not will just get this generated string when logging or
    * debugging.
    */
   public String toDebugString() {
      // Object's toString supplies the class name and the hex hashCode, followed by the id.
      return super.toString() + " (ID: " + getId() + ")";
   }

   /**
    * Marshals the identifier of this object, followed by all non-primary key
    * {@link FieldDescriptor}s in the specified array.
    *
    * @throws IOException if marshaling failed
    */
   public void marshal(Marshaler valueMarshaler, FieldDescriptor[] allFieldDescriptors) throws IOException {

      // This write order is the contract the unmarshaling constructor reads back. Reordering
      // either side breaks the round trip.
      valueMarshaler.writeIdentifier(this.getId());

      for (int i = 0; i < allFieldDescriptors.length; i++) {
         FieldDescriptor fieldDescriptor = allFieldDescriptors[i];
         
         // Primary keys are not written again because the identifier above already carries them.
         if (!fieldDescriptor.isPrimaryKey())
            fieldDescriptor.marshal(this, valueMarshaler);
      }
   }
   
   public Identifier getId() {
      assert id != null;
      return id;
   }
   
   public boolean equals(Object object) {

      if (object == null) return false;
      if (this == object) return true;

      // The classes must match exactly, so DTOs of different subclasses with the same id are never
      // equal.
      if (getClass() != object.getClass()) return false;
      DataTransferObjectImpl rhs = (DataTransferObjectImpl) object;

      // getId never returns null, so the left side needs no null check.
      return this.getId().equals(rhs.getId());
   }

   public int hashCode() {
      return getId().hashCode();
   }

   /**
    * Sets the specified {@link UnitOfWork} to be the active
    * {@link UnitOfWork} for this {@link DataTransferObject}.
    *
    * @post The specified {@link UnitOfWork} has been set for this
    * {@link DataTransferObject}.
    */
   public void setActiveUnitOfWork(UnitOfWork activeUnitOfWork) {
      synchronized (monitor) {
         // Rebinding to the same unit is allowed and changes nothing. Binding to a different unit
         // is rejected while one is bound. Passing null while unbound leaves the object unbound.
         Verify.state((this.activeUnitOfWork == null)
                      || (this.activeUnitOfWork == activeUnitOfWork),
                      "already bound to different unit of work.");
         
         this.activeUnitOfWork = activeUnitOfWork;
      }
   }

   /** 
    * Checks whether this {@link DataTransferObject} is bound to an active
    * {@link UnitOfWork}.
    *
    * @post <code>TRUE</code> if this {@link DataTransferObject} is bound to an
    * active {@link UnitOfWork} or <code>FALSE</code> if this {@link DataTransferObject}
    * is not bound to an active {@link UnitOfWork}.
    */
   public boolean isBoundToActiveUnitOfWork() {
      synchronized (monitor) {
         return activeUnitOfWork != null;
      }
   }

   /**
    * Clears any {@link UnitOfWork} that may have been set for this {@link DataTransferObject}.
    *
    * @post <code>NULL</code> is set for this {@link DataTransferObject}.
    */
   public void clearActiveUnitOfWork(UnitOfWork activeUnitOfWork) {
      synchronized (monitor) {
         // Clearing passes the same check as binding. Only the bound unit may clear it, or any
         // caller when nothing is bound.
         Verify.state((this.activeUnitOfWork == null)
                      || (this.activeUnitOfWork == activeUnitOfWork),
                      "already bound to different unit of work.");
         
         this.activeUnitOfWork = null;
      }
   }

   /**
    * Method to get the cache identifier object used in the cache for this
    * object.
    *
    * @return The {@link Identifier} that identifies this object in a cache.
    */
   public Identifier getCacheId() {
      return this.getId();
   }

   /**
    * Method to get the cache value object used in the cache for this object.
    *
    * @return The value for this object in the cache.
    */
   public Object getCacheValue() {
      // The cache holds this instance itself, not a copy.
      return this;
   }

   /**
    * Copies this object via {@link #basicCopy()} followed by {@link #postCopy()}.
    */
   public Object copy() {
      // basicCopy is a shallow clone. The copy shares this object's id, monitor and unit-of-work
      // reference, and subclasses may adjust its state in postCopy.
      DataTransferObjectImpl dto = basicCopy();
      return dto.postCopy();
   }

   /**
    * Accessor to the original hashcode calculation, for use where
    * {@link #hashCode} is overridden.
    *
    * @return the original hashcode as defined by {@link Object}.
    *
    */
   public final int originalHashCode() {
      // Object's identity-based hash, unaffected by any subclass override of hashCode.
      return super.hashCode();
   }

   /**
    * Method to get a displayable name for this object.
    *
    * @return the display object name.
    */
   public String getDisplayName() {
      return getLogString();
   }

   /**
    * Template method for copy(). Implementations should override basicCopy()
    * instead of copy() as copy() cannot know the proper method for cloning this
    * type.
    */
   protected DataTransferObjectImpl basicCopy() {
      try {
         // This class implements Cloneable, so the inherited Object.clone does not throw here. The
         // checked exception is only wrapped.
         return (DataTransferObjectImpl) this.clone();
      } catch (CloneNotSupportedException ex) {
         throw new SystemFailureException(ex);
      }
   }

   public String getLogString() {
      return this.toString();
   }

   protected Object postCopy() {
      return this;
   }
   
   /**
    * trivial implementation for if for any reason a class doesn't supply its
    * own.
    */
   public String toLogString() {
      // Falls back to the registered type name, so it carries no per-instance data such as the id.
      return RemotableTypes.getTypeName(getMarshalingType());
   }
}
