package com.jalteza.util;

/**
 * Interface that sends a message about something happening in the RestartableTimer class.
 *
 */
public interface RestartableTimerListener
{
  /**
   * Callback method for message triggered by the RestartableTimer on what has
   * happened.
   */
  public void timerCompleted();
}
