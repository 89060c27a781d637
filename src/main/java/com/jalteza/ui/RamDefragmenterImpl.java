/*
 * Periodically empties the working set of the current process through Win32, mainly while the user
 * is idle. doStart stores the process handle and registers for events, so it must run before a
 * SystemStartedEvent arrives. That event reads the timing settings from preferences and schedules
 * two tasks on the global timer. One is a single forced trim after timerDelay. The other is a
 * repeating check every timerPeriod that trims only if the last trim is older than trimPeriod and
 * there has been no input for idleTime. Both tasks record the trim time in lastTrim through
 * synchronized accessors.
 */
package com.jalteza.ui;

import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.lifecycle.SystemStartedEvent;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.util.Verify;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.swt.internal.win32.OS;

public class RamDefragmenterImpl extends ManagedLifeCycleImpl implements EventConsumer, RamDefragmenter {
    private final static Logger logger = Logger.getLogger(RamDefragmenterImpl.class);
    /**
     * Defaults in milliseconds, used when the matching preference is absent.
     */
    private final static int TIMER_DELAY = 30 * 1000; // 30 sec.
    private final static int TIMER_PERIOD = 2 * 60 * 1000; // 2 min.
    private final static int TRIM_PERIOD = 15 * 60 * 1000; // 15 min.
    private final static int IDLE_TIME = 30 * 1000; // 30 sec.
    private Win32 win32;
    private TimerService timerService;
    private EventBus eventBus;
    private SystemPreferenceManager prefManager;
    /**
     * Handle from GetCurrentProcess in doStart; both tasks pass it to EmptyWorkingSet.
     */
    private int processHandle;
    /**
     * Starts at 0, so the first check treats the last trim as long past.
     */
    private long lastTrim;
    /**
     * These four stay 0 until readProperties runs on SystemStartedEvent.
     */
    private int timerDelay;
    private int timerPeriod;
    private int idleTime;
    private int trimPeriod;

    public RamDefragmenterImpl(Win32 win32, TimerService timerService, EventBus eventBus,
                               SystemPreferenceManager prefManager) {
        Verify.argument(win32 != null);
        Verify.argument(timerService != null);
        Verify.argument(eventBus != null);
        Verify.argument(prefManager != null);
        this.win32 = win32;
        this.timerService = timerService;
        this.eventBus = eventBus;
        this.prefManager = prefManager;
    }

    protected void doStart() {
        super.doStart();
        processHandle = win32.GetCurrentProcess();
        eventBus.register(this);
    }

    private void readProperties() {
        // Each key falls back to its constant; with no "ram.defragmenter.trim.period" set,
        // trimPeriod becomes 900000 ms.
        idleTime = prefManager.getInt("ram.defragmenter.idle.time", IDLE_TIME);
        timerDelay = prefManager.getInt("ram.defragmenter.timer.delay", TIMER_DELAY);
        timerPeriod = prefManager.getInt("ram.defragmenter.timer.period", TIMER_PERIOD);
        trimPeriod = prefManager.getInt("ram.defragmenter.trim.period", TRIM_PERIOD);
        logger.debug("idle time set to " + idleTime);
        logger.debug("timer delay set to " + timerDelay);
        logger.debug("timer period set to " + timerPeriod);
        logger.debug("trim period set to " + trimPeriod);
    }

    /**
     * Observer method for the broadcasted SystemStartedEvent notification.
     */
    public void handleSystemStartedEvent(SystemStartedEvent systemStartedEvent) {
        Verify.argument(systemStartedEvent != null);
        logger.debug("Got SystemStartedEvent");
        readProperties();

        // The forced task and the first repeating check share the same delay, so a trim happens
        // soon after startup even if the user is active.
        timerService.getGlobalTimer().schedule(
                new ForceTrimWorkingSetTask(), // trim once after startup regardless of idle state
                timerDelay);

        timerService.getGlobalTimer().schedule(
                new TrimWorkingSetTask(),
                timerDelay,
                timerPeriod);
    }

    /**
     * Accessed from the timer thread; synchronization keeps reads and writes of the 64-bit value
     * whole and visible across threads.
     */
    private synchronized long getLastTrimTime() {
        return lastTrim;
    }

    private synchronized void setLastTrimTime(long lastTrimTime) {
        this.lastTrim = lastTrimTime;
    }

    private class TrimWorkingSetTask extends TimerTask {
        public void run() {
            try {
                // The recent-trim check runs first, so the idle query is skipped while a trim is
                // still fresh.
                if (!hasWorkingSetBeenTrimmedRecently() && isIdle()) {

                    logger.debug("TrimWorkingSetTask: Empting working set.");
                    win32.EmptyWorkingSet(processHandle);
                    setLastTrimTime(System.currentTimeMillis());
                }
            }
            catch (Error e) { // the timer stops running if a task throws, so catch errors such as NoClassDefFoundError
                logger.error("", e);
            }

        }

        // Is working set trimmed recently
        private boolean hasWorkingSetBeenTrimmedRecently() {
            // Example: with a trim 10 minutes ago and the default period, 600000 < 900000, so it
            // counts as recent and no trim happens.
            return System.currentTimeMillis() - getLastTrimTime() < trimPeriod;
        }

        // Is the user idle at the moment?
        private boolean isIdle() {
            // GetTickCount and the last input time are 32-bit tick counts; widening them as
            // unsigned keeps values above 2^31 positive before subtracting.
            long currentTime = toUnsigned(OS.GetTickCount());
            long lastInputTime = toUnsigned(win32.getLastInputTime());
            long idleTimeMillis = currentTime - lastInputTime;
            // Example: last input 45000 ms ago against the default 30000 counts as idle.
            return (idleTimeMillis >= idleTime);
        }
    }

    private class ForceTrimWorkingSetTask extends TimerTask {
        public void run() {
            logger.debug("ForceTrimWorkingSetTask: Empting working set.");
            // Unlike the repeating task, this one trims without checking idle state or recent
            // trims.
            win32.EmptyWorkingSet(processHandle);
            setLastTrimTime(System.currentTimeMillis());
        }
    }

    public Class getRegistrationKey() {
        // The service registers under the implementation class, not the RamDefragmenter interface.
        return RamDefragmenterImpl.class;
    }

    private long toUnsigned(int num) {
        // Masks to the low 32 bits in a long; for example -2 becomes 4294967294.
        return num & 0xFFFFFFFFL; // convert to unsigned int
    }
}
