package com.jalteza.infrastructure.work;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>This class represents a unit of work that is built up during the user application
 * session. <code>UnitOfWork</code>s are created and managed by a
 * <code>UnitOfWorkManager</code>. To begin write operations with a unit of work
 * application processors must first register <code>Workable</code>s with the current
 * <code>UnitOfWork</code>.
 * When objects are registered they will be cached and maintained until the current 
 * <code>UnitOfWork</code> is terminated. The termination method determines
 * whether the cached objects will be persisted (<code>commit</code>) or abandoned
 * (<code>abort</code>).</p>
 * <p/> 
 * <p>The <code>WorkService</code>s of the registered <code>Workable</code>s are
 * collected by the <code>UnitOfWork</code> and drive the transaction states
 * during commit and abort.</p> 
 * @see UnitOfWorkManager
 * <p/> 
 */
public class UnitOfWork {
    
    //===============
    // Construction
    //===============       
    /**
    * Creates a UnitOfWork.
    *  
    * @param manager the manager owning this unit of work
    * @param retryMax maximum number of commit attempts on deadlock
    * @param retryInterval upper bound (exclusive) of the random sleep between retries
    */
    UnitOfWork(final UnitOfWorkManager manager, final int retryMax, final int retryInterval) {
        // retryMax counts attempts, not extra retries: 1 means one attempt and no retry. A
        // retryInterval of 0 means no sleep between attempts.
        super();
        Verify.argumentNotNull(manager, "must have manager");
        Verify.argument(retryMax > 0, "UOW Retry count must be positive");
        Verify.argument(retryInterval >= 0, "UOW Retry sleep factor must be non-negative");
    
        this.manager = manager;
        // The context is captured once. commit refuses to run unless it is operational.
        this.context = manager.getContext();
        this.retryMax = retryMax;
        this.retryInterval = retryInterval;
    }
    
    /**
     * Called from the finally blocks of commit and abort, so the manager drops this unit of work
     * whether or not they succeed.
     */
    protected void dispose() {
        creatables.clear();
        deletables.clear();
        changables.clear();
        manager.disposeCurrentUnitOfWork();
    }
    private String toDebugString() 
    { 
        return new StringBuffer().append(toString()).append(", size = ").append(this.size()).toString();
    }
    
    //===============================================
    // infrastructure.context.UnitOfWork operations 
    //===============================================   
    public void begin() { }
       
    /**
     * Persists all registered workables and disposes this unit of work.
     * @throws UnitOfWorkException if any phase of the commit fails
     */
    public void commit() throws UnitOfWorkException {
        Verify.state(context.isOperational(), "context is not operational");
        long beginTimestamp = timeProfileLogger.beginTimingSample();
        try {
            // Every registration adds a service. An empty cache with services, or a non-empty
            // cache without them, means the state is inconsistent.
            if (isEmpty()) {
                Verify.state(services.isEmpty(), "UOW services collection must be empty if workables collection is empty");
            } else {
                Verify.state(!services.isEmpty(), "Called commit for work with an empty service collection.");
                // Phases run in order. A failure skips the later phases, and dispose still runs.
                preProcessingForCommit();
                processForCommit();
                postProcessingForCommit();
            }
        } finally {
            dispose();
        }
        // Only a commit that returns normally is timed. Failed commits are not logged here.
        timeProfileLogger.logTimingSample(beginTimestamp, "COMMIT", null);
    }
    
    /**
     * Abandons all registered workables and disposes this unit of work.
     * @throws SystemFailureException if the abort fails
     */
    public void abort() {
        // Abort failures are rethrown as an unchecked SystemFailureException after the unit of
        // work has been disposed.
        try {
            abortTransaction();
        } catch (CompositeException e) {
            throw new SystemFailureException("Unable to abort transaction.", e);
        } finally {
            dispose();
        }
    }
    
