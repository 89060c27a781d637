/*
 * Stores one type of data transfer object in a Berkeley DB B-tree keyed by the object's cache
 * identifier, with one secondary database for each field descriptor marked as a secondary index.
 * Initialization reads the DTO class's public static field descriptors by reflection, names them,
 * and picks out the ones subject to not-null and foreign-key checks. Pre-start then opens the
 * primary store, builds the key and value bindings and a StoredMap over it, opens the indexes
 * against that store, and registers the repository with the shared persistence service. Creates,
 * changes and deletes may run only while the service has an active transaction, and they turn
 * Berkeley failures into work exceptions, with deadlocks getting their own type. Reads run each
 * lookup in a nested transaction inside a retry loop that sleeps and tries again when the lookup
 * deadlocks.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceableDTO;
import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.query.FilterTerm;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.infrastructure.work.ConcurrentWorkException;
import com.jalteza.infrastructure.work.DeadlockWorkException;
import com.jalteza.infrastructure.work.DuplicateWorkException;
import com.jalteza.infrastructure.work.NullChangeCandidateWorkException;
import com.jalteza.infrastructure.work.NullValueWorkException;
import com.jalteza.infrastructure.work.PersistenceWorkException;
import com.jalteza.infrastructure.work.ReferentialIntegrityWorkException;
import com.jalteza.infrastructure.work.WorkService;
import com.jalteza.util.Verify;
import com.sleepycat.bind.EntityBinding;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.collections.StoredCollection;
import com.sleepycat.collections.StoredIterator;
import com.sleepycat.collections.StoredMap;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.DatabaseType;
import com.sleepycat.db.DeadlockException;
import com.sleepycat.db.SecondaryConfig;
import com.sleepycat.db.SecondaryKeyCreator;
import com.sleepycat.db.TransactionConfig;
import com.sleepycat.util.ExceptionUnwrapper;
import com.sleepycat.util.RuntimeExceptionWrapper;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Implementation of a type safe repository of DTOs targeted toward the Berkeley
 * DB embedded database. Provides access to a common BDB database (envelope)
 * with many repositories operating within that common envelope.
 * 
 */
public abstract class BDBPersistenceRepositoryImpl extends ManagedLifeCycleImpl implements PersistenceRepository {

    //
    // ----- Constants -----
    //
    private static final Logger logger = Logger.getLogger(BDBPersistenceRepositoryImpl.class);

    /**
     * Shared by all instances; it records how long each data store and each index takes to open.
     */
    private static final TimeProfileLog timeProfileLogger = TimeProfileLogFactory.getLog(BDBPersistenceRepositoryImpl.class);

    /**
     * Shared by all instances; it supplies the random part of the sleep between retrieval retries
     * after a deadlock, so repeated waits vary in length.
     */
    private static final Random random = new Random();

    //
    // ----- Fields -----
    //
    private final BDBPersistenceServiceImpl persistenceService;
    
    /**
     * Supplies the retry interval and the retry limit that doInitialize reads.
     */
    private final PreferenceManager systemPreferenceManager;
    
    /**
     * True only when Java assertions are enabled for this class; it decides whether a failed
     * constraint check throws or only logs an error.
     */
    private boolean assertsEnabled = false;

    /**
     * Primary Berkeley database; null before pre-start and again after doStop, and doStop uses
     * that null to tell whether there is anything to close.
     */
    private Database dataStore;

    /**
     * Converts Identifier keys to and from Berkeley tuple entries; it is created in pre-start and
     * is null before then.
     */
    private TupleBinding keyBinding;

    /**
     * Converts between stored records and DTOs; the primary StoredMap and every index StoredMap
     * share this one instance.
     */
    private EntityBinding valueBinding;

    /**
     * Writable map view over dataStore keyed by cache id; every create, change, delete and
     * primary-key read goes through it.
     */
    private StoredMap storedMap;

    /**
     * Upper bound, in milliseconds, of the random part of the deadlock back-off; each sleep is 50
     * ms plus a random value below this, so it must be positive for Random.nextInt.
     */
    private int retrieveRetryInterval;

    /**
     * Maximum number of attempts retrieveWithRetry makes; zero or less makes it fail without
     * trying once.
     */
    private int retrieveRetryMax;
    
    /**
     * Maps each secondary-index FieldDescriptor to a StoredMap over its index database; lookups
     * depend on the descriptor's equals and hashCode.
     */
    private Map indexes = new HashMap();

    /**
     * Replaced in populateFieldDescriptorList by a fixed-size list backed by the DTO class's
     * FIELD_DESCRIPTORS array.
     */
    private List fieldDescriptorList = new ArrayList();
    
    /**
     * Index databases in the order they were opened, kept so doStop can close them before the
     * primary store.
     */
    private List indexDatabases = new ArrayList();
    
    /** Field descriptors that enforce not-null constraints */
    private FieldDescriptor[] constrainedFieldDescriptors;
    
