package com.jalteza.util;

import EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;

/**
 * A QueuedExecutor whose single worker thread is started as a daemon thread.
 */
public class DaemonQueuedExecutor extends QueuedExecutor {

  /**
   * Starts a new daemon worker thread if none is running and the
   * executor has not been shut down.
   */
  public synchronized void restart() {
      // At most one worker is started. As a daemon thread it does not keep the JVM running on
      // exit.
      if (thread_ == null && !shutdown_) {
          thread_ = threadFactory_.newThread(runLoop_);
          thread_.setDaemon(true);
          thread_.start();
      }
  }
}