    private void preProcessingForCommit() throws TransactionPreProcessingException {
        // Workables are visited as creatables, then deletables, then changables, each in
        // registration order. The first failure stops the pass.
        assert(!isEmpty());  // Verify that the workables collection size is greater than 0.
        
        try {
            Iterator creatableIterator = creatables.values().iterator();
            Iterator deletableIterator;
            Iterator changableIterator;
           
            while (creatableIterator.hasNext()) {
                final Workable workable = (Workable) creatableIterator.next();      
                workable.enterPreCreatedState();
            }
            
            deletableIterator = deletables.values().iterator();
            
            while (deletableIterator.hasNext()) {  
                final Workable workable = (Workable) deletableIterator.next();

                workable.enterPreDeletedState();
            }
            
            changableIterator = changables.values().iterator();
            
            while (changableIterator.hasNext()) {
                final Workable workable = (Workable) changableIterator.next();
                
                workable.enterPreChangedState();    
            }

        } catch (ApplicationException e) {
            throw new TransactionPreProcessingException(e);
        }     
    }
    
    /**
     * Runs the transaction, retrying after a random sleep when a deadlock occurs.
     */
    private void processForCommit() throws UnitOfWorkException {
        assert(!isEmpty());  // Verify that the workables collection size is greater than 0.
        assert(services != null && !services.isEmpty());  // the services collection must have atleast one value
        
        try {
            // This is reset on every commit. For example, with retryMax 3, two deadlocks followed
            // by success leave getRetryCount at 2.
            retryCount = 0;
            while (retryCount < retryMax) {
                try {
                    // Every service begins its transaction before any workable writes.
                    Iterator beginServiceIterator = services.iterator();
                    WorkService beginService;
       
                    while (beginServiceIterator.hasNext()) {
                        beginService = (WorkService)beginServiceIterator.next();
                        beginService.beginTransactionState();
                    }
                    
                    // Writes use the same create, delete, change order as pre-processing.
                    Iterator creatableIterator = creatables.values().iterator();
                    Iterator deletableIterator;
                    Iterator changableIterator;
                   
                    while (creatableIterator.hasNext()) {
                        final Workable workable = (Workable) creatableIterator.next();
                        workable.enterCreatedState();
                    }
                    
                    deletableIterator = deletables.values().iterator();
                    
                    while (deletableIterator.hasNext()) {
                        final Workable workable = (Workable) deletableIterator.next();
                        workable.enterDeletedState();
                    }
                    
                    changableIterator = changables.values().iterator();
                    
                    while (changableIterator.hasNext()) {
                        final Workable workable = (Workable) changableIterator.next();
                        workable.enterChangedState();    
                    }
        
                    // Services commit only after every workable has written without failure.
                    Iterator commitServiceIterator = services.iterator();
                    WorkService commitService;
        
                    while (commitServiceIterator.hasNext()) {
                        commitService = (WorkService)commitServiceIterator.next();
                        commitService.commitTransactionState();
                    }
                    
                    return;
                } catch (UnitOfWorkException ex) {                    
                    logger.debug(new StringBuffer().append("Failed attempt ").append(retryCount).append(" to commit Unit of Work (").append(hashCode()).append("). Exception: ").append(ex).append(". Cause: ").append(ex.getCause()).toString());
                    
                    // The last allowed attempt failed; give up.
                    if (retryCount + 1 >= retryMax)
                        throw ex;
                    
                    // Only a deadlock is retried. Any other UnitOfWorkException goes to the outer
                    // handlers, which abort the transaction.
                    if (ex instanceof DeadlockWorkException) {
                        
                        // Abort open transactions for the services to enable
                        // the retry to occur.
                        
                        abortServicesTransaction();
                        
                        // Wait a random amount of time prior to the retry.
                        // Give the deadlock a chance to break. 
                        try {
                            // Random.nextInt needs a positive bound, hence the guard. For example,
                            // retryInterval 200 gives a sleep of 0 to 199 ms.
                            Thread.sleep(retryInterval > 0 ? random.nextInt(retryInterval) : 0);
                        } catch (InterruptedException ie) {
                            // keep the interrupt status and stop retrying.
                            Thread.currentThread().interrupt();
                            throw ex;
                        }
                    } else {
                        throw ex;
                    }
                    
                    // This is reached only after a deadlock has been handled. It is not reached on
                    // success or rethrow.
                    retryCount++;
                }
            }        
        } catch (ApplicationException e) {
            // Any application failure aborts the services and workables. If that abort also fails,
            // both failures are combined; otherwise the original is wrapped as
            // TransactionAbortedException.
            try {
                abortTransaction();
            } catch (CompositeException e2) {
                e2.add(e);
                throw new TransactionAbortFailedException(e2, e);
            }

            throw new TransactionAbortedException(e);
        } catch (Throwable e) {
            // something unexpected happened. Clean up the unit of work before giving it back to user.
            try {
                // For unchecked failures, abort problems are only logged, so the original
                // throwable is what propagates.
                abortTransaction();
            } catch (Throwable e2) {
                logger.error(new StringBuffer().append("Failed during abortTransaction: ").append(toDebugString()).toString(), e2);
            }
            
            if (e instanceof Error) {
                throw (Error) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                assert(false) : "unreachable code";
                
                throw new SystemFailureException(e);    
            }
        }
    } 

