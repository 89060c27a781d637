package com.jalteza.infrastructure.work;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Manages one UnitOfWork per thread. The slot is a static ThreadLocal, so it is shared by every
 * manager instance in the JVM, not kept per context. A thread holding a unit from one manager
 * counts as active for all of them.
 */
public class UnitOfWorkManager extends ManagedLifeCycleImpl {
    
    //~ Static Variables ...............................................................................................

    private static final Logger logger = Logger.getLogger( UnitOfWorkManager.class );
    /**
     * The null initial value makes "no unit attached" read as null. currentUnitOfWork and
     * isCurrentUnitOfWorkActive test for exactly that.
     */
    private static ThreadLocal theadLocalUnitOfWork =
        new ThreadLocal() {
            protected Object initialValue() {
                return null;
            }
        };

    //~ Instance Variables .............................................................................................

    private InfrastructureContext context;
    /**
     * These defaults apply until doInitialize reads system preferences. Keep them equal to the
     * fallbacks passed to getInt there.
     */
    private int retryInterval = 200;
    private int retryMax = 50;

    //~ Constructors ...................................................................................................

    private UnitOfWorkManager() {
    }

    ;

    public UnitOfWorkManager( InfrastructureContext context ) {
        this.context = context;
    }

    //~ Methods ........................................................................................................

    public Class getRegistrationKey() {
        return UnitOfWorkManager.class;
    }

    /** @see ManagedLifeCycle#isOperational() */
    public boolean isOperational() {
        // The manager is usable only while both its own lifecycle and the attached context are
        // operational.
        return context.isOperational() && super.isOperational();
    }

    /** @return Current Unit of Work
     *  @throws IllegalStateException If the manager is not operational. */
    public UnitOfWork currentUnitOfWork() {
        Verify.state( isOperational(), "context is not operational" );

        UnitOfWork uow = (UnitOfWork) theadLocalUnitOfWork.get();
        Verify.state( uow != null, "There is no current unit of work" );

        return uow;
    }

    /** @return If the current Thread has a <CODE>UnitOfWork</CODE> attached. */
    public boolean isCurrentUnitOfWorkActive() {
        Verify.state( isOperational(), "context is not operational" );

        return theadLocalUnitOfWork.get() != null;
    }

    /** @return An new <CODE>UnitOfWork</CODE> bound to the caller's Thread.
     *  @throws IllegalStateException If the current Thread already has a 
     *                              <CODE>UnitOfWork</CODE> attached to it. */
    public UnitOfWork create() {
        Verify.state( isOperational(), "context is not operational" );
        // A thread holds at most one unit. The previous one must be detached before another can be
        // created.
        Verify.state(
            !isCurrentUnitOfWorkActive(),
            "Current thread already has a unit of work attached" );

        // The retry settings are copied into the unit here. Preference values read later do not
        // reach units that already exist.
        UnitOfWork uow = new UnitOfWork( this, retryMax, retryInterval );
        theadLocalUnitOfWork.set( uow );

        return uow;
    }

    /** Detaches the <CODE>UnitOfWork</CODE> from the current Thread. */
    protected void disposeCurrentUnitOfWork() {
        if( logger.isDebugEnabled() ) {
            logger.debug( "disposeCurrentUnitOfWork" );
        }

        // Clears only the calling thread's slot. Units attached to other threads stay attached.
        theadLocalUnitOfWork.set( null );
    }

    /** @see ManagedLifeCycleImpl#doInitialize(java.lang.String) */
    protected void doInitialize( String stackName ) {
        super.doInitialize( stackName );

        // Without a SystemPreferenceManager service, the field defaults of 200 and 50 stay in
        // force.
        if( context.containsService( SystemPreferenceManager.class ) ) {
            PreferenceManager systemPreferenceManager =
                (PreferenceManager) context.getService(
                    SystemPreferenceManager.class );
            retryInterval =
                systemPreferenceManager.getInt( "uow.retry.interval", 200 );
            retryMax = systemPreferenceManager.getInt( "uow.retry.max", 50 );
        }
    }

    /** @see ManagedLifeCycleImpl#doPreStart() */
    protected void doPreStart() {
        super.doPreStart();

        // Detaches any unit left on the thread that starts the manager. Other threads are not
        // touched.
        disposeCurrentUnitOfWork();
    }

    /** @see ManagedLifeCycleImpl#doPreStop() */
    protected void doPreStop() {
        // Detaching happens before the superclass stop hook. Only the stopping thread's unit is
        // affected.
        disposeCurrentUnitOfWork();

        super.doPreStop();
    }

    /** @return The attached <CODE>InfrastructureContext</CODE>. */
    InfrastructureContext getContext() {
        return context;
    }

    /** @throws UnitOfWorkException
     *  @throws IllegalStateException If the manager is not operational. 
     *  @throws IllegalStateException If the current Thread already has a 
     *                              <CODE>UnitOfWork</CODE> attached to it. */
    public void beginUnitOfWork() throws UnitOfWorkException {
        // Nothing here detaches the unit if begin throws. Until it is disposed, a later
        // beginUnitOfWork on this thread fails with IllegalStateException.
        UnitOfWork uow = this.create();
        uow.begin();
    }

    /** @throws UnitOfWorkException
     *  @throws IllegalStateException If the manager is not operational. 
     *  @throws IllegalStateException If the current Thread has no 
     *                              <CODE>UnitOfWork</CODE> attached to it. */
    public void commitUnitOfWork() throws UnitOfWorkException {
        // If no unit is attached, this throws IllegalStateException before commit is reached.
        currentUnitOfWork().commit();
    }

    /** @throws IllegalStateException If the manager is not operational. 
     *  @throws IllegalStateException If the current Thread has no 
     *                              <CODE>UnitOfWork</CODE> attached to it. */
    public void abortUnitOfWork() throws UnitOfWorkException {
        currentUnitOfWork().abort();
    }
}