    /**
     * The constrained descriptors that report themselves as foreign keys; each one is checked
     * against the repository of its parent class.
     */
    private ForeignKeyFieldDescriptor[] constrainedFKFieldDescriptors;

    /**
     * Set through setFactory; it stays null until then, and getDTOFactory rejects that state.
     */
    protected DTOFactory dtoFactory;

    /**
     * Reads one value by key. It begins a nested transaction and commits it on success; if the get
     * or the commit throws, committed stays false and the finally block aborts the nested
     * transaction.
     */
    private final StoredMapRetriever getRetriever = new StoredMapRetriever() {
        public Object retrieve(StoredMap map, Object key) {
            assert map != null;
            assert key != null;
            boolean committed = false;
            beginNestedTransaction();
            try {
                // Null when no record has the key.
                Object result = map.get(key);
                commitNestedTransaction();
                committed = true;
                return result;
            } finally {
                if (!committed) {
                    abortNestedTransaction();
                }
            }
        }
    };

    /**
     * Reads every record stored under one secondary-index key as a list of DTOs, inside a nested
     * transaction handled the same way as in getRetriever.
     */
    private final StoredMapRetriever dupRetriever = new StoredMapRetriever() {
        public Object retrieve(StoredMap map, Object key) {
            assert map != null;
            assert key != null;
            boolean committed = false;
            beginNestedTransaction();
            try {
                // createDTOList copies the records and closes its iterator before the commit below
                // runs.
                List result = createDTOList(map.duplicates(key));
                commitNestedTransaction();
                committed = true;
                return result;
            } finally {
                if (!committed) {
                    abortNestedTransaction();
                }
            }
        }
    };
    /**
     * Reads every record in the store into a list; no key is used, so the caller must pass null.
     */
    private final StoredMapRetriever valuesRetriever = new StoredMapRetriever() {
        public Object retrieve(StoredMap map, Object key) {
            assert map != null;
            assert key == null;
            boolean committed = false;
            beginNestedTransaction();
            try {
                List result = createDTOList(map.values());
                commitNestedTransaction();
                committed = true;
                return result;
            } finally {
                if (!committed) {
                    abortNestedTransaction();
                }
            }
        }
    };

    //
    // ----- Constructors -----
    //
    /**
     * Create a new BDBPersistenceRepositoryImpl for some DTO type,
     * operating in some shared Berkeley DB stack. 
     * 
     * @param persistenceService transactional persistence service to which this repository will belong
     * @param systemPreferenceManager the system preferences
     */
    public BDBPersistenceRepositoryImpl(PersistenceService persistenceService,
    		SystemPreferenceManager systemPreferenceManager) {
        // Only the Berkeley-specific service is accepted, because the repository needs its
        // environment, its transactions and its database configuration; any other
        // PersistenceService fails here.
        Verify.argumentNotNull(persistenceService, "persistenceService");
        Verify.argument(persistenceService instanceof BDBPersistenceServiceImpl);
        Verify.argumentNotNull(systemPreferenceManager, "systemPreferenceManager");
        this.persistenceService = (BDBPersistenceServiceImpl)persistenceService;
        this.systemPreferenceManager = systemPreferenceManager;
    }

    //
    // ----- Properties -----
    //
    
    /**
     * Gets the descriptors of the DTO fields that I know about.
     * 
     * @return <code>List</code> of <code>FieldDescriptors</code>
     */
    public List getFieldDescriptorList() {
        // Returns the list itself, not a copy. After initialization it is backed by the DTO
        // class's array, so it cannot grow or shrink.
        return fieldDescriptorList;
    }
    
    /**
     * Null until pre-start has opened the data store.
     */
    TupleBinding getKeyBinding() {
        return keyBinding;
    }

    // WorkService (semantic) implementation 
    public WorkService getPersistenceService() {
        return persistenceService;
    }

    EntityBinding getValueBinding() {
        return valueBinding;
    }

    /**
     * The repository name is the store name, which also names its database files.
     */
    public String getName() {
        return getStoreName();
    }
    
    //
    // ----- Methods -----
    //
    public List find() {
        // Loads every record through the retry loop; the null key is what valuesRetriever asserts.
        Verify.state(isOperational(), "Not operational");

        logger.debug("find");

        return (List)retrieveWithRetry(valuesRetriever, storedMap, null);
    }

    public int getRecordCount() {
        logger.debug("getRecordCount");
        // Counts by loading every record into a list, so the cost grows with the size of the
        // store.
        return find().size();
    }
    
