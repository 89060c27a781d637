/*
 * Runs a transactional Berkeley DB environment under the application directory and serves it as
 * the persistence service. doStart reads preferences, creates the database, database/db and
 * database/log directories, opens the environment, checks or writes a version marker file, and
 * then schedules periodic checkpoints on a timer. Begin, commit and abort go through the
 * CurrentTransaction bound to the environment; DatabaseException becomes PersistenceException and
 * runtime failures become PersistenceFailureException. The env field and the isCheckpointing flag
 * are shared between threads through one monitor, which lets timer checkpoints and the final
 * forced checkpoint in doStop take turns with wait/notifyAll. Repositories are kept by DTO class,
 * and queries go to a BDBQueryExecutor built with this service.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.domain.persistence.DatabasePersistenceService;
import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.berkeley.query.BDBQueryExecutor;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.util.Verify;
import com.sleepycat.collections.CurrentTransaction;
import com.sleepycat.db.CheckpointConfig;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.DatabaseType;
import com.sleepycat.db.Environment;
import com.sleepycat.db.EnvironmentConfig;
import com.sleepycat.db.LockDetectMode;
import com.sleepycat.db.TransactionConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Concrete Berkeley DB implementation of the DatabasePersistenceService.
 */
public class BDBPersistenceServiceImpl extends ManagedLifeCycleImpl implements DatabasePersistenceService {

    private static final Logger logger = Logger.getLogger(BDBPersistenceServiceImpl.class);
    private static final TimeProfileLog timeProfileLogger = TimeProfileLogFactory.getLog(BDBPersistenceServiceImpl.class);

    /**
     * 1000 * 60 * 15 = 900000 ms. This is the default first checkpoint delay, and through it also
     * the default interval.
     */
    private static final long FIFTEEN_MINUTES = 1000l * 60l * 15l;
    private static final int DEFAULT_MAX_LOG_FILE_SIZE = 10000000;
    private static final int DEFAULT_LOG_BUFFER_SIZE = 3000000;
    /**
     * These three names give the environment home database/, the data directory database/db and
     * the log directory database/log, all under the application directory.
     */
    private static final String DATABASE_DIR_NAME = "database";
    private static final String DATABASE_DB_SUBDIR_NAME = "db";
    private static final String DATABASE_LOG_SUBDIR_NAME = "log";
    /**
     * Maps the short text of each listed LockDetectMode to the mode itself, so the
     * berkeley.env.lockdetectmode preference can be given as a plain name.
     */
    private static final Map<String, LockDetectMode> lockDetectModeMap;

    static {
        final LockDetectMode[] lockDetectModes = new LockDetectMode[] {
            LockDetectMode.NONE, LockDetectMode.DEFAULT, LockDetectMode.EXPIRE, LockDetectMode.MAXLOCKS,
            LockDetectMode.MAXWRITE, LockDetectMode.MINLOCKS, LockDetectMode.MINWRITE, LockDetectMode.OLDEST,
            LockDetectMode.RANDOM, LockDetectMode.YOUNGEST
        };
        lockDetectModeMap = new HashMap<String, LockDetectMode>();
        for (int i = 0; i < lockDetectModes.length; i++) {
            LockDetectMode mode = lockDetectModes[i];
            String key = mode.toString();
            // Only the text after the last dot is kept, so a toString value of the form
            // "Something.RANDOM" gives the key "RANDOM". A value without a dot is used whole. If
            // two modes gave the same key, the later put would replace the earlier one.
            int index = key.lastIndexOf(".");
            if (index > -1) {
                // get the text portion that goes beyond the last
                // occurrence of the character "."
                key = key.substring(index + 1);
            }
            lockDetectModeMap.put(key, mode);
        }
    }

