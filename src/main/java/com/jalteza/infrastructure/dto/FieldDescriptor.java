/*
 * Describes one property of a DataTransferObject class and reads or writes it by reflection. The
 * getter is found lazily from the field name, the field type is taken from the getter's return
 * type, and the setter is then looked up with that type as its parameter. Every reflective call
 * therefore needs the declaring class and name to be set first, either by a constructor or by
 * initialize. Concrete subclasses do the typed marshaling and report their kind through the
 * isXxxType flags. The descriptor also carries the index kind, nullability, length, and column and
 * table names used for storage mapping.
 */
package com.jalteza.infrastructure.dto;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public abstract class FieldDescriptor
    {
    // -------------------------------------------------------------------------
    // Static Private Fields
    // -------------------------------------------------------------------------
    private final static Logger logger = Logger.getLogger(FieldDescriptor.class);
    public static final int KEY_FIELD_LENGTH = 22;

    // -------------------------------------------------------------------------
    // Private Fields
    // -------------------------------------------------------------------------
    private String name;
    /**
     * Stays null after the no-argument or index-only constructors until initialize sets it.
     */
    private Class declaringClass;
    /**
     * Each of these three caches is filled on first use and then kept.
     */
    private Method selectorMethod;
    private Method mutatorMethod;
    private Class fieldType;
    private int length;
    private boolean isNullable = true;
    /**
     * Must not be null, because the isIndexXxx methods call it without a check.
     */
    private IndexDescriptor indexDescriptor = IndexDescriptor.NONE;
    private String columnName;
    private String tableName;
    private ValueAppender valueAppender;
    /**
     * Holds "" when not set, the bare name after the two-argument constructor, and
     * "ClassName.name" after initialize.
     */
    private String fullname = "";

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    public FieldDescriptor()
        {
        super();
        }

    /**
     * Leaves the class and name null, so initialize must be called before any reflective use.
     */
    public FieldDescriptor(IndexDescriptor indexDescriptor)
        {
        this.indexDescriptor = indexDescriptor;
        }

    /**
     * Unlike initialize, this constructor does not require the class to implement
     * DataTransferObject.
     */
    public FieldDescriptor(Class declaringClass, String name)
        {
        super();
        Verify.argumentNotNull(declaringClass);
        Verify.argumentNotNull(name);
        this.declaringClass = declaringClass;
        this.name = name;
        this.fullname = name;
        }

    public FieldDescriptor(Class declaringClass, String name, IndexDescriptor indexDescriptor)
        {
        this(declaringClass, name);

        this.indexDescriptor = indexDescriptor;
        }

    /**
     * length keeps its default of 0 in the constructors that take no length.
     */
    public FieldDescriptor(IndexDescriptor indexDescriptor, boolean nullable, int length)
        {
        this(indexDescriptor);

        this.length = length;
        this.isNullable = nullable;
        }

    public FieldDescriptor(Class declaringClass, String name, IndexDescriptor indexDescriptor, boolean nullable, int length)
        {
        this(declaringClass, name, indexDescriptor);

        this.length = length;
        this.isNullable = nullable;
        }

    // -------------------------------------------------------------------------
    // Abstract Public Methods
    // -------------------------------------------------------------------------
    public abstract void marshal(DataTransferObject dto, Marshaler marshaler) throws IOException;

    public abstract void setValue(DataTransferObject dto, Unmarshaler unmarshaler) throws
            IOException;

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    /**
     * Returns the <code>Class</code> associated with this <code>FieldDescriptor</code>.
     */
    public Class getDeclaringClass()
        {
        // The assertion only fires when assertions are enabled. Otherwise null is returned, and
        // the reflective lookup that follows fails with NullPointerException.
        assert (declaringClass != null) : "Attempting to use a field descriptor that has not been "
                + "initialized. The repository has not been initialized by the persistence service.";

        return declaringClass;
        }

    /**
     * Returns the <code>length</code> of the field.
     */
    public int getLength()
        {
        return this.length;
        }

    /**
     * Returns the mutator method, deriving it on first use.
     */
    public Method getMutatorMethod()
        {
        if (mutatorMethod == null)
            {
            deriveMutatorMethod();
            }
        return mutatorMethod;
        }

    /**
     * Calculate a mutator method value.
     */
    protected void deriveMutatorMethod()
        {
        // First tries "set" plus the capitalized name, so "amount" looks for setAmount with the
        // field type as its parameter.
        try
            {
            deriveMutatorMethod("set");
            }
        catch (NoSuchMethodException e)
            {
            try
                {
                // The fallback handles names like "isActive": it drops "is", capitalizes the third
                // character and gives setActive. A name shorter than three characters throws
                // StringIndexOutOfBoundsException at this point.
                deriveMutatorMethod("");
                }
            catch (NoSuchMethodException e1)
                {
                // Only the message of the second failure is kept. The first failure is dropped.
                throw new IllegalStateException(e1.getMessage());
                }
            }
        }

    /***************************************************************************
     * Returns the name of the field.
     */
    public String getName()
        {
        return this.name;
        }

    /***************************************************************************
     * Returns the selector method value.
     */
    public Method getSelectorMethod()
        {
        if (selectorMethod == null)
            {
            deriveSelectorMethod();
            }
        return selectorMethod;
        }

    /***************************************************************************
     * Calculate a selector method value.
     */
    private void deriveSelectorMethod()
        {
        try
            {
            // Tries "get" plus the capitalized name first, so "amount" gives getAmount. The
            // fallback uses the name itself, such as "isActive" or "size".
            deriveSelectorMethod("get");
            }
        catch (NoSuchMethodException e)
            {
            try
                {
                deriveSelectorMethod("");
                }
            catch (NoSuchMethodException e1)
                {
                throw new IllegalStateException(e1.getMessage());
                }
            }
        }

    /***************************************************************************
     * Helper method to derive a mutator method
     */
    private void deriveMutatorMethod(String pre) throws NoSuchMethodException
        {
        String methodName;
        if (pre != null && pre.length() >= 1)
            {
            methodName = new StringBuffer().append(pre)
                    .append(name.substring(0, 1).toUpperCase()).append(name.substring(1))
                    .toString();
            }
        else
            {
            // no prefix: skip the first two characters of the name and prepend "set"
            methodName = new StringBuffer().append("set")
                    .append(name.substring(2, 3).toUpperCase()).append(name.substring(3))
                    .toString();
            }

        Class[] params = new Class[1];
        // Calling getType here forces the selector lookup first. getMethod matches parameter types
        // exactly, so the setter must take precisely the getter's return type.
        params[0] = getType();

        // Class.getMethod finds only public methods, including inherited ones.
        mutatorMethod = getDeclaringClass().getMethod(methodName, params);
        }

    /**
     * Return the <code>Class</code> of the field.
     */

    public Class getType()
        {
        if (fieldType == null)
            {
            // The type comes from the getter, so a primitive getter yields a primitive class such
            // as int.class.
            fieldType = getSelectorMethod().getReturnType();
            }
        return fieldType;
        }

    /**
     * For a primitive type, only the same primitive class qualifies: Integer.class does not match
     * int.class.
     */
    public boolean isQualifiedDataType(Class clazz)
        {
        return getType().isAssignableFrom(clazz);
        }

    public boolean isQualifiedData(Object param)
        {
        // Class.isInstance returns false for every argument when the type is primitive, including
        // a matching wrapper object.
        return getType().isInstance(param);
        }

    /***************************************************************************
     * Helper method to derive a selector method
     */
    private void deriveSelectorMethod(String pre) throws NoSuchMethodException
        {
        String methodName;
        if (pre != null && pre.length() >= 1)
            {
            methodName = new StringBuffer().append(pre)
                    .append(name.substring(0, 1).toUpperCase()).append(name.substring(1))
                    .toString();
            }
        else
            {
            methodName = name;
            }

        // A null parameter array is treated as an empty one, so only a no-argument method matches.
        selectorMethod = getDeclaringClass().getMethod(methodName, null);
        }

    public String getMutatorName()
        {
        return getMutatorMethod().getName();
        }

    public String getSelectorName()
        {
        return getSelectorMethod().getName();
        }

    public void initialize(Class declaringClass, String name)
        {

        // Rejects a null class or a class that does not implement DataTransferObject.
        Verify.argument((declaringClass != null && 
                DataTransferObject.class.isAssignableFrom(declaringClass)));
        Verify.argument(name != null);
        this.name = name;
        this.declaringClass = declaringClass;
        // Joins the class name from ObjectUtils.getUnqualifiedClassName, a dot and the field name.
        this.fullname = new StringBuffer().append(ObjectUtils.getUnqualifiedClassName(declaringClass)).append(".").append(name).toString();
        }

    public boolean isIndexed()
        {
        return indexDescriptor.isIndexed();
        }

    public boolean isIndexUnique()
        {
        return indexDescriptor.isUnique();
        }

    public boolean isIndexClustered()
        {
        return indexDescriptor.isClustered();
        }

    public boolean isBooleanType()
        {
        return false;
        }

    public boolean isIntType()
        {
        return false;
        }

    public boolean isLongType()
        {
        return false;
        }

    public boolean isStringType()
        {
        return false;
        }

    public boolean isByteArrayType()
        {
        return false;
        }

    public boolean isIdentifierType()
        {
        return false;
        }

    public boolean isPrimaryKey()
        {
        return false;
        }

    public boolean isForeignKey()
        {
        return false;
        }

    public boolean isSecondaryIndex()
        {
        // For example, a UNIQUE index on a field that is not a primary key counts as secondary,
        // while any indexed primary key does not.
        return isIndexed() && !isPrimaryKey();
        }

    public boolean isNullable()
        {
        return isNullable;
        }

    public boolean isCaseSensitive()
        {
        return false;
        }

    public Object getValue(Object o)
        {
        try
            {
            // A primitive result comes back boxed. A target of the wrong class makes invoke throw
            // IllegalArgumentException, which is not caught here.
            Object val = getSelectorMethod().invoke(o, null);

            if (logger.isDebugEnabled())
                {
                logger.debug(new StringBuffer().append("get ").append(getName()).append(" from ").append(
                        o).append(" (").append(val).append(")").toString());
                }
            return val;
            }
        catch (IllegalAccessException e)
            {
            // Both checked reflection failures become IllegalStateException carrying only the
            // exception text, with no cause attached.
            throw new IllegalStateException(e.toString());
            }
        catch (InvocationTargetException e)
            {
            throw new IllegalStateException(e.toString());
            }
        }

    /**
     * Sets the value of the specified field in an object.
     * @param dto the data transfer object that contains the field
     * @param value an object that contains the field data value
     */
    public void setValue(DataTransferObject dto, Object value)
        {
        Object[] oargs = new Object[1];
        oargs[0] = value;

        try
            {

            if (logger.isDebugEnabled())
                {
                logger.debug(new StringBuffer().append("set ").append(getName()).append(" in ").append(
                        dto).append(" (").append(value).append(")").toString());
                }

            // For a primitive setter, reflection unboxes the wrapper. A null or mismatched value
            // makes invoke throw IllegalArgumentException, which this method does not catch.
            getMutatorMethod().invoke(dto, oargs);
            }
        catch (IllegalAccessException e)
            {
            throw new IllegalStateException(e.toString());
            }
        catch (InvocationTargetException ex)
            {
            throw new IllegalStateException(new StringBuffer().append("unable to set value in ").append(
                    dto).append(" (").append(value).append(") ").append(ex.getMessage()).toString());
            }
        }

    public void appendValue(DataTransferObject dto, StringBuffer sb)
        {
        if (valueAppender == null)
            {
            // Without an appender, StringBuffer.append(Object) writes "null" for a null value.
            sb.append(getValue(dto));
            }
        else
            {
            valueAppender.appendValue(sb, getValue(dto));
            }
        }

    public void setColumnName(String columnName)
        {
        this.columnName = columnName;
        }

    public String getColumnName()
        {
        // Defaults to the field name when no column name is set.
        if (columnName == null)
            {
            return name;
            }
        return columnName;
        }

    public void setTableName(String tableName)
        {
        this.tableName = tableName;
        }

    public String getTableName()
        {
        if (tableName == null)
            {
            // Defaults to the declaring class's unqualified name.
            return ObjectUtils.getUnqualifiedClassName(declaringClass);
            }
        return tableName;
        }

    public void setValueAppender(ValueAppender valueAppender)
        {
        this.valueAppender = valueAppender;
        }

    public String toDebugString()
        {
        // Appends fullname in parentheses, for example "... (Order.amount)" after initialize.
        return new StringBuffer().append(this.toString()).append(" (").append(fullname).append(")").toString();
        }

    //decide on equality by name and declaring class
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }
        if (!(o instanceof FieldDescriptor))
            {
            return false;
            }

        final FieldDescriptor fieldDescriptor = (FieldDescriptor) o;

        // Ignores the subclass, type, index and column data: two descriptors of different kinds
        // for the same class and name compare equal.
        if (declaringClass != null ? !declaringClass.equals(fieldDescriptor.declaringClass)
                : fieldDescriptor.declaringClass != null)
            {
            return false;
            }
        if (name != null ? !name.equals(fieldDescriptor.name) : fieldDescriptor.name != null)
            {
            return false;
            }

        return true;
        }

    public int hashCode()
        {
        int result;
        result = (name != null ? name.hashCode() : 0);
        // Built from the same two fields that equals compares, as 29 times the name's hash plus
        // the class's hash, so equal descriptors always hash alike.
        result = 29 * result + (declaringClass != null ? declaringClass.hashCode() : 0);
        return result;
        }
    }