    /**
     * Creates a DataTransferObject as part of unit of work commit.
     * <p>
     * 
     * @param dto DataTransferObject to be stored.
     * @return DataTransferObject that has been created.
     */
    public DataTransferObject createWithinUnitOfWorkCommit(DataTransferObject dto)
        throws PersistenceWorkException {

        Verify.state(isOperational(), "Not operational");
        // Writes are allowed only while the service has an active transaction. Constraint checks
        // run first, and only when the service enables them.
        Verify.state(persistenceService.isTransactionActive(), "This call may be made only by unit of work");
        Verify.argumentNotNull(dto, "dto");
        
        if (persistenceService.doConstraintVerification()) {
            verifyConstraints(dto);
        }

        // The catch clauses must stay in this order, because RuntimeExceptionWrapper and
        // IllegalArgumentException are both RuntimeExceptions and would otherwise be taken by the
        // last clause. A wrapped DeadlockException becomes a DeadlockWorkException so callers can
        // tell it apart; any other wrapped cause becomes a PersistenceWorkException that carries
        // the unwrapped cause.
        try {
        	// invoke internal
            return createWithinUnitOfWorkCommitInternal(dto);
        } catch (RuntimeExceptionWrapper e) {
            Exception cause = ExceptionUnwrapper.unwrap(e);
            if (cause instanceof DeadlockException) {
                throw new DeadlockWorkException("Deadlock attempting to create: " + dto, cause);
            }
            throw new PersistenceWorkException("Failure attempting to create: " + dto, cause);
        } catch (IllegalArgumentException e) {
            throw new PersistenceWorkException("Illegal argument attempting to create: " + dto, e);
        } catch (RuntimeException e) {
            throw new PersistenceWorkException("Failure attempting to create: " + dto, e);
        }        
    } // createWithinUnitOfWorkCommit

    
    /**
     * Refuses a second record with the same cache id. When a duplicate is found, the stored record
     * is read back so the message shows both versions.
     */
    private DataTransferObject createWithinUnitOfWorkCommitInternal(DataTransferObject dto)
        throws PersistenceWorkException  {

    	assert isOperational();
    	assert persistenceService.isTransactionActive();

    	logger.debug("insert");
        Identifier id = dto.getCacheId();
        if (storedMap.containsKey(id)) {
            DataTransferObject original = (DataTransferObject)storedMap.get(id);
            throw new DuplicateWorkException(
            		"Attempting to insert duplicate instance with the same id. (Duplicate: "
                	+ dto.toDebugString() + "; Original: " + original.toDebugString() + ")");
        }
        // Stores dto.getCacheValue() under the cache id and then returns the same dto it was
        // given.
        storedMap.put(id, dto.getCacheValue());
        
        return dto;
    } // createWithinUnitOfWorkCommitInternal

    
    /**
     * Update an existing DataTransferObject. Checks the sequence number to
     * ensure that concurrency has not occurred.
     * 
     * @param dto DataTransferObject to be updated.
     */
    public DataTransferObject changeWithinUnitOfWorkCommit(DataTransferObject dto) 
    		throws PersistenceWorkException {
    	
        Verify.state(isOperational(), "Not operational");
        Verify.state(persistenceService.isTransactionActive(), "This call may be made only by unit of work");
        Verify.argumentNotNull(dto, "dto");

        if (persistenceService.doConstraintVerification()) {
            verifyConstraints(dto);
        }
    	
    	// Failures are translated exactly as in createWithinUnitOfWorkCommit, with "change" in the
    	// messages.
    	try {
  			// invoke internal 
    		return changeWithinUnitOfWorkCommitInternal(dto);
    	} catch (RuntimeExceptionWrapper e) {
    		Exception cause = ExceptionUnwrapper.unwrap(e);
    		if (cause instanceof DeadlockException) {
    			throw new DeadlockWorkException(
    					"Deadlock attempting to change: " + dto, cause);
    		}
    		throw new PersistenceWorkException("Failure attempting to change: " + dto, cause);
    	} catch (IllegalArgumentException e) {
    		throw new PersistenceWorkException("Illegal argument attempting to change: " + dto, e);
    	} catch (RuntimeException e) {
    		throw new PersistenceWorkException("Failure attempting to change: " + dto, e);
    	}
    } //  changeWithinUnitOfWorkCommit
    
    
    /**
     * Writes first and checks afterwards. The record returned by put serves both as the existence
     * test and as the source of the old sequence number, so either exception below is thrown after
     * the new value has already been written.
     */
    private DataTransferObject changeWithinUnitOfWorkCommitInternal(DataTransferObject dto)
        throws PersistenceWorkException {

    	assert isOperational();
    	assert persistenceService.isTransactionActive();

    	logger.debug("update");
        DataTransferObject overwrittenDTO = (DataTransferObject)storedMap.put(dto.getCacheId(), dto
            .getCacheValue());
        // A null means nothing was stored under the id, because it was deleted or never created.
        if (overwrittenDTO == null) {
            throw new NullChangeCandidateWorkException(
            		"Concurrency failure. DTO may have been previously deleted. " +
            		"Unable to change (update): " + dto.toDebugString());
        }
        // The test is on the stored record's type, but the new dto is cast as well, so both must
        // be SequenceableDTO. The new number must be strictly greater: with a stored 3, a change
        // carrying 4 passes, while 3 or lower throws ConcurrentWorkException.
        if (overwrittenDTO instanceof SequenceableDTO) {
        	int changedSequence = ((SequenceableDTO)dto).getSequenceNumber();
        	int originalSequence = ((SequenceableDTO)overwrittenDTO).getSequenceNumber();
        	if (changedSequence <= originalSequence) {
        		throw new ConcurrentWorkException(
        				"Concurrency failure. Unable to change (update) " + dto.toDebugString()
        				+ ". Original sequence number " + originalSequence
        				+ " must be less than attempted sequence number " + changedSequence);
        	}
        }
        
        return dto;
    } // changeWithinUnitOfWorkCommitInternal() 

    
	/**
	 * Uses the same state checks and failure translation as the create and change paths; deleting
	 * an id that is absent is not an error.
	 */
	public void deleteWithinUnitOfWorkCommit(Identifier id) throws PersistenceWorkException {

		Verify.state(isOperational(), "Not operational");
		Verify.state(persistenceService.isTransactionActive(), "This call may be made only by unit of work");
		Verify.argumentNotNull(id, "id");

		try {
			// invoke internal
			deleteWithinUnitOfWorkCommitInternal(id);
		} catch (RuntimeExceptionWrapper e) {
			Exception cause = ExceptionUnwrapper.unwrap(e);
			if (cause instanceof DeadlockException) {
				throw new DeadlockWorkException("Deadlock attempting to delete: " + id, cause);
			}
			throw new PersistenceWorkException("Failure attempting to delete: " + id, cause);
		} catch (IllegalArgumentException e) {
			throw new PersistenceWorkException("Illegal argument attempting to delete: " + id, e);
		} catch (RuntimeException e) {
			throw new PersistenceWorkException("Failure attempting to delete: " + id, e);
		}
	}

