package com.jalteza.domain.persistence.jdbc;

import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.Verify;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DdlGenerator is a base class from which all DDL definition scripts should inherit.
 * 
 */
public abstract class DdlGenerator {
    private PersistenceContext context;
    
    /**
     * Constructs an instance of DdlGenerator with a persistence context for source schema information.
     * 
     * @param context a valid persistence context
     */
    public DdlGenerator(PersistenceContext context) {
        Verify.argument(context != null, "Cannot instantiate a persistence service with a null context.");
        this.context = context;
    }
    
    /**
     * Appends a table definition for the entity described by the provided repository.
     * 
     * @param buffer a buffer for exporting the data to
     * @param repository a valid persistence repository
     * @param ownerName the owner name
     * @param partitionName the partition or segment name
     */
    public abstract void appendSqlTableDefinition(StringBuffer buffer, PersistenceRepository repository, String ownerName, String partitionName);
    
    /**
     * Appends a column definition for the field described by the provided field descriptor.
     * 
     * @param buffer a buffer for exporting the data to
     * @param fieldDescriptor a valid field descriptor
     */
    public abstract void appendSqlColumnDefinition(StringBuffer buffer, FieldDescriptor fieldDescriptor);
    
    /**
     * Appends a primary key definition for the entity described by the provided repository.
     * 
     * @param buffer a buffer for exporting the data to
     * @param repository a valid persistence repository
     * @param ownerName the owner name
     * @param partitionName the partition or segment name
     */
    public abstract void appendSqlPkDefinition(StringBuffer buffer, PersistenceRepository repository, String ownerName, String partitionName);
    
    /**
     * Appends a foreign key constraints for the entity described by the provided repository.
     * 
     * @param buffer a buffer for exporting the data to
     * @param repository a valid persistence repository
     * @param ownerName the owner name
     * @param partitionName the partition or segment name
     */
    public abstract void appendSqlFkDefinition(StringBuffer buffer, PersistenceRepository repository, String ownerName, String partitionName);
    
    /**
     * Appends indexes for the entity described by the provided repository.
     * 
     * @param buffer a buffer for exporting the data to
     * @param repository a valid persistence repository
     * @param ownerName the owner name
     * @param partitionName the partition or segment name
     */
    public abstract void appendSqlIndexDefinition(StringBuffer buffer, PersistenceRepository repository, String ownerName, String partitionName);
    
    /**
     * Appends a comment block to the provided buffer.
     * 
     * @param buffer the buffer to append the comment block to
     * @param title the title to print for the comment
     */
    protected void appendPreamble(StringBuffer buffer, String title) {
        // Every line starts with "--", so the block is an SQL comment. Because the current date is
        // included, scripts generated at different times never compare equal.
        buffer.append("\n--");
        buffer.append("\n--");
        buffer.append("\n--\t");
        buffer.append(title);
        buffer.append("\n--");
        buffer.append("\n--\t");
        buffer.append("Schema Version: ");
        buffer.append("1.0.2");
        buffer.append("\n--\t");
        buffer.append(new Date());
        buffer.append("\n--");
        buffer.append("\n--");
        buffer.append("\n");
        buffer.append("\n");
    }
    
    /**
     * Obtains an array of persistence repositores in the specified context in a consistent order.
     * 
     * @param context the persistence context
     * @return an array of persistence repositores
     */
    protected PersistenceRepository[] getRepositories(PersistenceContext context) {
        // Keyed by repository name, so repositories sharing a name collapse into one and the last
        // one seen is kept.
        final Map wrapperMap = new HashMap();
        
        final Collection services = context.getServices();
        final Iterator iterator = services.iterator();
        while (iterator.hasNext()) {
            final Object o = iterator.next();
            if (o instanceof PersistenceRepository) {
                final PersistenceRepository repository = (PersistenceRepository)o;
                wrapperMap.put(repository.getName(), new ComparisonWrapper(repository));
            }
        }
        
        final Object[] results = wrapperMap.values().toArray();
        // Sorting by name gives the same order whatever order the context returns its services in.
        // Names must be non-null for the comparison.
        Arrays.sort(results);
        
        final PersistenceRepository[] repositories = new PersistenceRepository[results.length];
        for (int i = 0; i < repositories.length; i++) {
            final ComparisonWrapper wrapper = (ComparisonWrapper)results[i];
            repositories[i] = wrapper.repository;
        }
        return repositories;
    }
    
