package com.jalteza.util;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Create a timer that can be restarted.  You can start the timer sleeping, restart the
 * thread to start a timer or stop the timer at any point.  Registered listeners
 * are notified when the timer completes.
 */
public class RestartableTimer extends Thread
{
  private static final Logger logger = Logger.getLogger(RestartableTimer.class);

  private static final String TIMER_NAME = "RESTARTABLE_TIMER";
  private static final int DELAY = 10;
  private int timeout;
  private boolean stop;
  private boolean doSleep = true;
  private int resetTime = -1;
  /**
   * Field initializers run before the constructor body, so getName still returns the default
   * thread name here.
   */
  private final String name = TIMER_NAME + this.getName();
  private ListenerList listeners;

  /**
   * Create a <code>Thread</code>.  Receives the timerCompleted event messages.
   */
  public RestartableTimer()
  {
    setName(name);
    // Daemon, so a waiting timer does not keep the JVM alive.
    setDaemon(true);
    listeners = new ListenerList(RestartableTimerListener.class);
    // Starting in the constructor is safe for run because doSleep is already true, so the thread
    // waits until startTimer.
    start();
  }

  /**
   * Cancel the timer and clean up.
   */
  public void cancel()
  {
    // Ends run through the loop test, the check after doWait, or sleep throwing
    // InterruptedException, which breaks out.
    interrupt();
    listeners.clear();
  }

  /**
   * @param listener what is interested in the notification of the timer detonation
   */
  public void addListener(RestartableTimerListener listener)
  {
    listeners.add(listener);
  }

  /**
   * @param listener remove from the list of those interested in timer completion
   */
  public void removeListener(RestartableTimerListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Tell the caller if the timer was stopped.
   * @return whether the count down was stopped
   */
  private synchronized boolean isStop()
  {
    return stop;
  }

  /**
   * @param stop whether the count down should stop or not.
   */
  private synchronized void setStop(boolean stop)
  {
    this.stop = stop;
  }

  /**
   * Stops the count down timer.
   */
  public synchronized void stopTimer()
  {
    logger.debug(name + ": Stopping timer.");
    doSleep = true;
    setStop(true);
  }

  /**
   * Starts the count down timer.
   *
   * @param timeout amount of time to wait before timer detonates
   */
  public synchronized void startTimer(int timeout)
  {
    logger.debug(name + ": Starting timer.");
    doSleep = false;
    this.timeout = timeout;
    notifyAll();
  }

  /**
   * @return the time out value.
   */
  public synchronized int getTimeout()
  {
    return timeout;
  }

  /**
   * Makes the thread wait until a signal comes in to run the timer.
   */
  private synchronized void doWait()
  {
    try
    {
      // An if rather than a loop: any wakeup proceeds. Each startTimer runs one count down, so
      // the next pass waits unless startTimer is called again meanwhile.
      if (doSleep)
      {
        logger.debug(name + ": Timer is sleeping.");
        wait();
      }
      // Let it run
      stop = false;
      doSleep = true;
    }
    catch (InterruptedException e)
    {
      logger.debug("", e);
      // keep the interrupt so that run() can exit after a cancel
      interrupt();
    }
  }

  /**
   * Set the time in milliseconds to stop the timer during counting down.
   *
   * @param newTimeout a timer has to be running while this method is being run.
   */
  public synchronized void setResetTime(int newTimeout)
  {
    logger.debug(name + ": Reseting timeout.");
    resetTime = newTimeout;
  }

  /**
   * @return the timer reset setting or -1 if not set.
   */
  private synchronized int getResetTime()
  {
    return resetTime;
  }

  /**
   * Count down time to fire the timer event to the listeners.
   */
  public void run()
  {
    while (!isInterrupted())
    {
      try
      {
        logger.debug("Timer is ready.");
        // Wait until the timer is started
        doWait();
        if (isInterrupted())
        {
          break;
        }
        // Set stop time before we start to count down
        long startTime = System.currentTimeMillis();
        long stopTime = startTime + getTimeout();
        if (logger.isDebugEnabled())
        {
          logger.debug("Timer running counting down from " + getTimeout());
          logger.debug("Timer started at " + System.currentTimeMillis());
          logger.debug("Timer started at " + new Date(startTime).toString());
          logger.debug("Timer ends at " + new Date(stopTime).toString());
        }
        // Polled every DELAY (10 ms), so stop, reset and expiry are noticed up to about 10 ms
        // late.
        while (!isStop() && System.currentTimeMillis() < stopTime)
        {
          sleep(DELAY);
          // Reset the stopTime to a new value
          // Here we set the minimum to the new one.
          long localResetTime = getResetTime();
          // A reset is relative to startTime and can only shorten the count. For example, start
          // 1000 with timeout 5000 stops at 6000, and setResetTime(2000) moves the stop to 3000. A
          // reset beyond the timeout has no effect, and it is cleared after one use.
          if (localResetTime >= 0L)
          {
            // This is a relative value to startTime
            long newStopTime = startTime + localResetTime;
            stopTime = Math.min(stopTime, newStopTime);
            logger.debug(name + ": Timeout reset to " + stopTime);
            // Do just once and then forget about it...so use again if necessary.
            setResetTime(-1);
          }
        }
        if (logger.isDebugEnabled())
        {
          logger.debug("Timer stopped count down at " + System.currentTimeMillis());
          logger.debug("Timer stopped count down at " + new Date(System.currentTimeMillis()).toString());
          logger.debug("isStop = " + isStop());
        }
        // Clearing stop at the start of each pass means only a stopTimer during this count
        // suppresses notification.
        if (!isStop())
        {
          // If not stopped by the user notify listeners that we timed out
          notifyListeners();
        }
      }
      catch (InterruptedException ie)
      {
        break;// must be there make sure we exit after this!!!!
      }
      catch (Exception e)
      {
        logger.error("", e);
      }
    }
  }

   private void notifyListeners()
   {
	   // Listeners run on the timer thread. An exception from one skips the rest and is logged by
	   // the catch in run, and the loop continues.
	   Iterator iterator = listeners.iterator();
	   while(iterator.hasNext()){
		   RestartableTimerListener listener = (RestartableTimerListener)iterator.next();
		   listener.timerCompleted();
	   }
   }

}