    private void deleteWithinUnitOfWorkCommitInternal(Identifier id) {
    	
    	assert isOperational();
    	assert persistenceService.isTransactionActive();

    	logger.debug("delete");
        // remove returns null when nothing was stored, and that case is only logged, so deleting
        // the same id twice succeeds.
        Object previous = storedMap.remove(id);
        if (previous == null) {
        	logger.debug("(BDB) Object with ID: " + id + " has already been deleted");
        }
    }

    public void deleteWithinUnitOfWorkCommit(DataTransferObject dto) throws PersistenceWorkException {
        // Deletes by the dto's cache id; a null dto throws NullPointerException here, before the
        // id check runs.
        deleteWithinUnitOfWorkCommit(dto.getCacheId());
    }

    
    /**
     * Verifies individual {@link DataTransferObject} constraints.
     * <p>
     * The following constraints are enforced:
     * <ul>
     * <li>Not-null
     * <li>Foreign key (referential integrity)
     * </ul>
     * 
     * @param dto to be verified (must be a valid member of the domain)
     * @throws PersistenceWorkException as appropriate
     */
    protected void verifyConstraints(DataTransferObject dto) throws PersistenceWorkException {
        // The dto must be an instance of the repository's DTO class. The IllegalArgumentException
        // thrown otherwise is not translated by the create and change methods, because they call
        // this method before entering their try blocks.
        Verify.argumentNotNull(dto, "dto");
        if (!getDTOClass().isAssignableFrom(dto.getClass())) {
            throw new IllegalArgumentException(dto + " must be a " + getDTOClass());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Verifying constraints for " + dto.toDebugString());
        }

        // Not-null constraints
        for (int i = 0; i < constrainedFieldDescriptors.length; i++) {
            FieldDescriptor fd = constrainedFieldDescriptors[i];
            if (!fd.isNullable()) {
                Object value = fd.getValue(dto);
                if (value == null) {
                    String msg =
                        "Attempt to save " + dto.toDebugString() + " with a null value for "
                            + fd.toDebugString();
                    if (assertsEnabled) {
                        throw new NullValueWorkException(msg);
                    } else {
                        logger.error(msg);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Not nullable value " + fd.toDebugString() + " = " + value);
                }
            }
        }

        // Referential integrity
        for (int i = 0; i < constrainedFKFieldDescriptors.length; i++) {
            ForeignKeyFieldDescriptor fkFieldDescriptor = constrainedFKFieldDescriptors[i];
            if (fkFieldDescriptor.enforceReferentialIntegrity()) {
                Identifier foreignKey = fkFieldDescriptor.getValue(dto);
                if (foreignKey != null) {
                    PersistenceRepository repository =
                        persistenceService.getRepository(fkFieldDescriptor.getForeignDTOClass());
                    // The parent is read through that repository's own retry loop, so each checked
                    // key costs one nested-transaction read.
                    DataTransferObject parent = repository.findById(foreignKey);
                    if (parent == null) {
                        String msg =
                            dto.toDebugString() + " references missing parent ("
                                + fkFieldDescriptor.toDebugString() + "): " + foreignKey;
                        if (assertsEnabled) {
                            throw new ReferentialIntegrityWorkException(msg);
                        } else {
                            logger.error(msg);
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not nullable fk " + fkFieldDescriptor.toDebugString()
                            + " references (" + foreignKey + "): "
                            + (parent == null ? null : parent.toDebugString()));
                    }
                }
            }
        }
    } // verifyConstraints

    
    /**
     * Initiates the instance.
     */
    protected void doInitialize(String stackName) {
    	
        // Reads the retry settings, with defaults of 200 ms and 50 attempts, then sets up the
        // descriptors. The three descriptor steps must run in this order: naming initializes the
        // descriptors, the list then holds them, and the constrained sets are derived from that
        // list.
        super.doInitialize(stackName);

        // assertsEnabled becomes true only when assertions are enabled
        assert assertsEnabled = true;

        retrieveRetryInterval = systemPreferenceManager.getInt(
        		"berkeley.retrieve.retry.interval", 200);
        
        retrieveRetryMax = systemPreferenceManager.getInt(
        		"berkeley.retrieve.retry.max", 50);
        
        configureFieldDescriptors();
        populateFieldDescriptorList();
        populateConstrainedFieldDescriptors();
    } // doInitialize


    /**
     * Locates all public static {@link FieldDescriptor} fields, then configures
     * them. Upper case names with underscore breaks (i.e. _) are converted to
     * camel case.
     */
    private void configureFieldDescriptors() {

        // getFields returns public fields, inherited ones included. Each field whose type is a
        // FieldDescriptor is read as a static value and initialized with the DTO class and the
        // camel-case form of its field name.
        Field[] fields = getDTOClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (FieldDescriptor.class.isAssignableFrom(field.getType())) {
                try {
                    FieldDescriptor fd = (FieldDescriptor)field.get(null);
                    String fieldName = convertFieldName(field.getName());
                    fd.initialize(getDTOClass(), fieldName);
                } catch (IllegalAccessException e) {
                    assert false : "unreachable";
                }
            }
        }
    } // configureFieldDescriptors