    private final TimerService timerService;
    private final PreferenceManager systemPreferenceManager;
    private final RootDirectory rootDirService;
    /**
     * Guards env and isCheckpointing. Every write to env and every check-then-set of
     * isCheckpointing happens inside a synchronized block on this object.
     */
    private final Object monitor = new Object();
    /**
     * Milliseconds before the first timer checkpoint. java.util.Timer rejects a negative delay,
     * and it rejects a period that is not positive, so preferences of zero or below make schedule
     * throw in doStart.
     */
    private long checkpointDelayMillis;
    private long checkpointIntervalMillis;
    /**
     * A value of -1 or any other non-positive value leaves the environment's own cache size in
     * place, because getEnvironmentConfig applies it only when it is greater than 0.
     */
    private long cacheSize;
    private String lockDetectModeName;
    /**
     * One count used for max lockers, max lock objects and max locks alike.
     */
    private int maxLockCount;
    private boolean doVerboseDeadlockLogging;
    private File databaseDir;
    private File databaseDbDir;
    private File databaseLogDir;
    /**
     * Null before the environment is opened, after a failed version check, and after doStop takes
     * it for closing.
     */
    private Environment env;
    /**
     * A plain field, set by the enable/disable methods and read back by
     * doConstraintVerification(); nothing in this class consults it.
     */
    private boolean doConstraintVerification = true;
    /**
     * Holds one repository per DTO class. It is a plain HashMap with no locking.
     */
    private Map<Class, PersistenceRepository> repositories = new HashMap<Class, PersistenceRepository>();
    /**
     * True while a checkpoint is running. After doStop sets it, nothing resets it, so every later
     * checkpoint() call returns early.
     */
    private volatile boolean isCheckpointing = false;
    private Timer timer;

    /**
     * Only stores the collaborators. No directory or database work happens until doStart.
     */
    public BDBPersistenceServiceImpl(SystemPreferenceManager systemPreferenceManager, RootDirectory rootDirService, TimerService timerService) {
        Verify.argumentNotNull(systemPreferenceManager, "systemPreferenceManager");
        Verify.argumentNotNull(rootDirService, "rootDirService");
        Verify.argumentNotNull(timerService, "timerService");
        this.rootDirService = rootDirService;
        this.systemPreferenceManager = systemPreferenceManager;
        this.timerService = timerService;
    }