    // ------------------------------------------------------------------- //
    // Script Creation API 
    // ------------------------------------------------------------------- //
    
    /**
     * Creates a table creation script for a local instance using the provided 
     * owner name and partition name.
     * 
     * @param ownerName the owner name
     * @param partitionName the partition name
     * @return a table creation script
     */
    public String createSqlTableDefinition(String ownerName, String partitionName) {
        StringBuffer buffer = new StringBuffer();
        appendPreamble(buffer, "TABLE CREATION SCRIPT");
        
        // The repositories are read again from the context for each script, so each script
        // reflects the context as it is at that call.
        PersistenceRepository[] repositories = getRepositories(context);
        for (int i = 0; i < repositories.length; i++) {
            appendSqlTableDefinition(buffer, repositories[i], ownerName, partitionName);
            // Leaves a blank line between repositories' definitions.
            buffer.append("\n\n");
        }
        
        return buffer.toString();
    }
    
    /**
     * Creates a table creation script for a local instance.
     * 
     * @return a table creation script
     */
    public String createSqlTableDefinition() {
        // Null owner and partition names are passed straight to the subclass, which decides how to
        // handle them.
        return createSqlTableDefinition(null, null);
    }
    
    /**
     * Creates a primary key constraint creation script for a local instance.
     * 
     * @return a primary key constraint creation script
     */
    public String createSqlPkDefinition(String ownerName, String partitionName) {
        // The same sequence as the table script: preamble first, then one definition per
        // repository in name order.
        StringBuffer buffer = new StringBuffer();
        appendPreamble(buffer, "PK CREATION SCRIPT");
        
        PersistenceRepository[] repositories = getRepositories(context);
        for (int i = 0; i < repositories.length; i++) {
            appendSqlPkDefinition(buffer, repositories[i], ownerName, partitionName);
            buffer.append("\n\n");
        }
        
        return buffer.toString();
    }
    
    /**
     * Creates a primary key constraint creation script for a local instance.
     * 
     * @return a primary key constraint creation script
     */
    public String createSqlPkDefinition() {
        return createSqlPkDefinition(null, null);
    }
    
    /**
     * Creates an index creation script for a local instance.
     * 
     * @return an index creation script
     */
    public String createSqlIndexDefinition(String ownerName, String partitionName) {
        // The same sequence as the table script: preamble first, then one definition per
        // repository in name order.
        StringBuffer buffer = new StringBuffer();
        appendPreamble(buffer, "INDEX CREATION SCRIPT");
        
        PersistenceRepository[] repositories = getRepositories(context);
        for (int i = 0; i < repositories.length; i++) {
            appendSqlIndexDefinition(buffer, repositories[i], ownerName, partitionName);
            buffer.append("\n\n");
        }
        
        return buffer.toString();
    }
    
    /**
     * Creates an index creation script for a local instance.
     * 
     * @return an index creation script
     */
    public String createSqlIndexDefinition() {
        return createSqlIndexDefinition(null, null);
    }
    
    /**
     * ComparisonWrapper is a simple static wrapper to facilitate efficient comparison
     * between persistence services.
     * 
     */
    private static final class ComparisonWrapper implements Comparable {
        /** the wrapped repository */
        private final PersistenceRepository repository;
        /** the repository name */
        private final String name;
        
        /**
         * Constructs an instance of ComparisonWrapper.
         * 
         * @param repository the repository to wrap
         */
        private ComparisonWrapper(PersistenceRepository repository) {
            super();
            this.repository = repository;
            // The name is read once at wrap time, so sorting does not call getName() on every
            // comparison.
            this.name = repository.getName();
        }
        
        public int compareTo(Object o) {
            // Natural String order, which is case-sensitive: "Z" sorts before "a". Only other
            // wrappers are ever compared.
            return name.compareTo(((ComparisonWrapper)o).name);
        }
    }
}
