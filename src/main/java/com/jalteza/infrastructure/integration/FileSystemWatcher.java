package com.jalteza.infrastructure.integration;

/**
 * Classes that implement this interface provide a native file system watcher that raises
 * FileEvents.
 *
 * A watchers are responsible for reporting events for the object they watch. Watchers can
 * only watch one object at a time.
 */
public interface FileSystemWatcher {
	/**
	 * Returns true if the implementation is confident that its platform specific API will work
	 * without error. A simple case entails whether or not the platform the code is running on
	 * is supported. Care should be taken to ensure that implementations will not raise erroneous
	 * events if this method indicates it will not operate properly (graceful acceptance).
	 *
	 * @return true if the native API will work without error; otherwise false
	 */
	public boolean isSafeToWatch();

	/**
	 * Starts watching.
	 */
	public void start();

	/**
	 * Stops watching.
	 */
	public void stop();
}