    public Class getRegistrationKey() {
        return DatabasePersistenceService.class;
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#executeQuery(com.jalteza.domain.persistence.query.Query)
     */
    public ResultSet executeQuery(Query queryDescriptor) {
        // The state check runs first, so a service that is not operational fails with the state
        // error even when the query is null.
        Verify.state(isOperational(), "Berkeley Persistence Service is not operational.");
        Verify.argumentNotNull(queryDescriptor, "queryDescriptor");

        return new BDBQueryExecutor(this, queryDescriptor).execute();
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#disableConstraintVerification()
     */
    public void disableConstraintVerification() {
        doConstraintVerification = false;
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#enableConstraintVerification()
     */
    public void enableConstraintVerification() {
        doConstraintVerification = true;
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#doConstraintVerification()
     */
    public boolean doConstraintVerification() {
        return doConstraintVerification;
    }

    /**
     * Builds the hex form of the current transaction id for log and error text; for example, id
     * 255 gives "ff". When there is no transaction, getTransaction() returns null and the call on
     * it throws NullPointerException. That exception, like any DatabaseException, is caught and
     * replaced by fallback text, so this helper never throws.
     */
    private String generateTransactionIdString(CurrentTransaction ct) {
        // Get the ID of the current transaction
        String txnidstr;
        try {
            txnidstr = Integer.toHexString(ct.getTransaction().getId());
        } catch(DatabaseException e) {
            txnidstr = "Unknown Berkeley Transaction ID";
            logger.error("Failed to determine Berkeley Transaction ID", e);
        } catch(RuntimeException e) {
            txnidstr = "Unknown Berkeley Transaction ID";
            logger.error("Failed to determine Berkeley Transaction ID", e);
        }
        return txnidstr;
    }

    /**
     * @throws PersistenceException 
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#beginTransactionState()
     */
    public void beginTransactionState() throws PersistenceException {
        Verify.state(isOperational(), "Berkeley Persistence Service is not operational");

        final CurrentTransaction ct = getCurrentBerkeleyTransaction();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("About to BEGIN Berkeley transaction");
            }
            // Uses the default transaction configuration. The transaction is then tracked by the
            // CurrentTransaction for this environment, where commitTransactionState and
            // abortTransactionState find it.
            ct.beginTransaction(TransactionConfig.DEFAULT);
            if (logger.isDebugEnabled()) {
                logger.debug("Successful BEGIN Berkeley transaction: " + generateTransactionIdString(ct));
            }
        } catch (DatabaseException e) {
            // The id is looked up after the failure. If no transaction was begun, the message
            // carries the fallback text instead of a hex id.
            String errorMsg = "Failed to BEGIN Berkeley transaction: " + generateTransactionIdString(ct);
            throw new PersistenceException(errorMsg, e);
        } catch (RuntimeException rtx) {
            String errorMsg = "Failed to BEGIN Berkeley transaction: " + generateTransactionIdString(ct);
            throw new PersistenceFailureException(errorMsg, rtx);
        }
    }

    /**
     * @throws PersistenceException 
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#commitTransactionState()
     */
    public void commitTransactionState() throws PersistenceException {
        Verify.state(isOperational(), "Berkeley Persistence Service is not operational");

        final CurrentTransaction ct = getCurrentBerkeleyTransaction();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("About to COMMIT Berkeley transaction: " + generateTransactionIdString(ct));
            }
            // Commits the transaction that beginTransactionState started on this
            // CurrentTransaction. The id is read before the commit, because afterwards it may no
            // longer be available.
            ct.commitTransaction();
            if (logger.isDebugEnabled()) {
                logger.debug("Successful COMMIT Berkeley transaction");
            }
        } catch (DatabaseException e) {
            String errorMsg = "Failed to COMMIT Berkeley transaction: " + generateTransactionIdString(ct);
            throw new PersistenceException(errorMsg, e);
        } catch (RuntimeException rtx) {
            String errorMsg = "Failed to COMMIT Berkeley transaction: " + generateTransactionIdString(ct);
            throw new PersistenceFailureException(errorMsg, rtx);
        }
    }