    /**
     * Converts PLEASE_USE_CAPITAL_AND_UNDERSCORES to camelCase.
     * 
     * @param descriptorName original descriptor name
     * @return camel case version
     */
    private String convertFieldName(String descriptorName) {

        // Each underscore is dropped and makes the next character keep its case; every other
        // character is lowercased. FIRST_NAME becomes firstName: F, I, R, S and T are lowercased,
        // the underscore is skipped, N stays upper case, and A, M and E are lowercased. Repeated
        // underscores act as one, and a trailing underscore disappears.
        boolean changeToLower = true;
        StringBuffer output = new StringBuffer();
        
        for (int i = 0; i < descriptorName.length(); i++) {
            char ch = descriptorName.charAt(i);
            if (ch == '_') {
                changeToLower = false;
            } else if (changeToLower) {
                output.append(Character.toLowerCase(ch));
            } else {
            	output.append(ch);
            	changeToLower = true;
            }
        }
        
        return output.toString();
    } // convertFieldName 


    /**
     * Searches DTO for <code>FIELD_DESCRIPTORS</code> which are needed to build
     * the list of field descriptors.
     */
    private void populateFieldDescriptorList() {

        // The DTO class must declare a public static FIELD_DESCRIPTORS array; if it is missing or
        // cannot be read, initialization stops with IllegalStateException.
        try {
            Field descriptorsField = getDTOClass().getField("FIELD_DESCRIPTORS");
            FieldDescriptor[] originals = (FieldDescriptor[])descriptorsField.get(null);
            // Arrays.asList wraps the array without copying, so the list shares the DTO class's
            // array and has a fixed size.
            fieldDescriptorList = Arrays.asList(originals);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("DTO does not have FIELD_DESCRIPTORS field");
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access FIELD_DESCRIPTORS field");
        }
    } // populateFieldDescriptorList


    /**
     * Populates <code>constrainedFieldDescriptors</code> and
     * <code>constrainedFKFieldDescriptors</code>.
     */
    protected void populateConstrainedFieldDescriptors() {

        // Starts from all descriptors and removes the ones the subclass names as unconstrained,
        // matching them by equals; every descriptor left is checked.
        List candidates = new ArrayList(fieldDescriptorList);
        candidates.removeAll(getUnconstrainedFieldDescriptors());
        constrainedFieldDescriptors =
            (FieldDescriptor[])candidates.toArray(new FieldDescriptor[candidates.size()]);
        List fkFieldDescriptors = new ArrayList();
        for (int i = 0; i < constrainedFieldDescriptors.length; i++) {
            FieldDescriptor fd = constrainedFieldDescriptors[i];
            // Each descriptor that reports isForeignKey must be a ForeignKeyFieldDescriptor, or
            // the typed toArray below throws ArrayStoreException.
            if (fd.isForeignKey()) {
                fkFieldDescriptors.add(fd);
            }
        }
        constrainedFKFieldDescriptors =
            (ForeignKeyFieldDescriptor[])fkFieldDescriptors
                .toArray(new ForeignKeyFieldDescriptor[fkFieldDescriptors.size()]);
    }