    /*
     * Abort only the services transaction states (as opposed to whole unit of work).
     * This is done prior to a retry of a deadlock.
     */
    private void abortServicesTransaction() throws TransactionAbortFailedException {
        // This touches only the services. The workables stay registered, with no post-abort state,
        // so the next attempt can write them again.
        assert(!isEmpty());  // Verify that the workables collection size is greater than 0.
        assert(services != null && !services.isEmpty());  // the services collection must have atleast one value
        
        CompositeException exceptions = new CompositeException("Abort failed in unit of work.");
        
        abortServicesTransaction(exceptions);
        
        if (!exceptions.isEmpty()) {
            // If this throws inside the retry handler, the outer handlers then attempt a full
            // abort. getTransactionExceptionCause is null here.
            throw new TransactionAbortFailedException("Unable to abort services transaction prior to retry", exceptions);
        }
    }
    
    private void postProcessingForCommit() throws TransactionCommittedException {
        assert(!isEmpty());  // Verify that the workables collection size is greater than 0.
        
        try {
            Iterator creatableIterator = creatables.values().iterator();
            Iterator deletableIterator;
            Iterator changableIterator;
           
            List events = new ArrayList();
            
            while (creatableIterator.hasNext()) {
                final Workable workable = (Workable) creatableIterator.next();
                
                // Dispatchable events are held back so that they reach the post-created state
                // after every other workable has completed its post state.
                if (workable instanceof DispatchableEvent) {
                    events.add(workable);
                    continue;
                }
                workable.enterPostCreatedState();
            }
            
            deletableIterator = deletables.values().iterator();
            
            while (deletableIterator.hasNext()) {
                final Workable workable = (Workable)deletableIterator.next();
                workable.enterPostDeletedState();
            }
            
            changableIterator = changables.values().iterator();
   
            while (changableIterator.hasNext()) {
                final Workable workable = (Workable)changableIterator.next();
                
                workable.enterPostChangedState();
            }
            
            // post creation all events last...
            final Iterator eventIterator = events.iterator();
            
            while (eventIterator.hasNext()) {
                final Workable workable = (Workable)eventIterator.next();
                
                workable.enterPostCreatedState();
            }

        } catch (ApplicationException e) {
            // The data is committed already. This is raised after storage has succeeded.
            throw new TransactionCommittedException(e);
        }
    }    
    
    /*
     * Try to abort the various parts of the unit of work, 
     * aggregating any exceptions encountered.
     */
    private void abortTransaction() throws CompositeException {
        // Services are aborted before workables. Every step is attempted even if an earlier one
        // failed, and the failures are thrown together.
        CompositeException exceptions = new CompositeException("Abort failed in unit of work.");
        
        abortServicesTransaction(exceptions);    
        
        abortWorkablesTransaction(exceptions);
        
        if (!exceptions.isEmpty()) {
            throw exceptions;
        }
    }
    
    /*
     * Abort the active transaction state of each service, collecting failures.
     */
    private void abortServicesTransaction(CompositeException exceptions) {
        // Now loop through each persistence service and abort their tranasction state
        Iterator serviceIterator = services.iterator();

        // A failure in one service does not stop the others from being aborted. Services without
        // an active transaction are skipped.
        while (serviceIterator.hasNext()) {
            try { 
                final WorkService service = (WorkService)serviceIterator.next();
                
                if (service.isTransactionActive()) {
                    service.abortTransactionState();
                }
            } catch (ApplicationException e) {
                exceptions.add(e);
            } 
        }
    } 

