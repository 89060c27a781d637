package com.jalteza.infrastructure.work;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * A base Workable whose state callbacks only log at debug level. Subclasses override the phases
 * they need. The register methods reach the unit through the context's UnitOfWorkManager, so they
 * only work on a thread with a unit attached.
 */
public abstract class WorkableImpl implements Workable {
    
    //~ Static Variables ...............................................................................................

    private static final Logger logger = Logger.getLogger( WorkableImpl.class );

    //~ Instance Variables .............................................................................................

    private Context context;

    //~ Constructors ...................................................................................................

    protected WorkableImpl( Context context ) {
        // Every service lookup goes through this context, so it must be non-null.
        Verify.argument( context != null );

        this.context = context;
    }

    //~ Methods ........................................................................................................

    /** @see com.jalteza.infrastructure.work.Workable#toDebugString() */
    public String toDebugString() {
        // Calls Object's toString even when a subclass overrides toString, so a subclass toString
        // built on this method does not recurse.
        return super.toString() + " (ID: " + getId() + ")";
    }

    /** Notifies the current <CODE>UnitOfWork</CODE> of the fact that this object has been created.
     *  @throws NonOperationalStateException If the <CODE>InfrastructureContext</CODE> this object is attached to is not operational.
     *  @throws IllegalStateException If no <CODE>UnitOfWork</CODE> is attached to the current <CODE>Thread</CODE>.
     *  @throws IllegalStateException If the <CODE>UnitOfWork</CODE> currently bound to the <CODE>Thread</CODE> is <B>not</B> active.
     *  @throws IllegalStateException If this object is already <CODE>created</CODE>. */
    protected void registerCreated() {
        // The checks listed above are made by the manager and the UnitOfWork, not here.
        currentUnitOfWork().registerCreated( this );
    }

    /** Notifies the current <CODE>UnitOfWork</CODE> of the fact that this object has been modified.
     *  @throws NonOperationalStateException If the <CODE>InfrastructureContext</CODE> this object is attached to is not operational.
     *  @throws IllegalStateException If no <CODE>UnitOfWork</CODE> is attached to the current <CODE>Thread</CODE>.
     *  @throws IllegalStateException If this object is not persistent. */
    protected void registerChanged() {
        currentUnitOfWork().registerChanged( this );
    }

    /** Notifies the current <CODE>UnitOfWork</CODE> of the fact that this object has been deleted.
     *  @throws NonOperationalStateException If the <CODE>InfrastructureContext</CODE> this object is attached to is not operational.
     *  @throws IllegalStateException If no <CODE>UnitOfWork</CODE> is attached to the current <CODE>Thread</CODE>.
     *  @throws IllegalStateException If this object is not persistent. */
    protected void registerForDelete() {
        currentUnitOfWork().registerDeleted( this );
    }

    /** @return The current <CODE>UnitOfWork</CODE> bound to the current <CODE>Thread</CODE>.
     *  @throws NonOperationalStateException If the <CODE>InfrastructureContext</CODE> this object is attached to is not operational.
     *  @throws IllegalStateException If no <CODE>UnitOfWork</CODE> is attached to the current <CODE>Thread</CODE>. */
    protected UnitOfWork currentUnitOfWork() {
        return getUnitOfWorkManager().currentUnitOfWork();
    }

    /** @return The <CODE>UnitOfWorkManager</CODE> for the current <CODE>InfrastructureContext</CODE>.
     *  @throws NonOperationalStateException If the <CODE>InfrastructureContext</CODE> service providing the 
     *                                      <CODE>UnitOfWorkManager</CODE> is not operational. */
    protected UnitOfWorkManager getUnitOfWorkManager() {
        UnitOfWorkManager unitOfWorkManager;

        unitOfWorkManager =
            (UnitOfWorkManager) this
                .getContext()
                .getService( UnitOfWorkManager.class );

        // The assert runs only with assertions enabled. Otherwise a missing service returns null,
        // and callers fail with NullPointerException.
        assert unitOfWorkManager != null;

        return unitOfWorkManager;
    }

    /** @return The attached <CODE>Context</CODE> instance. */
    protected Context getContext() {
        return context;
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterChangedState() */
    public void enterChangedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterChangedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterCreatedState() */
    public void enterCreatedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterCreatedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterDeletedState() */
    public void enterDeletedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterDeletedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPostAbortedState() */
    public void enterPostAbortedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPostAbortedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPostChangedState() */
    public void enterPostChangedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPostChangedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPostCreatedState() */
    public void enterPostCreatedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPostCreatedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPostDeletedState() */
    public void enterPostDeletedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPostDeletedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPreChangedState() */
    public void enterPreChangedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPreChangedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPreCreatedState() */
    public void enterPreCreatedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPreCreatedState" );
        }
    }

    /** @see com.jalteza.infrastructure.work.Workable#enterPreDeletedState() */
    public void enterPreDeletedState() throws ApplicationException {
        if( logger.isDebugEnabled() ) {
            logger.debug( "enterPreDeletedState" );
        }
    }

    /**
     * Returns null unless a subclass overrides it. getCacheId then is null as well.
     */
    public Identifier getId() {
        return null;
    }

    /**
     * The cache key is the object's identifier.
     */
    public Identifier getCacheId() {
        return getId();
    }

    /**
     * The cache stores the object itself.
     */
    public Object getCacheValue() {
        return this;
    }

    /** @see com.jalteza.infrastructure.work.Workable#getWorkService() */
    public WorkService getWorkService() {
        // The cast passes a null service through. A service of another type under this key throws
        // ClassCastException.
        return (WorkService) this.getContext().getService( WorkService.class );
    }

    /**
     * Not declared by Workable. It throws IllegalStateException rather than returning false when
     * the manager is not operational.
     */
    public boolean isCurrentUnitOfWorkActive() {
        return getUnitOfWorkManager().isCurrentUnitOfWorkActive();
    }

    /** @see com.jalteza.infrastructure.work.Workable#setActiveUnitOfWork() */
    public synchronized void setActiveUnitOfWork() {
        if( logger.isDebugEnabled() ) {
            logger.debug( "setActiveUnitOfWork" );
        }

        //TODO - Implement
    }

    /** @see com.jalteza.infrastructure.work.Workable#isBoundToActiveUnitOfWork() */
    public boolean isBoundToActiveUnitOfWork() {
        if( logger.isDebugEnabled() ) {
            logger.debug( "isBoundToActiveUnitOfWork" );
        }

        //TODO - Implement

        return false;
    }

    /** @see com.jalteza.infrastructure.work.Workable#clearActiveUnitOfWork() */
    public void clearActiveUnitOfWork() {
        if( logger.isDebugEnabled() ) {
            logger.debug( "clearActiveUnitOfWork" );
        }

        //TODO - Implement
    }
}