    /**
     * Gets the list of field descriptors that are not constrained. Subclasses
     * may override to identify unconstrained field descriptors.
     * 
     * @return <code>Collection</code> of
     *         <code>FieldDescriptors</code>
     */
    protected Collection getUnconstrainedFieldDescriptors() {
        // By default nothing is excluded, so every descriptor is constrained; a new list is
        // returned on each call.
        return new ArrayList();
    }


    protected void doPreStart() {

        // Opens the primary store before the indexes, because each index is opened against
        // dataStore and reuses valueBinding. Any failure is wrapped in
        // PersistenceFailureException, and in that case the repository is not registered.
        super.doPreStart();
        try {
            createOrOpenDataStore();
            createOrOpenIndexes();
        } catch (Exception e) {
            throw new PersistenceFailureException("Create or open of Berkeley DB store failed:", e);
        }
        persistenceService.registerRepository(this);
    }

    private void createOrOpenDataStore() throws FileNotFoundException, DatabaseException {
        dataStore = createOrOpenStore();
        keyBinding = new IdentifierIndexKeyBinding();
        valueBinding = new DTOBinding(this);
        // The final true makes the StoredMap writable.
        storedMap = new StoredMap(dataStore, keyBinding, valueBinding, true);
    }

    private Database createOrOpenStore() throws DatabaseException, FileNotFoundException {

        long beginTimestamp = timeProfileLogger.beginTimingSample();

        // A null file name gives Berkeley DB an in-memory database; otherwise the store name is
        // used as the file name.
        String fileName = null;
        if ( !persistenceService.isMemoryDatabase()) {
            fileName = getStoreName();
        }
        // Open the database.
        DatabaseConfig dbConfig =
            persistenceService.getDatabaseConfig(new DatabaseConfig(), DatabaseType.BTREE);
        // The service fills in its shared settings for a B-tree; the first null is the transaction
        // argument and the second is the database name within the file.
        Database result =
            persistenceService.getBerkeleyDatabaseEnvironment().openDatabase(null, fileName, null,
                dbConfig);

        timeProfileLogger.logTimingSample(beginTimestamp,
            "creating Berkeley data store " + fileName, null);

        return result;
    }

    /**
     * Subclasses supply the name used as the database file name, as the prefix of the index file
     * names, and as the repository name.
     */
    protected abstract String getStoreName();

    private void createOrOpenIndexes() throws FileNotFoundException, DatabaseException {
        // Opens one secondary database for each descriptor marked as a secondary index, in list
        // order.
        for (int i = 0; i < fieldDescriptorList.size(); i++) {
            FieldDescriptor descriptor = (FieldDescriptor)fieldDescriptorList.get(i);
            if (descriptor.isSecondaryIndex()) {
                createOrOpenIndex(descriptor);
            }
        }
    }

    private void createOrOpenIndex(FieldDescriptor indexKeyDescriptor) throws DatabaseException,
        FileNotFoundException {
        // The key binding follows the descriptor's type. Identifier, string and int fields are
        // supported; any other type throws, and pre-start wraps that in
        // PersistenceFailureException.
        TupleBinding binding;
        if (indexKeyDescriptor.isIdentifierType()) {
            binding = new IdentifierIndexKeyBinding();
        } else if (indexKeyDescriptor.isStringType()) {
            binding = new StringIndexKeyBinding();
        } else if (indexKeyDescriptor.isIntType()) {
            binding = new IntIndexKeyBinding();
        } else {
            throw new RuntimeException("descriptor type not currently supported for indexes: "
                + indexKeyDescriptor.getType());
        }
        // Built from this repository, the binding and the descriptor; as the secondary key
        // creator, it is what Berkeley calls to compute index keys when primary records are
        // written.
        SecondaryKeyCreator indexKeyExtractor =
            new DTOIndexKeyCreator(this, binding, indexKeyDescriptor);
        Database dataIndex = createOrOpenDataIndex(indexKeyDescriptor, indexKeyExtractor);
        // This local storedMap hides the field of the same name; it looks up primary records by
        // index key through the shared valueBinding.
        StoredMap storedMap = new StoredMap(dataIndex, binding, valueBinding, true);
        indexes.put(indexKeyDescriptor, storedMap);
        indexDatabases.add(dataIndex);
    }

