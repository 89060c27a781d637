package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.util.Verify;

/**
 * A reference field descriptor is a subtype of {@link FieldDescriptor} which represents a 
 * connection between the internal field of a {@link DataTransferObject} to a specific {@link DataTransferObject}
 * in another table. For example, if there are two tables like this:
 * 
 * <pre>
 *   Customer          Address
 *  ----------        ---------
 *  CUSTOMERID        ADDRESSID
 *  <i>...etc</i>          CUSTOMERID (foreign key to Customer table)
 *                    <i>...etc</i>
 * </pre>
 * Each address will have an internal field representing the {@link Identifier} of 
 * the <code>Customer</code> object that it is connected to. What the {@link ForeignKeyFieldDescriptor} 
 * cannot know however is the actual <code>Customer</code> class of which this {@link Identifier} is a part.
 * A {@link ForeignKeyFieldDescriptor} instance must therefore have a {@link Class} set, to indicate the <em>declared</em> 
 * type of the foreign (external) {@link DataTransferObject}.
 * For example, for an <code>Address</code> to be matched with its <code>Customer</code>, it should be able
 * to inspect the {@link FieldDescriptor}s of the <code>Customer</code> table. The {@link ForeignKeyFieldDescriptor} associated with
 * the CUSTOMERID field in the <code>Address</code> table should store the <code>Customer</code> {@link Class} as its foreign {@link DataTransferObject} type.
 * <p>
 * When a particular object does not <b>require</b> (in the sense of database level
 * constraints) referential integrity, <code>false</code> can be passed as the
 * <code>enforceReferentialIntegrity</code> constructor argument. This does <b>NOT</b> indicate
 * that the {@link Identifier} does not <b>relate</b> to an instance of an object. It
 * <b>does</b> however indicate that it does not <b>require</b> the object to exist.
 * Defaults to true.
 */

public class ForeignKeyFieldDescriptor extends IdentifierFieldDescriptor {

   /**
    * Null only when built with the (dtoClass, fieldName) constructor. Every other constructor
    * checks it.
    */
   private Class foreignDTOClass;
   /**
    * Defaults to true. Only the constructors that take the flag can turn it off.
    */
   private boolean enforceReferentialIntegrity = true;
   
   /**
    * Constructor for the <code>ForeignKeyFieldDescriptor</code>, taking the declaring class and the field name.
    *
    * @param fieldName The name of the field that this {@link FieldDescriptor} describes.
    * @param dtoClass The class declaring this field.
    */

   public ForeignKeyFieldDescriptor(Class dtoClass, String fieldName) {
      // Here the Class is the declaring DTO, not the referenced one, unlike the single-Class
      // constructor below. The foreign class stays null and integrity stays enforced.
      super(dtoClass, fieldName);
   }

   /** Constructs a {@link ForeignKeyFieldDescriptor} given the {@link Class} of the referenced object. The
    * field this represents may be null (a referential integrity field is nullable by default)
    */

   public ForeignKeyFieldDescriptor(Class foreignDTOClass) {
      // Defaults: nullable, length 22, referential integrity enforced.
      this(true, foreignDTOClass);
   }

   /** Constructs a {@link ForeignKeyFieldDescriptor} given the {@link Class} of the referenced object.
    */

   public ForeignKeyFieldDescriptor(Class foreignDTOClass, boolean enforceReferentialIntegrity) {
      // Always nullable with length 22; only the integrity flag is chosen.
      this(true, foreignDTOClass, enforceReferentialIntegrity);
   }

   /** Constructs a {@link ForeignKeyFieldDescriptor} given the {@link Class} of the referenced object. This
    * constructor assumes the field is an {@link Identifier} that should match that of the designated referenced field
    * (default length 22 is used).
    */

   public ForeignKeyFieldDescriptor(boolean isNullable, Class foreignDTOClass) {
      // Length 22 matches the PrimaryKeyFieldDescriptor default, so a reference fits the key it
      // points to.
      this(isNullable, KEY_FIELD_LENGTH, foreignDTOClass);
   }

   /** Constructs a {@link ForeignKeyFieldDescriptor} given the {@link Class} of the referenced object. This
    * constructor assumes the field is an {@link Identifier} that should match that of the designated referenced field
    * (default length 22 is used).
    */

   public ForeignKeyFieldDescriptor(boolean isNullable, Class foreignDTOClass, boolean enforceReferentialIntegrity) {
      this(isNullable, KEY_FIELD_LENGTH, foreignDTOClass, enforceReferentialIntegrity);
   }

   /** Constructs a {@link ForeignKeyFieldDescriptor} given the {@link Class} of the referenced object. This
    * constructor enforces referential integrity.
    */

   public ForeignKeyFieldDescriptor(boolean isNullable, int length, Class foreignDTOClass) {
      // Enforces integrity; nullability and length are chosen by the caller.
      this(isNullable, length, foreignDTOClass, true);
   }

   /** Constructs a {@link ForeignKeyFieldDescriptor} given the {@link Class} of the referenced object.
    */

   public ForeignKeyFieldDescriptor(boolean isNullable, int length, Class foreignDTOClass, boolean enforceReferentialIntegrity) {
      // Foreign keys get a non-unique index because many rows may point at the same referenced
      // object.
      super(IndexDescriptor.NON_UNIQUE, isNullable, length);
      // The referenced class must be given and must be assignable to DataTransferObject.
      // Implementing classes and their subclasses both pass.
      Verify.argument(foreignDTOClass != null && DataTransferObject.class
                      .isAssignableFrom(foreignDTOClass));
      this.foreignDTOClass = foreignDTOClass;
      this.enforceReferentialIntegrity = enforceReferentialIntegrity;
   }

   /**
    * We override the method defined in {@link FieldDescriptor} such that 
    * it always returns a value of <code>true</code> for any class that extends from this super class.
    *
    * @return A value of <code>true</code>
    */
   public boolean isForeignKey() {
      return true;
   }

   /**
    * Returns the {@link Class} associated with the {@link DataTransferObject} instance to which this
    * field is associated.
    * 
    * For example: if this <code>FieldDescriptor</code> describes a "customer" field in an <code>Address</code> {@link DataTransferObject}
    * then the foreignDTOClass of this <code>FieldDescriptor</code> is <code>Customer</code>.
    *
    * @return The {@link Class} of the {@link DataTransferObject} this field is associated with.
    */
   public Class getForeignDTOClass() {
      return this.foreignDTOClass;
   }

   /** Returns whether or not this object requires referential integrity. */

   public boolean enforceReferentialIntegrity() {
      return this.enforceReferentialIntegrity;
   }
}