    /*
     * Abort the workables themselves - add to exception log if
     * any failures occur.
     */
    private void abortWorkablesTransaction(CompositeException exceptions) {
        // Now try to put all workables into thier post aborted state.
        try {
            // Each map is processed even if the previous one failed. Its failures are merged into
            // the caller's composite.
            enterPostAbortedState(creatables);
        } catch (CompositeException e) {
            exceptions.addAll(e);
        }

        try {
            enterPostAbortedState(deletables);
        } catch (CompositeException e) {
            exceptions.addAll(e);
        }
        
        try {
            enterPostAbortedState(changables);
        } catch (CompositeException e) {
            exceptions.addAll(e);
        }
    } 
    
    /*
     * Put all workables in some collection into the post-abort state.
     * Throw any exceptions gathered in trying at least once to execute the post-abort logic
     * as a composite exception.
     */
    private void enterPostAbortedState(Map workables) throws CompositeException {
        // Try each workable to see if any can succesfully enter the "post aborted" state.
        CompositeException exceptions = new CompositeException("Failed to invoke method on workable.");
        
        // Every workable gets one try. A failure is recorded and the loop continues.
        Iterator workableIterator = workables.values().iterator();

        while (workableIterator.hasNext()) {                
            try {
                ((Workable) workableIterator.next()).enterPostAbortedState();
            } catch (ApplicationException e) {
                exceptions.add(e);
            }
        }
        
        if (!exceptions.isEmpty()) {
            throw exceptions;
        }
    }  
    
    //================================
    // Cache queries
    //================================    
    /**
     * Number of cached modified Workable instances.
     */
    public int size()
    {
        // A key registered for deletion and then for change is counted in both maps, so this can
        // exceed the number of distinct keys.
        return creatables.size() + changables.size() + deletables.size();
    }
    
    /**
     * Whether the internal cache is empty.
     */
    public boolean isEmpty()
    {
        return creatables.isEmpty() && changables.isEmpty() && deletables.isEmpty();
    }  
    
    /**
     * A key counts as present if it is in any of the three maps.
     */
    public boolean containsKey(Identifier key)
    {
        return creatables.containsKey(key) || changables.containsKey(key) || deletables.containsKey(key);
    }
 
    public boolean contains(Workable workable)
    {
        Verify.argument(workable != null, "Workable must not be null");
        
        return containsKey(workable.getCacheId());
    }
    
    /**
     * Find a workable object in this Unit Of Work by its identifier.
     * This is useful for finding out if this unit of work has already been updated.
     * @param key The Identifier of the Workable we are looking for in this Unit Of Work
     * @return The Workable object we found or <code>NULL</code> if the 
     * <code>key</code> is not found.
     */  
    public Workable find(Identifier key) {
        // The search order is creatables, changables, deletables. A key in both changables and
        // deletables returns the changed value.
        Workable workable;
        
        workable = (Workable) creatables.get(key);
        
        if (workable == null) {
            workable = (Workable) changables.get(key);
            
            if (workable == null)
                workable = (Workable) deletables.get(key);
        }

        return workable;
    }

    /**
     * Rejects a workable already registered as created or changed.
     * @param workable the workable about to be registered
     * @throws ConcurrentWorkRegistrationException
     */
    private void avoidConcurrentWork(Workable workable)
        throws ConcurrentWorkRegistrationException
    {
        // A key already in creatables or changables is rejected. A key already in deletables may
        // be registered again.
        if (containsKey(workable.getCacheId())) {
            String msg = new StringBuffer().append("Redundant workable registration: ").append(workable.toDebugString()).append("; Original ").toString();
            Workable original;
            Identifier key = workable.getCacheId();

            if ((original = (Workable) creatables.get(key)) != null) {
                msg = new StringBuffer().append(msg).append("creatable: ").toString();
            } else if ((original = (Workable) changables.get(key)) != null) {
                msg = new StringBuffer().append(msg).append("changable: ").toString();
            } else if ((original = (Workable) deletables.get(key)) != null) {
            	// an object already registered for deletion may be registered again;
            	// the new registration replaces the original
            	return;
            }

            // original can still be null if a map holds the key with a null value.
            if (original != null) {
                msg = new StringBuffer().append(msg).append(original.toDebugString()).toString();
            }
            
            throw new ConcurrentWorkRegistrationException(msg);
        }
    }
    