    /**
     * @throws PersistenceException 
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#abortTransactionState()
     */
    public void abortTransactionState() throws PersistenceException {
        Verify.state(isOperational(), "Berkeley Persistence Service is not operational");

        final CurrentTransaction ct = getCurrentBerkeleyTransaction();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("About to ABORT Berkeley transaction: " + generateTransactionIdString(ct));
            }
            // Rolls back the transaction tracked by CurrentTransaction. The id is logged first for
            // the same reason as in commit.
            ct.abortTransaction();
            if (logger.isDebugEnabled()) {
                logger.debug("Successful ABORT Berkeley transaction");
            }
        } catch (DatabaseException e) {
            String errorMsg = "Failed to ABORT Berkeley transaction: " + generateTransactionIdString(ct);
            throw new PersistenceException(errorMsg, e);
        } catch (RuntimeException rtx) {
            String errorMsg = "Failed to ABORT Berkeley transaction: " + generateTransactionIdString(ct);
            throw new PersistenceFailureException(errorMsg, rtx);
        }
    }

    /**
     * Force a checkpoint of the persistence service.
     * @throws PersistenceException 
     * 
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#checkpoint()
     */
    public void checkpoint() throws PersistenceException {
        Verify.state(isOperational(), "Berkeley Persistence Service is not operational");

        try {
            // Make a direct copy of env, we do not want to prevent other
            // threads
            // from manipulating it throughout the duration of the checkpoint
            // operation
            Environment envCopy = getBerkeleyDatabaseEnvironment();
            // After doStop has taken the environment this is null, and the method does nothing.
            if (envCopy != null) {
                boolean isCheckpointSuccessful = false;
                // The test and the set happen together under the monitor, so two callers cannot
                // both start a checkpoint. The one that loses returns without logging anything.
                synchronized (monitor) {
                    // Skip if another checkpoint is already running
                    if (isCheckpointing) {
                        return;
                    }
                    isCheckpointing = true;
                }
                try {
                    // A null config asks for a default checkpoint rather than the forced one that
                    // doStop uses.
                    envCopy.checkpoint(null);
                    isCheckpointSuccessful = true;
                } finally {
                    // The flag is cleared even when the checkpoint throws. notifyAll wakes doStop
                    // if it is waiting to run the final checkpoint.
                    synchronized (monitor) {
                        isCheckpointing = false;
                        monitor.notifyAll();
                    }
                    if (isCheckpointSuccessful) {
                        logger.debug("Periodic checkpoint was successful");
                    } else {
                        logger.error("Periodic checkpoint operation was NOT successful");
                    }
                }
            }
        } catch (DatabaseException e) {
            // Only DatabaseException is wrapped here; runtime exceptions pass through unchanged
            // after the finally block has logged the failure.
            throw new PersistenceException("Unable to checkpoint persistence", e);
        }
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#isTransactionActive()
     */
    public boolean isTransactionActive() {
        Verify.state(isOperational(), "Berkeley Persistence Service is not operational");

        final CurrentTransaction ct = getCurrentBerkeleyTransaction();

        // True only while a transaction begun through CurrentTransaction is still open on it.
        return (ct.getTransaction() != null);
    }

    /**
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doStart()
     */
    protected void doStart() {
        super.doStart();

        final long beginTimestamp = timeProfileLogger.beginTimingSample();

        // With neither preference set, delay and interval are both 900000 ms. If only the delay is
        // set to 60000, the interval also becomes 60000, because the delay is the interval's
        // default.
        checkpointDelayMillis = systemPreferenceManager.getLong("client.database.checkpoint.delay", FIFTEEN_MINUTES);
        checkpointIntervalMillis = systemPreferenceManager.getLong("client.database.checkpoint.interval", checkpointDelayMillis);
        cacheSize = systemPreferenceManager.getLong("berkeley.env.cachesize", -1l);
        // Unknown names fall back to RANDOM later, in getEnvironmentConfig.
        lockDetectModeName = systemPreferenceManager.getString("berkeley.env.lockdetectmode", "RANDOM");
        maxLockCount = systemPreferenceManager.getInt("berkeley.env.maxlocks", 2000);
        doVerboseDeadlockLogging = systemPreferenceManager.getBoolean("berkeley.env.verbose.deadlock", false);

        // The directories must exist first, because the environment config points at databaseDir,
        // databaseDbDir and databaseLogDir. Any exception, including a version mismatch, is
        // wrapped as PersistenceFailureException.
        try {
            createDatabaseDirectories();
            createOrOpenEnvironment();
        } catch (Exception e) {
            throw new PersistenceFailureException("Failed to initialize database", e);
        }

        // The timer is created only after the environment has opened, so a failed start leaves
        // timer null and schedules no checkpoints.
        final TimerTask checkpointTask = new CheckpointTask(this);
        timer = timerService.create("Berkeley Checkpoint Timer", false);
        timer.schedule(checkpointTask, checkpointDelayMillis, checkpointIntervalMillis);

        timeProfileLogger.logTimingSample(beginTimestamp, "starting Berkeley repositories", null);
    }

    /**
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doPreStop()
     */
    protected void doPreStop() {
        // Timer.cancel stops future runs but does not interrupt a run already in progress. doStop
        // therefore waits on isCheckpointing before its final checkpoint.
        if (timer != null) {
            timer.cancel();
        }
        super.doPreStop();
    }

    /**
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doStop()
     */
    protected void doStop() {
        final long beginTimestamp = timeProfileLogger.beginTimingSample();

        try {
            Environment envCopy;
            // Taking env and nulling it in one step makes later checkpoint() calls see null and
            // skip, and makes getBerkeleyDatabaseEnvironment return null.
            synchronized (monitor) {
                envCopy = env;
                env = null;
            }
            if (envCopy != null) {

                boolean isCheckpointSuccessful = false;
                try {
                    /**
                     * Force a final checkpoint just before closing.
                     */
                    synchronized (monitor) {
                        // Wait for the CheckpointTask to finish
                        while (isCheckpointing) {
                            try {
                                monitor.wait();
                            } catch (InterruptedException e) {
                                logger.error("Interrupted in doStop waiting for CheckpointTask to finish", e);
                            }
                        }
                        // Lock the monitor so the CheckpointTask will not
                        // start
                        isCheckpointing = true;
                    }

                    CheckpointConfig chkConfig = new CheckpointConfig();
                    // A forced checkpoint is taken even when nothing has been written since the
                    // last one, so the final state is always checkpointed before close.
                    chkConfig.setForce(true);
                    envCopy.checkpoint(chkConfig);
                    isCheckpointSuccessful = true;
                } finally {
                    // The finally block closes the environment whether or not the forced
                    // checkpoint succeeded.
                    if (isCheckpointSuccessful) {
                        logger.info("Final checkpoint was successful");
                    } else {
                        logger.error("Final checkpoint operation was NOT successful");
                    }
                    /**
                     * Close the environment.
                     */
                    envCopy.close();
                }
            }
        } catch (DatabaseException e) {
            // A DatabaseException from the checkpoint or from close is only logged, so
            // super.doStop still runs.
            logger.error("Error closing database:", e);
        }

        super.doStop();
        timeProfileLogger.logTimingSample(beginTimestamp, "stopping Berkeley", null);
    }

    /**
     * The asserts expect one call for each instance; a second doStart would find the fields
     * already set. Each path is a directory under the application directory: database, database/db
     * and database/log.
     */
    private void createDatabaseDirectories() {
        final File appDir = rootDirService.getApplicationDirectory();
        assert databaseDir == null;
        databaseDir = createDirectory(appDir, DATABASE_DIR_NAME, null);
        assert databaseDbDir == null;
        databaseDbDir = createDirectory(appDir, DATABASE_DIR_NAME, DATABASE_DB_SUBDIR_NAME);
        assert databaseLogDir == null;
        databaseLogDir = createDirectory(appDir, DATABASE_DIR_NAME, DATABASE_LOG_SUBDIR_NAME);
    }

    /**
     * With appDir /app, "database" and "db", the result is /app/database/db. mkdirs also creates a
     * missing parent, and a directory that already exists is returned as is.
     */
    private File createDirectory(File appDir, String dirname, String subdir) {
        File dir = new File(appDir, dirname);
        if (subdir != null) {
            dir = new File(dir, subdir);
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new SystemFailureException("Unable to create database directory: " + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    /**
     * The marker file's existence is checked before the environment opens. After opening, a
     * missing file is written; a present file must equal BERKELEYDB_VERSION exactly, or startup
     * fails.
     */
    private void createOrOpenEnvironment() throws DatabaseException, FileNotFoundException {
        final long beginTimestamp = timeProfileLogger.beginTimingSample();

        String databaseDirectoryPath = databaseDir.getAbsolutePath();
        logger.info("Creating or opening database at: " + databaseDirectoryPath);

        boolean doesVersionFileExist = false;

        try {
            // This reads the whole file, so it returns true whenever the file exists, even if it
            // is empty.
            doesVersionFileExist = BDBVersionCheckUtility.existsVersionCheckFile(databaseDirectoryPath);
        } catch (IOException e) {
            throw new SystemFailureException("Unable to detect database version file ", e);
        }

        /**
         * Open a transactional Berkeley DB environment. Create if it doesn't already exist.
         */
        synchronized (monitor) {
            // Refuses to open a second environment over one that is still held.
            Verify.state(env == null, "env must be null");
            final Environment env = new Environment(databaseDir, getEnvironmentConfig());
            this.env = env;
        }

        boolean isVersionChecked = false;
        try {
            if (!doesVersionFileExist) {
                BDBVersionCheckUtility.writeCurrentVersionCheckFile(databaseDirectoryPath);
            } else {
                if (!BDBVersionCheckUtility.isCurrentVersionCheckFile(databaseDirectoryPath)) {
                    throw new SystemFailureException("Database version check should be " + BDBVersionCheckUtility.BERKELEYDB_VERSION);
                }
            }
            isVersionChecked = true;
        } catch (IOException e) {
            throw new SystemFailureException("Unable to write database version file ", e);
        } finally {
            // After any failure past the open, such as a version mismatch, a write error or a
            // runtime exception, the just-opened environment is closed and env is nulled, so a
            // failed start leaves nothing open.
            if (!isVersionChecked) {
                final Environment envCopy;
                synchronized (monitor) {
                    envCopy = this.env;
                    this.env = null;
                }
                if (envCopy != null) {
                    try {
                        envCopy.close();
                    } catch (DatabaseException closeException) {
                        logger.error("Error closing database:", closeException);
                    }
                }
            }
        }

        timeProfileLogger.logTimingSample(beginTimestamp, "creating Berkeley database environment", null);
    }

    private EnvironmentConfig getEnvironmentConfig() {
        /**
         * EnvironmentConfig object
         */
        EnvironmentConfig envConfig = new EnvironmentConfig();

        /**
         * Berkeley should allocate a shared memory cache
         * 
         * Berkeley should be transactional
         */
        envConfig.setInitializeCache(true);
        // Transactions need locking and logging as well, so all three subsystems are turned on
        // together with the cache.
        envConfig.setTransactional(true);
        envConfig.setInitializeLocking(true);
        envConfig.setInitializeLogging(true);
        envConfig.setAllowCreate(true);

        boolean isMemory = isMemoryDatabase();

        // Run recovery only for a file-based database
        if (!isMemory) {
            // Inside this branch the argument is always true, so recovery runs every time a
            // file-based environment opens.
            envConfig.setRunRecovery(!isMemory);
        }

        /**
         * A private environment is not shared with other processes; only the in-memory database uses one.
         */
        envConfig.setPrivate(isMemory);

        /**
         * Set to false to make logging be performed to the file system, true to keep the log in memory.
         */
        envConfig.setLogInMemory(isMemory);

        /**
         * LockDetectMode
         * 
         * RANDOM - Always reject a random locker from a group of waiters YOUNGEST - Always reject the locker with the
         * shortest lifetime OLDEST - Always reject the locker with the longest lifetime
         */
        LockDetectMode actualMode = lockDetectModeMap.get(lockDetectModeName);
        // Lookups are exact, so a name with no matching key, such as a misspelling, falls back to
        // RANDOM.
        if (actualMode == null) {
            actualMode = LockDetectMode.RANDOM;
        }
        envConfig.setLockDetectMode(actualMode);

        /**
         * Allocate enough named locks in the shared environment
         */
        envConfig.setMaxLockers(maxLockCount);
        envConfig.setMaxLockObjects(maxLockCount);
        envConfig.setMaxLocks(maxLockCount);

        /**
         * Verbose Logging of Berkeley Deadlock Detection
         */
        envConfig.setVerboseDeadlock(doVerboseDeadlockLogging);

        /**
         * Set listeners to handle Error and Fatal Errors (Panics)
         */
        // capture error and panic (system failure) events
        envConfig.setErrorHandler(new BDBErrorHandler());
        // These handlers receive Berkeley's error, panic and feedback callbacks for this
        // environment.
        envConfig.setPanicHandler(new BDBPanicHandler());
        envConfig.setFeedbackHandler(new BDBEnvFeedbackHandler());

        /**
         * Amount of cache in bytes
         * 
         */
        if (cacheSize > 0) {
            envConfig.setCacheSize(cacheSize);
        }

        /**
         * Config for Transaction Logger. Log Files in this directory will be autoremoved when no longer needed for
         * recovery.
         */
        envConfig.setLogAutoRemove(true);
        // Data files go to database/db and log files go to database/log, while the environment
        // home stays at database/.
        envConfig.addDataDir(databaseDbDir.getAbsolutePath());
        envConfig.setCreateDir(databaseDbDir);
        envConfig.setLogDirectory(databaseLogDir);

        return envConfig;
    }

    /**
     * Reads the system property on every call, so the answer follows the property as it is at that
     * moment. Only the exact, case-sensitive value DATABASE_TYPE_MEMORY selects memory, and an
     * unset property means file-based.
     */
    public boolean isMemoryDatabase() {
        // Check to see if the system property DATABASE_TYPE_KEY was
        // set to the DATABASE_TYPE_MEMORY value.
        // If so, then return true since the database type is memory. Otherwise,
        // return false
        final String databaseType = System.getProperty("DATABASE_TYPE_KEY");
        if (databaseType == null) {
            return false;
        }

        return databaseType.equals("DATABASE_TYPE_MEMORY");
    }

    /**
     * This method returns the {@link CurrentTransaction} instance associated with the Berkeley Database Environment.
     * 
     */
    protected CurrentTransaction getCurrentBerkeleyTransaction() {
        // Every transaction method reaches the per-environment transaction tracker through this
        // call.
        return CurrentTransaction.getInstance(getBerkeleyDatabaseEnvironment());
    }

    /**
     * This method returns the Berkeley Database Environment. The database environment should not be closed directly
     * since it can result in erratic Persistence Service behavior
     * 
     */
    public Environment getBerkeleyDatabaseEnvironment() {
        synchronized (monitor) {
            // The assert only fires when assertions are enabled. Otherwise this returns null
            // before start and after stop, and checkpoint() relies on that null.
            assert env != null;
            return env;
        }
    }

    /**
     * Changes and returns the same config object the caller passed in, making every database
     * transactional and creatable with the given type.
     */
    DatabaseConfig getDatabaseConfig(DatabaseConfig dbConfig, DatabaseType type) {
        dbConfig.setType(type);
        dbConfig.setAllowCreate(true);
        dbConfig.setTransactional(true);

        return dbConfig;
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#registerRepository(com.jalteza.domain.persistence.PersistenceRepository)
     */
    public void registerRepository(PersistenceRepository persistenceRepository) {
        Verify.argumentNotNull(persistenceRepository, "persistenceRepository");

        // Registering a second repository for the same DTO class replaces the first one.
        repositories.put(persistenceRepository.getDTOClass(), persistenceRepository);
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#getRepository(java.lang.Class)
     */
    public PersistenceRepository getRepository(Class repositoryDTOClass) {
        Verify.argumentNotNull(repositoryDTOClass, "repositoryDTOClass");

        PersistenceRepository persistenceRepository = repositories.get(repositoryDTOClass);
        // Asking for a class that was never registered fails here instead of returning null.
        Verify.argument(persistenceRepository != null, "Request for unregistered repository corresponding to: "
                + repositoryDTOClass);

        return persistenceRepository;
    }

    /**
     * @see com.jalteza.domain.persistence.DatabasePersistenceService#getRepositories()
     */
    public Collection getRepositories() {
        // HashMap.values() is a live view, so repositories registered later appear in it too.
        return repositories.values();
    }

    /**
     * Timer job that calls checkpoint() on the service at each scheduled tick; the overlap and
     * shutdown checks live in checkpoint().
     */
    private static class CheckpointTask extends TimerTask {

        private final PersistenceService persistenceService;

        public CheckpointTask(PersistenceService persistenceService) {
            Verify.argument(persistenceService != null, "env cannot be null");
            this.persistenceService = persistenceService;
        }

        /**
         * @see java.util.TimerTask#run()
         */
        public void run() {
            if (logger.isDebugEnabled()) {
                logger.debug("Begin Executing CheckpointTask");
            }
            try {
                // Returns at once if another checkpoint is running or doStop has claimed the flag.
                persistenceService.checkpoint();
                if (logger.isDebugEnabled()) {
                    logger.debug("Finished Executing CheckpointTask");
                }
            } catch (Throwable t) {
                // Catch ALL errors (including java.lang.Error s) so that we
                // do
                // not shut down the timer thread
                logger.error("Error while checkpointing client database", t);
            }
        }

    }
}
