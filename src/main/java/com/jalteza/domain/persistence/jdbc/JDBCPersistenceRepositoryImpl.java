/*
 * Maps the rows of one table to DTOs by building SQL text from field descriptors and running it
 * over JDBC. doInitialize configures each public FieldDescriptor field of the DTO class by
 * reflection and fills the descriptor list from FIELD_DESCRIPTORS. doPreStart then finds the
 * primary-key and sequence descriptors, builds the select, insert, update and delete text once,
 * and registers the repository with the persistence service. Reads run through QueryExecutor,
 * which uses the thread-bound connection or borrows one from the pool and must be released. Writes
 * run through UpdateExecutor, which needs a thread-bound connection and closes its own statement.
 */
package com.jalteza.domain.persistence.jdbc;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.jdbc.handlers.ValueAppenderMap;
import com.jalteza.domain.persistence.jdbc.helper.JDBCDTOBuilder;
import com.jalteza.domain.persistence.jdbc.helper.JDBCThreadLocalConnection;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.ValueAppender;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.infrastructure.work.ConcurrentWorkException;
import com.jalteza.infrastructure.work.NullChangeCandidateWorkException;
import com.jalteza.infrastructure.work.PersistenceWorkException;
import com.jalteza.infrastructure.work.WorkService;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class provides persistence services that map a DTO to columns in a single table. This class supports only
 * a single column as the unique identifier within that table. The columns are described by the attribute
 * fieldDescriptorList.
 * 
 * In order to be able to persist a DTO, the mapping between the DTO attributes and their database column counterparts
 * must be specified. This is done in three stages.
 * 
 * 1) Within the concrete subclass of this class, define and implement the getDTOImplClass() to return the concrete DTO
 *    implementation class for your DTO.
 * 2) Within the DTO define a public static FieldDescriptor object for each attribute of type DTO that is persisted in
 *    this table. The DTO must also define the public static attribute FIELD_DESCRIPTORS which is a FieldDescriptor[]
 *    containing the FieldDescriptor instances defined within this DTO.
 * 3) Each FieldDescriptor is configured during initialization of this repository.
 * 
 */