    private Database createOrOpenDataIndex(FieldDescriptor descriptor,
        SecondaryKeyCreator keyCreator) throws DatabaseException, FileNotFoundException {

        long beginTimestamp = timeProfileLogger.beginTimingSample();

        String fileName = null;
        if ( !persistenceService.isMemoryDatabase()) {
            // For a store named orders and a descriptor named customerId this gives
            // orders_index_customerId; in-memory mode leaves the name null.
            fileName = getStoreName() + "_index_" + descriptor.getName();
        }

        // Configure the secondary database: keys come from the given key
        // creator, and duplicates are allowed for non-unique indexes.
        SecondaryConfig dbConfig = new SecondaryConfig();
        persistenceService.getDatabaseConfig(dbConfig, DatabaseType.BTREE);
        dbConfig.setKeyCreator(keyCreator);
        // Non-unique indexes keep sorted duplicates, so dupRetriever can return several records
        // for one key.
        if ( !descriptor.isIndexUnique()) {
            dbConfig.setSortedDuplicates(true);
        }

        // The index is bound to dataStore, which therefore must already be open; doStop closes the
        // index first.
        Database result =
            persistenceService.getBerkeleyDatabaseEnvironment().openSecondaryDatabase(null,
                fileName, null, dataStore, dbConfig);

        timeProfileLogger.logTimingSample(beginTimestamp, "creating Berkeley index " + fileName,
            null);
        
        return result;
    }

    
    /**
     * Stops the instance by releasing the backing store (BDB). Any services
     * used by this repository are the responsibility of the <code>PersistenceService</code>.
     */
    protected void doStop() {
        // A null store is an error only if the repository was started; otherwise there is nothing
        // to close. Indexes are closed before the primary store, and the finally block clears
        // dataStore and runs the superclass stop even when a close fails.
        try {
            if (dataStore == null) {
                if (hasBeenStarted()) {
                    throw new PersistenceFailureException("datastore cannot be null when stopping when "
                        + this + " has been successfuly started");
                }
            } else {
                for (Iterator iter = indexDatabases.iterator(); iter.hasNext();) {
                    Database indexDb = (Database)iter.next();
                    indexDb.close();
                }
                dataStore.close();
            }
        } catch (DatabaseException e) {
            throw new PersistenceFailureException("Error closing Berkeley data store:", e);
        } finally {
            dataStore = null;
            super.doStop();
        }
    } // doStop



    public List findUsingIndex(FilterTerm queryTerm) {
        // Passes on the term's descriptor and value.
        return findUsingIndex(queryTerm.getDescriptor(), queryTerm.getValue());
    }

    public DataTransferObject findById(Identifier id) {

        Verify.state(isOperational(), "Not operational");
        Verify.argumentNotNull(id, "id");

        logger.debug("find by id");

        // Returns null when no record has the id.
        return (DataTransferObject)retrieveWithRetry(getRetriever, storedMap, id);
    }


    public List findUsingIndex(FieldDescriptor descriptor, Object value) {

        Verify.state(isOperational(), "Not operational");
        // Only indexed descriptors are accepted. The primary key is served by findById, whose
        // value must be an Identifier, and comes back as a list of zero or one element; any other
        // descriptor must have had its index opened in pre-start, or the query fails.
        Verify.argument(descriptor.isIndexed(), "Field not indexed");
        if (descriptor.isPrimaryKey()) {
            List list = new ArrayList();
            DataTransferObject dto = findById((Identifier)value);
            if (dto != null) {
                list.add(dto);
            }
            return list;
        } else {
            StoredMap storedMap = (StoredMap)indexes.get(descriptor);
            if (storedMap == null) {
                throw new PersistenceFailureException("Incorrectly formed query: " + this
                    + " does not have a reference to " + descriptor.getDeclaringClass());
            }
            // Returns every record whose index key equals value, copied into a list.
            return (List)retrieveWithRetry(dupRetriever, storedMap, value);
        }
    }

