package com.jalteza.infrastructure.lifecycle;

/**
 * Callers drive each object through a fixed order: initialize, preStart, start, preStop, stop,
 * dispose. Each isX method should be true in exactly one state. Each hasBeenX method should stay
 * true from that state onward, so a disposed object still reports hasBeenStopped(). The
 * registration key and the stack name are how an owner identifies the object. getStackName() stays
 * null until initialize has run.
 */
public interface ManagedLifeCycle {

	/**
	 * @return class to be used as a key for this object
	 */
	public Class getRegistrationKey();

	/**
	 * Initialize is the first state method that should be called on any implementer of this interface.
	 * It is called with the stack name that this object should report.
	 */
	public void initialize(String stackName);

	/**
	 * PreStart is the second state method that should be called on any implementer of this interface.
	 */
	public void preStart();

	/**
	 * Start is the third state method that should be called on any implementer of this interface.
	 */
	public void start();

	/**
	 * PreStop is the fourth state method that should be called on any implementer of this interface.
	 */
	public void preStop();

	/**
	 * Stops this object.
	 */
	public void stop();

	/**
	 * Disposes this object and its resources.
	 */
	public void dispose();

	/**
	 * Returns true if this object is uninitialized.
	 */
	public boolean isUninitialized();

	/**
	 * Returns true if this object has had {@link #initialize(String)} called but has not had
	 * {@link #preStart()} called.
	 */
	public boolean isInitialized();

	/**
	 * Returns true if this object has had {@link #preStart()} called but has not had
	 * {@link #start()} called.
	 */
	public boolean isPreStarted();

	/**
	 * Returns true if this object has had {@link #start()} called but has not had
	 * {@link #preStop()} called.
	 */
	public boolean isStarted();

	/**
	 * Returns true if this object has had {@link #preStop()} called but has not had
	 * {@link #stop()} called.
	 */
	public boolean isPreStopped();

	/**
	 * Returns true if this object has had {@link #stop()} called but has not had
	 * {@link #dispose()} called.
	 */
	public boolean isStopped();

	/**
	 * Returns true if this object has had {@link #dispose()} called.
	 */
	public boolean isDisposed();

	/**
	 * Returns true if this object is ready to accept work.
	 */
	public boolean isOperational();

	/**
	 * Returns the name supplied to this object by {@link #initialize(String)}.
	 *
	 * @return null if this object has not yet initialized
	 */
	public String getStackName();

	/**
	 * Returns true if this object has been initialized.
	 */
	public boolean hasBeenInitialized();

	/**
	 * Returns true if this object has been prestarted.
	 */
	public boolean hasBeenPreStarted();

	/**
	 * Returns true if this object has been started.
	 */
	public boolean hasBeenStarted();

	/**
	 * Returns true if this object has been prestopped.
	 */
	public boolean hasBeenPreStopped();

	/**
	 * Returns true if this object has been stopped.
	 */
	public boolean hasBeenStopped();
}