public abstract class JDBCPersistenceRepositoryImpl extends ManagedLifeCycleImpl
                                                    implements PersistenceRepository {

    /**
     * Rejects a null preference manager, and a null service or one that is not a
     * JDBCPersistenceServiceImpl, before storing either one.
     */
    public JDBCPersistenceRepositoryImpl(PersistenceService persistenceService,
                                         SystemPreferenceManager systemPreferenceManager) {
        Verify.argumentNotNull(persistenceService, "persistenceService");
        // The cast on the next assignment depends on this check, because the executors need the
        // JDBC-specific service.
        Verify.argument(persistenceService instanceof JDBCPersistenceServiceImpl);
        Verify.argumentNotNull(systemPreferenceManager, "systemPreferenceManager");
        this.persistenceService = (JDBCPersistenceServiceImpl) persistenceService;
        this.systemPreferenceManager = systemPreferenceManager;
    }
    
    //-------------------------------------------------
    // fields
    //-------------------------------------------------
    
    // cached Class lookups
    static Class jdbcPersistenceRepositoryImplClass;
    /**
     * Filled lazily by configureFieldDescriptors on first use, then reused for later lookups.
     */
    static Class fieldDescriptorClass;

    /**
     * The class field is still null here, so this initializer loads the class and caches it, and
     * the next initializer reuses the cached value.
     */
    private static final Logger logger = Logger.getLogger(jdbcPersistenceRepositoryImplClass == null ? (jdbcPersistenceRepositoryImplClass = classForName("com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl")) : jdbcPersistenceRepositoryImplClass);
    private static final TimeProfileLog timeProfileLogger =
                                TimeProfileLogFactory.getLog(jdbcPersistenceRepositoryImplClass == null ? (jdbcPersistenceRepositoryImplClass = classForName("com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl")) : jdbcPersistenceRepositoryImplClass);

    /**
     * Set by setFactory; getDTOFactory refuses to return it until then.
     */
    private DTOFactory dtoFactory;

    /**
     * The list of FieldDescriptors associated with this object, taken from the DTO's FIELD_DESCRIPTORS field.
     */
    private List fieldDescriptorList = new ArrayList();
    /**
     * Found by initializeSpecialKeyFieldDescriptor; it supplies the table and column for
     * idWhereClause.
     */
    private PrimaryKeyFieldDescriptor pkFieldDescriptor;
    /**
     * Writes an Identifier into SQL text; used by findById and delete-by-id, where only an
     * Identifier is at hand and not a whole DTO.
     */
    private ValueAppender pkValueAppender;
    /**
     * Stays null when no sequence descriptor exists, which turns off the sequence check in
     * changeWithinUnitOfWorkCommit.
     */
    private SequenceFieldDescriptor sequenceFieldDescriptor;

    /**
     * Built once in doPreStart and reused by each call, so per-call work is only appending values.
     */
    private String selectClause, specificSelectClause, insertClause, updateClause, deleteClause;
    /**
     * Ends in " = " so a key value can be appended directly; table ORDERS with key column ORDER_ID
     * gives " WHERE ORDERS.ORDER_ID = ".
     */
    private String idWhereClause;

    private final JDBCPersistenceServiceImpl persistenceService;
    private final PreferenceManager systemPreferenceManager;
    
    
    //-------------------------------------------------
    // operations
    //-------------------------------------------------
    
    public List getFieldDescriptorList() {
        // Returns the same list instance that every SQL-building loop iterates, not a copy.
        return fieldDescriptorList;
    }
    public WorkService getPersistenceService() {
        return persistenceService;
    }
    
    /**
     * Order matters: idWhereClause needs pkFieldDescriptor, and specificSelectClause and
     * deriveDeleteClause read idWhereClause, so these steps must run in this sequence.
     * Registration comes last, after all the SQL text exists.
     */
    @Override protected void doPreStart() {
        super.doPreStart();

        initializeSpecialKeyFieldDescriptor();
        idWhereClause = new StringBuffer()
            .append(" WHERE ")
            .append(pkFieldDescriptor.getTableName())
            .append(".")
            .append(pkFieldDescriptor.getColumnName())
            .append(" = ")
            .toString();

        selectClause = deriveSelectClause();
        specificSelectClause = new StringBuffer().append(selectClause).append(idWhereClause).toString();
        insertClause = deriveInsertClause();
        updateClause = deriveUpdateClause();
        deleteClause = deriveDeleteClause();

        persistenceService.registerRepository(this);
    }
    
    /**
     * The assertions only run when assertions are enabled. If several descriptors are marked as
     * primary key, the last one wins. Because of the else-if, a primary-key descriptor is never
     * also taken as the sequence descriptor.
     */
    protected void initializeSpecialKeyFieldDescriptor() {
        assert !fieldDescriptorList.isEmpty() : new StringBuffer().append(this).append(" does not have a list of field descriptors").toString();

        for (int i = 0; i < fieldDescriptorList.size(); i++) {
            FieldDescriptor descriptor =  (FieldDescriptor)fieldDescriptorList.get(i);
            if (descriptor.isPrimaryKey()) {
                pkFieldDescriptor = (PrimaryKeyFieldDescriptor)descriptor;
                // The appender is chosen by the key's type, so id values are formatted to suit
                // that column.
                pkValueAppender = ValueAppenderMap.getAppender(pkFieldDescriptor.getType());
            } else if (descriptor instanceof SequenceFieldDescriptor) {
                sequenceFieldDescriptor = (SequenceFieldDescriptor)descriptor;
            }
        }
        assert pkFieldDescriptor != null : new StringBuffer().append("Missing primary key field descriptor for ").append(this).toString();
    }

    /**
     * This method will generate select statement
     *
     */
    protected String deriveSelectClause() {
        // Each column is qualified by its descriptor's table name, which configureFieldDescriptors
        // sets to getTableName.
        assert !fieldDescriptorList.isEmpty() : new StringBuffer().append(this).append(" does not have a list of field descriptors").toString();
        StringBuffer buffer = new StringBuffer(256);
        buffer.append("SELECT ");

        for (int i = 0; i < fieldDescriptorList.size(); i++) {
            FieldDescriptor descriptor =  (FieldDescriptor)fieldDescriptorList.get(i);
            buffer.append(descriptor.getTableName())
                  .append(".")
                  .append(descriptor.getColumnName())
                  .append(", ");
        }

        // Turns the trailing ", " into two spaces. With columns T.A and T.B the result is "SELECT
        // T.A, T.B  FROM T".
        buffer.setCharAt(buffer.length() - 2, ' ');
        buffer.append("FROM ").append(getTableName());

        return buffer.toString();
    }

    /**
     *
     * This method will generate insert statement
     */
    protected String deriveInsertClause() {
        assert !fieldDescriptorList.isEmpty() : new StringBuffer().append(this).append(" does not have a list of field descriptors").toString();

        StringBuffer buffer = new StringBuffer(256);

        buffer.append("INSERT INTO ")
              .append(getTableName())
              .append(" (");
        for (int i = 0; i < fieldDescriptorList.size(); i++) {
            FieldDescriptor descriptor =  (FieldDescriptor)fieldDescriptorList.get(i);
            buffer.append(descriptor.getColumnName())
                  .append(", ");
        }

        // subSequence drops the trailing ", ", giving for example "INSERT INTO T (A, B)".
        return new StringBuffer()
            .append(buffer.subSequence(0, buffer.length()-2))
            .append(")")
            .toString();
    }

    /**
     *
     * This method will generate delete statement
     *
     */
    protected String deriveDeleteClause() {
        // Reads idWhereClause, so it must run after doPreStart has set it. The result looks like
        // "DELETE FROM T WHERE T.ID = ", with the key appended per call.
        StringBuffer buffer = new StringBuffer(256);

        buffer.append("DELETE FROM ")
              .append(getTableName())
              .append(idWhereClause);

        return buffer.toString();
    }

    /**
     * This method will generate update statement
     *
     */
    protected String deriveUpdateClause() {
        // Only "UPDATE T SET " is fixed; the assignments depend on each DTO's values and are built
        // in changeWithinUnitOfWorkCommit.
        StringBuffer buffer = new StringBuffer(256);

        buffer.append("UPDATE ")
              .append(getTableName())
              .append(" SET ");

        return buffer.toString();
    }

    public String getName() {
        return getTableName();
    }
    
    public List find() {
        logger.debug("find");
        // An empty where clause selects every row of the table.
        return find("");
    }
        
    /**
     * The argument is appended directly after the FROM clause, so it must start with a space, as
     * idWhereClause does. The builder reads the open result set before the finally block releases
     * it, and the executor also releases after a failed execute. If the constructor throws,
     * executor stays null and nothing is released.
     */
    public List find(String whereClause) {
        QueryExecutor executor = null;
        try {
            executor = new QueryExecutor(new StringBuffer().append(selectClause).append(whereClause).toString(), persistenceService);
            ResultSet rs = (ResultSet)executor.execute();
            JDBCDTOBuilder jdbcDtoBuilder = new JDBCDTOBuilder(this, rs);
            
         return jdbcDtoBuilder.buildDtoList();
        } finally {
            if (executor != null) {
                executor.release();
            }
        }
    }
    
    /**
     * This method will find DTO by its identifier.
     */
    public DataTransferObject findById(Identifier id) {
        // Builds " WHERE T.ID = " followed by the id formatted by the key appender. It returns the
        // first DTO found, or null when no row matches.
        StringBuffer buffer = new StringBuffer(idWhereClause);

        pkValueAppender.appendValue(buffer, id);

        List result = find(buffer.toString());
        if (ObjectUtils.isNotEmpty(result)) {
            return (DataTransferObject)result.get(0);
        }
        return null;
    }

    /**
     * count(1) with no GROUP BY yields exactly one row, which is why rs.next() is called once and
     * its result is not checked. A SQLException is wrapped in PersistenceFailureException.
     */
    public int getRecordCount() {
        QueryExecutor executor = null;
        try {
            String countSql = new StringBuffer().append("select count(1) from ").append(getTableName()).toString();
            executor = new QueryExecutor(countSql, persistenceService);
            ResultSet rs = (ResultSet)executor.execute();
            rs.next();

            return rs.getInt(1);
        } catch (SQLException e) {
            throw new PersistenceFailureException("Exception attempting to obtain record count", e);
        } finally {
            if (executor != null) {
                executor.release();
            }
        }        
    }
    
    /**
     * An active transaction is required because UpdateExecutor only uses the thread-bound
     * connection and never borrows from the pool.
     */
    public DataTransferObject createWithinUnitOfWorkCommit(DataTransferObject dto)
            throws PersistenceWorkException {
        Verify.argument(dto != null, "Cannot commit a null dto");
        Verify.state(persistenceService.isTransactionActive(), "This call may be made only by unit of work");
        
        StringBuffer buffer = new StringBuffer(insertClause);
        buffer.append(" VALUES ");

        buffer.append("(");
        for (int i = 0; i < fieldDescriptorList.size(); i++) {
            FieldDescriptor descriptor =  (FieldDescriptor)fieldDescriptorList.get(i);
            // Each descriptor formats its own value from the DTO, in the same order as the columns
            // in insertClause.
            descriptor.appendValue(dto, buffer);
            buffer.append(", ");
        }
        // Replaces the last comma with ')', leaving a trailing space: "INSERT INTO T (A, B) VALUES
        // (1, 'x') ".
        buffer.setCharAt(buffer.length() - 2, ')');

        Integer count = (Integer)(new UpdateExecutor(buffer).execute());
        // The insert must affect exactly one row, or the state check fails.
        Verify.state(count.intValue() == 1);

        return dto;
    }

    /**
     * Sets every non-key column and matches the row by primary key. When a sequence descriptor
     * exists, it also matches the stored sequence value, so the update fails if another writer
     * changed the row first.
     */
    public DataTransferObject changeWithinUnitOfWorkCommit(DataTransferObject dto)
            throws PersistenceWorkException  {
        Verify.argument(dto != null);
        Verify.state(persistenceService.isTransactionActive(), "This call may be made only by unit of work");
        
        // Keeps -1 only when there is no sequence descriptor, and then it is never appended.
        int originalSequenceNumber = -1;
        StringBuffer buffer = new StringBuffer(updateClause);

        for (int i = 0; i < fieldDescriptorList.size(); i++) {
            FieldDescriptor descriptor = (FieldDescriptor)fieldDescriptorList.get(i);
            if (!descriptor.isPrimaryKey()) {
                if (descriptor instanceof SequenceFieldDescriptor) {
                    // The DTO is expected to carry the already-advanced number. If the DTO holds
                    // sequence 5, the SET writes 5 and the WHERE requires the stored value 4.
                    originalSequenceNumber = sequenceFieldDescriptor.getValue(dto);
                    originalSequenceNumber--;
                }

                buffer.append(descriptor.getColumnName());
                buffer.append(" = ");
                descriptor.appendValue(dto, buffer);
                buffer.append(", ");
            }
        }
        // Blanks the trailing comma before the WHERE text is appended.
        buffer.setCharAt(buffer.length() - 2, ' ');
        buffer.append(idWhereClause);

        pkFieldDescriptor.appendValue(dto, buffer);

        if (sequenceFieldDescriptor != null) {
            // This sequence column is written without a table prefix, while the key column in
            // idWhereClause has one.
            buffer.append(" AND ")
                  .append(sequenceFieldDescriptor.getColumnName())
                  .append(" = ")
                  .append(originalSequenceNumber);
        }

        Integer count = (Integer)(new UpdateExecutor(buffer).execute());
        assert count != null : "Update statement returned a null success count";

        // A zero count means no row matched. With a sequence column, the row was changed or
        // removed since it was read. Without one, the only possible cause is a missing row.
        if (count.intValue() < 1) {
            if (sequenceFieldDescriptor != null) {
                throw new ConcurrentWorkException(new StringBuffer().append("Concurrency failure. Unable to change (update)").append(dto.toDebugString()).append(". Expected sequence number: ").append(originalSequenceNumber).toString());
            } else {
                throw new NullChangeCandidateWorkException(new StringBuffer().append("Concurrency failure. DTO might have been previously deleted. Unable to change (update): ").append(dto.toDebugString()).toString());
            }
        }

        return dto;
    }

    /**
     * The affected-row count is not checked, so deleting an id with no matching row finishes
     * without an exception.
     */
    public void deleteWithinUnitOfWorkCommit(Identifier id)
            throws PersistenceWorkException {
        Verify.state(persistenceService.isTransactionActive(),
                        "This call may be made only by unit of work; use Entity.registerForDelete() instead");
        
        StringBuffer buffer = new StringBuffer(deleteClause);

        pkValueAppender.appendValue(buffer, id);

        Integer count = (Integer)(new UpdateExecutor(buffer).execute());
    }
    
    /**
     * Deletes by the DTO's identifier only; no other field of the DTO is used.
     */
    public void deleteWithinUnitOfWorkCommit(DataTransferObject dto)
            throws PersistenceWorkException {
        deleteWithinUnitOfWorkCommit(dto.getId());
    }
    
    /**
     * This method will get DB table name
     * 
     */
    protected abstract String getTableName();
    
    /**
     * Visits every public field of the DTO class, inherited ones included. It reads each
     * FieldDescriptor-typed field as a static value and sets its property name, its column name
     * (the raw field name), the repository's table and a value appender chosen by type.
     * FIELD_DESCRIPTORS itself is an array type, so it is not assignable to FieldDescriptor and is
     * skipped here.
     */
    private void configureFieldDescriptors()
    {
        Field[] fields = getDTOClass().getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            if ((fieldDescriptorClass == null ? (fieldDescriptorClass = classForName("com.jalteza.infrastructure.dto.FieldDescriptor")) : fieldDescriptorClass).isAssignableFrom(field.getType()))
            {
                try
                {
                    FieldDescriptor fd = (FieldDescriptor) field.get(null);
                    // For example, a field named ORDER_ID gets the property name "orderId" and the
                    // column name ORDER_ID.
                    String fieldName = convertFieldName(field.getName());
                    fd.initialize(getDTOClass(), fieldName);
                    fd.setColumnName(field.getName());
                    fd.setTableName(getTableName());
                    ValueAppender valueAppender = ValueAppenderMap.getAppender(fd.getType());
                    assert valueAppender != null;
                    fd.setValueAppender(valueAppender);
                }
                catch (IllegalAccessException e)
                {
                    assert false : "unreachable";
                }
            }
        }
    }
    
    /**
     * Runs both reflection steps; doPreStart asserts that the list filled here is not empty.
     */
    protected void doInitialize(String stackName)
    {
        super.doInitialize(stackName);
        configureFieldDescriptors();
        populateFieldDescriptorList();
    }
    
    /**
     * Drops underscores, keeps the case of the character right after an underscore, and
     * lower-cases every other character. "ORDER_ID" becomes "orderId"; "A__B" becomes "aB", since
     * two underscores in a row still affect only the next letter.
     */
    private String convertFieldName(String descriptorName)
    {
        StringBuffer output = new StringBuffer();
        boolean changeToLower = true;
        for (int i = 0; i < descriptorName.length(); i++)
        {
            char ch = descriptorName.charAt(i);
            if (ch == '_')
            {
                changeToLower = false;
            }
            else
            {
                if (changeToLower)
                {
                    output.append(Character.toLowerCase(ch));
                }   
                else
                {
                    output.append(ch);
                    changeToLower = true;
                }       
            }
        }
        return output.toString();
    }
    
    /**
     * A DTO class without a public FIELD_DESCRIPTORS field fails with IllegalStateException. The
     * array order becomes the column order in every generated statement.
     */
    private void populateFieldDescriptorList() {
        FieldDescriptor[] fieldDescriptors;
        try {

            Field descriptorsField = getDTOClass().getField("FIELD_DESCRIPTORS");
            fieldDescriptors = (FieldDescriptor[]) descriptorsField.get(null);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("DTO does not have FIELD_DESCRIPTORS field");
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access FIELD_DESCRIPTORS field");
        }

        for (int i = 0; i < fieldDescriptors.length; i++) {
            FieldDescriptor fd = fieldDescriptors[i];

            // Entries are appended to the existing list, so each call adds the array's descriptors
            // again.
            fieldDescriptorList.add(fd);
        }
    }
    
    /**
     * Only the descriptor list and the select text are cleared; the other clause strings are kept.
     */
    protected void doStop() {
        fieldDescriptorList = null;
        selectClause = null;
        super.doStop();
    }

    public void setFactory(DTOFactory factory) {
        Verify.argumentNotNull(factory, "factory");
        dtoFactory = factory;
    }

    public DTOFactory getDTOFactory() {
        Verify.state(dtoFactory != null, "dtoFactory has not yet been initialized");
        return dtoFactory;
    }

    protected abstract Class getDTOImplClass();

    /**
     * True for the DTO class itself and for any class that extends or implements it.
     */
    public boolean isMyDomain(Class dtoClass) {
        return getDTOClass().isAssignableFrom(dtoClass);
    }

    public boolean isMyDomain(DataTransferObject dto) {
        return isMyDomain(dto.getClass());
    }

    // Class.forName() that rethrows a missing class as NoClassDefFoundError
    static Class classForName(String className) {
        try {
            // initCause keeps the original ClassNotFoundException as the cause of the error that
            // is thrown.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * QueryExecutor is a helper class that executes SQL SELECT statements
     * by doing the following:
     * &nbsp;<nl>
     * <li> Attempts to locate the JDBC Connection by looking into the ThreadLocal
     * store in the Thread
     * <li> If not found, get a Connection instance from the
     * PersistenceService instance's connection pool.
     * <li> Creates a JDBC Statement
     * <li> Executes the query
     * <li> Obtains the ResultSet
     * </nl>
     *
     * The caller is responsible for calling release() when the
     * processing of the ResultSet is completed.
     *
     */
    protected static class QueryExecutor extends SqlExecutor {
        /**
         * Gives access to the connection pool when no thread-bound connection exists.
         */
        protected JDBCPersistenceServiceImpl persistenceService;

        /**
         * True only when execute borrowed a pool connection, so release returns that connection
         * and leaves a thread-bound one open for its owner.
         */
        protected boolean isPrivateConnection = false;
        /**
         * Kept so that release can close the result set that execute handed to the caller.
         */
        protected ResultSet rs = null;

        protected QueryExecutor(StringBuffer buffer,
                                JDBCPersistenceServiceImpl persistenceService) {
            this(buffer.toString(), persistenceService);
        }

        protected QueryExecutor(String sqlstring,
                                JDBCPersistenceServiceImpl persistenceService) {
            super(sqlstring);
            this.persistenceService = persistenceService;
        }

        /**
         * The finally block clears rs even when close fails, so a second release does not try
         * again.
         */
        protected void releaseResultSet() {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    throw new PersistenceFailureException("Unable to close result set", e);
                }
                finally {
                    rs = null;
                }
            }
        }

        /**
         * Clears the fields even if returning the connection throws, so the same connection is
         * never returned twice.
         */
        protected void releaseConnection() {
            if (isPrivateConnection) {
                try {
                    persistenceService.getConnectionPool().releaseConnection(connection);
                }
                finally {
                    connection = null;
                    isPrivateConnection = false;
                }
            }
        }

        /**
         * The nested finally blocks still release the statement and the connection when an earlier
         * close throws, and keep the order result set, statement, connection.
         */
        protected void release() {
            try {
                releaseResultSet();
            }
            finally {
                try {
                    releaseStatement();
                }
                finally {
                    releaseConnection();
                }
            }
        }

        /**
         * Returns an open ResultSet, so the caller must call release. The callers in this class do
         * so in a finally block, which also covers a failed query.
         */
        protected Object execute() {
            // check to see if there is an existing Connection in the
            // ThreadLocal storage

            connection = (Connection) JDBCThreadLocalConnection.get(null);
            if (connection == null) {
                // no connection currently in thread store, so get one from the connection pool
                connection = persistenceService.getConnectionPool().getConnection();

                // A pool that returns no connection is reported at once, before any statement is
                // created.
                if (connection == null) {
                    throw new PersistenceFailureException("Unable to get the DB Connection.");
                }
                isPrivateConnection = true;
            }

            try {
                statement = connection.createStatement();
                // The SQL text is placed in the exception message so a failing query can be
                // identified.
                rs = statement.executeQuery(sqlstring);
                return rs;
            } catch (SQLException e) {
                throw new PersistenceFailureException(new StringBuffer().append("Error in executing query: ").append(sqlstring).toString(), e);
            }
        }
    }

    /**
     * UpdateExecutor is a helper class that executes SQL INSERT, UPDATE,
     * and DELETE statements
     * by doing the following:
     * &nbsp;<nl>
     * <li> Attempts to locate the JDBC Connection by looking into the ThreadLocal
     * store in the Thread
     * <li> If not found, throws a persistance exception. This can only be executed
     * within the context of a persistence transaction.
     * <li> Creates a JDBC Statement
     * <li> Executes the update and returns the update count
     * <li> Releases the Statement
     * </nl>
     *
     */
    protected static class UpdateExecutor extends SqlExecutor {
        protected UpdateExecutor(StringBuffer buffer) {
            super(buffer);
        }

        protected UpdateExecutor(String sqlstring) {
            super(sqlstring);
        }

        /**
         * Closes only the statement, because the connection is thread-bound and belongs to the
         * active unit of work.
         */
        protected void release() {
            releaseStatement();
        }

        /**
         * There is no pool fallback here, so writes succeed only while a transaction has put a
         * connection on the thread.
         */
        protected Object execute() {
            // check to see if there is an existing Connection in the
            // ThreadLocal storage

            connection = (Connection) JDBCThreadLocalConnection.get(null);
            if (connection == null) {
                throw new PersistenceFailureException("Unable to get the DB Connection.");
            }

            // Logs each write statement at debug level, including the values formatted into it.
            logger.debug(sqlstring);

            try {
                statement = connection.createStatement();
                int count = statement.executeUpdate(sqlstring);
                // The row count is boxed so that execute can share the Object return type with
                // QueryExecutor.
                return new Integer(count);
            } catch (SQLException e) {
                throw new PersistenceFailureException(new StringBuffer().append("Error in executing query: ").append(sqlstring).toString(), e);
            } finally {
                // The statement is closed on both success and failure, so callers of
                // UpdateExecutor never call release themselves.
                release();
            }
        }
    }

    /**
     * SqlExecutor is an abstract class that serves as the base class
     * for the Query and Update Executors. It manages the state of
     * the SQL statement and the management of the Connection and Statement
     * objects.
     *
     */
    protected abstract static class SqlExecutor {

        /**
         * Fixed at construction, and used both for execution and for error messages.
         */
        protected final String sqlstring;

        /**
         * Set by execute in the subclasses; QueryExecutor clears it only when the connection came
         * from the pool.
         */
        protected Connection connection;
        protected Statement statement;

        protected SqlExecutor(StringBuffer buffer) {
            this(buffer.toString());
        }

        protected SqlExecutor(String sqlstring) {
            // Rejects empty SQL text before any connection is touched.
            Verify.argument(ObjectUtils.isNotEmpty(sqlstring));
            this.sqlstring = sqlstring;
        }

        protected abstract Object execute();

        protected abstract void release();

        /**
         * The finally block nulls the statement even when close throws, so repeated release calls
         * do not close it twice.
         */
        protected void releaseStatement() {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new PersistenceFailureException(new StringBuffer().append("Unable to close statement after executing query: ").append(sqlstring).toString(), e);
                }
                finally {
                    statement = null;
                }
            }
        }
    }
}