    /**
     * Registers a persistent workable for deletion.
     * @param workable
     */
    public Workable registerDeleted(Workable workable)
    {
        Verify.argument(workable != null, "Workable must not be null");
        Verify.argument(workable.isPersistent(), "Workable must be persistent (created) prior to being deleted.");

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("registerDeleted ").append(workable).toString());
        }
        
        // The check runs before the service is added, so a rejected registration leaves services
        // unchanged.
        avoidConcurrentWork(workable);
        
        services.add(workable.getWorkService());     
        
        // The map stores getCacheValue, not the workable itself. The return value is the value
        // previously held for that key, or null.
        return (Workable) deletables.put(workable.getCacheId(), workable.getCacheValue());
    }
    
    /**
     * Registers a changed persistent workable for update.
     * @param workable
     */
    public Workable registerChanged(Workable workable)
    {
        Verify.argument(workable != null, "Workable must not be null.");
        Verify.argument(workable.isPersistent(),  "Workable must be persistent (created) prior to being changed.");
        // A workable with no pending changes is refused before any cache or service is touched.
        Verify.argument(workable.isChanged(), "Workable must be in a changed state prior to registering for change.");
        
        if (logger.isDebugEnabled()) {
           logger.debug(new StringBuffer().append("registerChanged ").append(workable).toString());
        }
        
        avoidConcurrentWork(workable);
        
        services.add(workable.getWorkService());
        
        return (Workable) changables.put(workable.getCacheId(), workable.getCacheValue());
    }
    
    /**
     * Registers a new workable for creation; dispatchable events skip the redundancy check.
     * @param workable
     */
    public Workable registerCreated(Workable workable)
    {
        Verify.argument(workable != null, "Workable must not be null.");
        Verify.argument(! workable.isPersistent(), "Workable must NOT already be persistent prior to registering for create.");
         
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("registerCreated ").append(workable).toString());
        }
        
        // Dispatchable events skip the redundancy check. A second event with the same cache id
        // replaces the first, so only the later one is processed.
        if (!DispatchableEvent.class.isAssignableFrom(workable.getClass())) {
            avoidConcurrentWork(workable);
        }
            
        services.add(workable.getWorkService());
        
        return (Workable) creatables.put(workable.getCacheId(), workable.getCacheValue());        
    }
    
    public int getDeletedCount() {
        Verify.state(deletables != null, "Deletables cannot be null.");
        
        return deletables.size();
    }
    
    public int getCreatedCount() {
        Verify.state(creatables != null, "Creatables cannot be null.");
        
        return creatables.size();
    }

    public int getChangedCount() {
        Verify.state(changables != null, "Changables cannot be null.");
        
        return changables.size();
    }

    /**
     * This is the number of deadlock retries in the last commit, not the number of attempts.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Unlike the constructor, there is no check. Zero or a negative value gives no sleep between
     * retries.
     */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }
    
    /**
     * Unlike the constructor, there is no check. The value is read by the retry loop of the next
     * commit.
     */
    public void setRetryMax(int retryMax) {
        this.retryMax = retryMax;
    }
    
    /*
     * Maximum number of attempts to commit a unit of work, if a deadlock occurs. 
     */
    private int retryMax;
    
    /*
     * An approximation of the opportunity for another worker to finish off with
     * their competing use of db resources, in milliseconds.  So be sure that
     * you set this larger than the average db processing time for every request type! 
     */
    private int retryInterval;

    /*
     * Used to keep track of how many retries have already been attempted for this
     * unit of work. 
     */
    private int retryCount = 0;
    
    // Keeps track of how long various interactive periods in db take (e.g. a commit).
    private static final TimeProfileLog timeProfileLogger =  TimeProfileLogFactory.getLog(UnitOfWork.class);
    
    // Retries are attempted after a short sleep, with the number of milliseconds for each
    // sleep being a random number between 0 and retryInterval (exclusive).
    private static final Random random = new Random();
    
    private static final Logger logger = Logger.getLogger(UnitOfWork.class);
   
    /*
     * A deterministic order is imposed on modified objects as they are inserted, updated 
     * or deleted from the data store.  These operations must occur in a specific order
     * in order to preserve referential integrity.
     */
    private final Map creatables  = new LinkedHashMap();
    private final Map changables  = new LinkedHashMap();
    private final Map deletables  = new LinkedHashMap();
    /**
     * A set, so a service shared by many workables begins, commits and aborts once. HashSet gives
     * no order among services.
     */
    private final Set services  = new HashSet();
    
    private final UnitOfWorkManager    manager;
    private final InfrastructureContext   context;
       
}