    /**
     * Calls the retriever up to retrieveRetryMax times. A wrapped DeadlockException leads to a
     * sleep of 50 ms plus a random amount below retrieveRetryInterval and then another attempt;
     * with the defaults each wait lasts 50 to 249 ms and at most 50 attempts are made. Any other
     * failure, or an interrupt during the sleep, ends the loop with PersistenceFailureException.
     */
    private Object retrieveWithRetry(StoredMapRetriever retriever, StoredMap map, Object key) {

    	assert isOperational();
    	assert retriever != null;
    	assert map != null;

    	long startTicks = System.currentTimeMillis();
        int i = 0;
        
        for (i = 0; i < retrieveRetryMax; i++) {
            try {
                return retriever.retrieve(map, key);
            } catch (RuntimeExceptionWrapper e) {
                Exception cause = ExceptionUnwrapper.unwrap(e);
                logger.debug("Failed attempt (" + i + ") to retrieve on "
                        + key + ". Exception: " + e + ". Cause: " + cause);
                if (cause instanceof DeadlockException) {
                    try {
                        long sleepTicks = 50 + random.nextInt(retrieveRetryInterval);
                        Thread.sleep(sleepTicks);
                        // With debug logging on, every retry is logged; otherwise a warning
                        // appears only on attempts 10, 20, 30 and so on.
                        if (logger.isDebugEnabled()) {
                            logger.debug("About to retry retrieve on " + key 
                            		+ "(attempt: " + i + ", total milliseconds: " 
                            		+ (System.currentTimeMillis() - startTicks) + ") [" 
                            		+ BDBPersistenceRepositoryImpl.this + "]");
                        } 
                        else if (i > 9 && i % 10 == 0) {
                            // Only produce "warning" logs at intervals
                            logger.warn("About to retry retrieve on " + key        
                            		+ "(attempt: " + i + ", total milliseconds: " 
                            		+ (System.currentTimeMillis() - startTicks) + ", previous wait: " 
                            		+ sleepTicks + ") ["
                                    + BDBPersistenceRepositoryImpl.this + "]");
                        }
                    } catch (InterruptedException ie) {
                    	// keep the interrupt status and stop retrying
                    	Thread.currentThread().interrupt();
                    	throw new PersistenceFailureException("Interrupted while retrying retrieve for "
                    	        + key, ie);
                    }
                } else {
                    // An exception thrown from this catch block leaves the method; the
                    // RuntimeException clause below covers only the retrieve call.
                    throw new PersistenceFailureException("Unable to retrieve for "
                            + key, cause);
                }
            } 
            catch (RuntimeException e) {
            	logger.debug("Failed runtime attempt (" + i + ") to retrieve on "
                        + key + ". Exception: " + e + ". Cause: " + e.getCause());
                throw new PersistenceFailureException("Unable to retrieve for "
                        + key, e);
            }
        }
        
        // Reached only after every attempt has deadlocked.
        throw new PersistenceFailureException("Exceeded retrieval retry attempts (attempts: "
                + retrieveRetryMax + ", milliseconds: " 
                + (System.currentTimeMillis() - startTicks)+ ") on " 
                + key + " [" + this + "]");
    } // retrieveWithRetry

    /**
     * Begins a nested transaction on the service's current Berkeley transaction; a failure of
     * either kind becomes PersistenceFailureException.
     */
    private void beginNestedTransaction() {
        try {
            persistenceService.getCurrentBerkeleyTransaction().beginTransaction(
                TransactionConfig.DEFAULT);
        } catch (DatabaseException dbe) {
            throw new PersistenceFailureException("Unable to begin nested Berkeley transaction",
                dbe);
        } catch (RuntimeException e) {
            throw new PersistenceFailureException("Unable to begin nested Berkeley transaction", e);
        }
    }

    /**
     * Commits the nested transaction begun by beginNestedTransaction; a failure becomes
     * PersistenceFailureException.
     */
    private void commitNestedTransaction() {
        try {
            persistenceService.getCurrentBerkeleyTransaction().commitTransaction();
        } catch (DatabaseException dbe) {
            throw new PersistenceFailureException("Unable to commit nested Berkeley transaction",
                dbe);
        } catch (RuntimeException e) {
            throw new PersistenceFailureException("Unable to commit nested Berkeley transaction", e);
        }
    }

    /**
     * Rolls back the nested transaction; the retrievers call this only when the read or the commit
     * failed.
     */
    private void abortNestedTransaction() {
        try {
            persistenceService.getCurrentBerkeleyTransaction().abortTransaction();
        } catch (DatabaseException dbe) {
            throw new PersistenceFailureException("Unable to abort nested Berkeley transaction",
                dbe);
        } catch (RuntimeException e) {
            throw new PersistenceFailureException("Unable to abort nested Berkeley transaction", e);
        }
    }

    private List createDTOList(Collection values) {
        // Requires a StoredCollection, or the cast fails. It copies the records into an ArrayList
        // and closes the iterator in finally, which releases its cursor even when reading fails.
        StoredIterator iterator = ((StoredCollection)values).storedIterator();
        try {
            List list = new ArrayList();
            while (iterator.hasNext()) {
                DataTransferObject dto = (DataTransferObject)iterator.next();
                list.add(dto);
            }
            return list;
        } finally {
            iterator.close();
        }
    }

    public void setFactory(DTOFactory factory) {
        // Rejects null; getDTOFactory fails until a factory has been set here.
        Verify.argumentNotNull(factory, "factory");
        dtoFactory = factory;
    }

    DTOFactory getDTOFactory() {
        // Fails with a state error if setFactory has not been called yet.
        Verify.state(dtoFactory != null, "dtoFactory has not yet been initialized");
        return dtoFactory;
    }

    /**
     * Gets the corresponding DTO implementation class.
     * 
     * @return Class the implementation of the interface managed by this class
     */
    protected abstract Class getDTOImplClass();

    public boolean isMyDomain(Class dtoClass) {
        // True for the DTO class itself and for any of its subtypes.
        return getDTOClass().isAssignableFrom(dtoClass);
    }

    public boolean isMyDomain(DataTransferObject dto) {
        return isMyDomain(dto.getClass());
    }

    /**
     * One lookup strategy for retrieveWithRetry: given a map and an optional key, it returns a
     * single DTO or a list of DTOs.
     */
    private static interface StoredMapRetriever {
        Object retrieve(StoredMap map, Object key);
    }

} // class BDBPersistenceRepositoryImpl
