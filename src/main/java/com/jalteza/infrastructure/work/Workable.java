package com.jalteza.infrastructure.work;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.cache.Cachable;

/**
 * An object whose persistence lifecycle is driven by a UnitOfWork through state callbacks. The
 * pre, plain and post callbacks for create, change and delete each mark a phase of that work, and
 * enterPostAbortedState marks an aborted unit. As a Cachable, the object can be held by a cache,
 * which WorkableRepository extends. Callbacks may throw ApplicationException.
 */
public interface Workable extends Cachable {
    
    //~ Methods ........................................................................................................

    /** Called when the object is in 'changed' state. */
    public void enterChangedState() throws ApplicationException;

    /** Called when the object is in 'created' state. */
    public void enterCreatedState() throws ApplicationException;

    /** Called when the object is in 'deleted' state. */
    public void enterDeletedState() throws ApplicationException;

    /** Called when the Unit Of Work/transation has aborted. */
    public void enterPostAbortedState() throws ApplicationException;

    /** Called when the Unit Of Work/transaction, following the changes phase, has completed successfully. */
    public void enterPostChangedState() throws ApplicationException;

    /** Called when the Unit Of Work/transaction has completed successfully. */
    public void enterPostCreatedState() throws ApplicationException;

    /** Called when the Unit Of Work/transaction has completed successfully, following the delete phase. */
    public void enterPostDeletedState() throws ApplicationException;

    /** Called when the object is in 'preChanged' state. */
    public void enterPreChangedState() throws ApplicationException;

    /** Called when the object is in 'preCreated' state. */
    public void enterPreCreatedState() throws ApplicationException;

    /** Called when the object is in 'preDeleted' state. */
    public void enterPreDeletedState() throws ApplicationException;

    /** @return The <CODE>WorkService</CODE> for the <CODE>InfrastructureContext</CODE> this object is attached to. */
    public WorkService getWorkService();

    /** Change the association of this object to a Unit Of Work. The object will be bound to the <CODE>UnitOfWork</CODE>
     *  bound to the current <CODE>Thread</CODE>. */
    public void setActiveUnitOfWork();

    /** @return If the object is part of the current UnitOfWork. */
    public boolean isBoundToActiveUnitOfWork();

    /** Removes the active <CODE>UnitOfWork</CODE> binding from this object. */
    public void clearActiveUnitOfWork();

    /** @return if the object is currently persisted. */
    public boolean isPersistent();

    /** @return if the object is in a "changed" state.   */
    public boolean isChanged();

    /** @return A string to include relevant debugging information about <code>Workable</code>. This information
     *        could include things like state, a unique id, etc. */
    public String toDebugString();
}
