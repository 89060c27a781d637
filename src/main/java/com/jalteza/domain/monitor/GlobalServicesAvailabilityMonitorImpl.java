package com.jalteza.domain.monitor;

import com.jalteza.domain.DomainContext;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.lifecycle.SystemStartedEvent;
import com.jalteza.infrastructure.network.NetworkAddressChangedEvent;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceCommunicationsErrorEvent;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceCommunicationsEvent;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.util.GlobalThreadPool;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.infrastructure.util.TimerService;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The GlobalServicesAvailabilityMonitorImpl is a concrete implementation of the GlobalServicesAvailabilityMonitor.
 * 
 * 
 */
public class GlobalServicesAvailabilityMonitorImpl extends ManagedLifeCycleImpl implements GlobalServicesAvailabilityMonitor, EventConsumer {

	/** Marker value for global services that have not been contacted yet */
	public static final long NOT_YET_CONTACTED = -1;
	
	/**  Log4j instance for this class */
    private static Logger logger = Logger.getLogger(GlobalServicesAvailabilityMonitorImpl.class);

    /** Reference to the domain context containing services relevant to the monitor. */
    DomainContext context;
    
    /** The timer service. */
    private final TimerService timerService;
    
    /** The EventBus instance **/
    EventBus eventBus;
    
    /** the most recent availability state of the global services */
    GlobalServicesAvailabilityState state;
    
    /** The frequency with which polls will be sent. In milliseconds. */
    long interval;

    /** The max amount of time beyond which it is assumed a monitor has failed. In milliseconds */
    long monitorTimeout;

    /** Inlined instance of the Identity Server Availability Monitor */ 
    IdentityServiceAvailabilityMonitor identityServiceMonitor;
    
    /** Inlined instance of the Ratification Server Availability Monitor **/
    RatificationServiceAvailabilityMonitor ratificationServiceMonitor;
    
    /** Reference to the GlobalThreadPool */
    GlobalThreadPool threadPool;
    
    /** Locks the availability monitors so only one is running at a time */
    private MonitorLock monitorLock;
    
    /**
     * Instantiates a new GlobalServicesAvailabilityMonitorImpl.  
     * During construction, the interal state is set to a not available representation.
     * 
     * @param context - DomainContext
     */
    public GlobalServicesAvailabilityMonitorImpl(DomainContext context, TimerService timerService) {
        this.context = context;
        this.timerService = timerService;
        // Both servers start unavailable, so the first run that reaches either one dispatches a
        // changed event.
        this.state = new GlobalServicesAvailabilityState(false, false);
        this.monitorLock = new MonitorLock();
    }
    
    public void doStart() {
        super.doStart();
        identityServiceMonitor = (IdentityServiceAvailabilityMonitor)
                                    context.getService(IdentityServiceAvailabilityMonitor.class);
        ratificationServiceMonitor = (RatificationServiceAvailabilityMonitor)
                                        context.getService(RatificationServiceAvailabilityMonitor.class);
        this.threadPool = (GlobalThreadPool) context.getService(GlobalThreadPool.class);
        eventBus = context.getEventBus();
        // Registration comes last, after the monitors, pool and bus are looked up, so no event is
        // handled before they are set.
        eventBus.register(this);
    }

    protected void startPolling() {      
        PreferenceManager pManager = (PreferenceManager)context.getService(SystemPreferenceManager.class);
        // The preference is in seconds. The default 120 gives 120 * 1000L = 120000 ms, and the
        // long literal keeps the product from overflowing int.
        this.interval = pManager.getInt("network.polling.interval", 120) * 1000L;
        // Same units. A lock held longer than this is treated as stuck by monitorGlobalServices.
        this.monitorTimeout = pManager.getInt("network.polling.monitorTimeout", 120) * 1000L;  //2 minutes as of now
        logger.info("Starting global services connectivity monitor with interval [" + interval + "]");
        NamedTimer timer = timerService.getGlobalTimer();
        // A delay of 0 runs the first check immediately, then one every interval ms on the shared
        // global timer.
        timer.schedule(new MonitorTask(), 0, interval);
    }
    
    public void handleSystemStartedEvent(SystemStartedEvent event) {
        // Polling starts only on the system-started event, not in doStart.
        startPolling();
    }
    
    public void handleNetworkAddressChangedEvent(NetworkAddressChangedEvent event)
        throws ApplicationException {
        logger.info("Received network address changed event, " +
                    "running global services availablility monitor");
        // Checks at once instead of waiting for the next timer tick.
        monitorGlobalServices();
    }
    
    public void handleHttpGlobalServiceCommunicationsErrorEvent(HttpGlobalServiceCommunicationsErrorEvent event) {
        logger.debug("Received Global Service Communications Error Event");
        Exception e = event.getCommunicationsException();
        // Only IO failures are taken as a sign of lost connectivity. Other errors are ignored.
        if (e != null && e instanceof IOException) {
            //if we were connected, then try to reconnect.
            if (state != null && state.isConnected()) {
                // Only when currently connected. Clearing the skip counters makes both
                // sub-monitors contact their servers on this run instead of skipping.
                identityServiceMonitor.forceNextMonitor();
                ratificationServiceMonitor.forceNextMonitor();
                monitorGlobalServices();
            }
        }
    }
    
    public void handleHttpGlobalServiceCommunicationsEvent(HttpGlobalServiceCommunicationsEvent event) {
        logger.debug("Received Global Service Communications Event");
        //if we were not connected to the network, then attempt to reconnect now.
        if (!state.isConnected()) {
            // A successful call while marked disconnected prompts an immediate full recheck.
            identityServiceMonitor.forceNextMonitor();
            ratificationServiceMonitor.forceNextMonitor();
            monitorGlobalServices();
        }
    }

    
    /**
     *  Runs a new set of monitoring loops against both the IdentityServer and RatificationServer.
     *  
     *  In the event that we are already monitoring, this monitor attempt will be ignored, unless
     *  the monitor has been OutstandingMonitor Thread has been blocking for a long period of time.
     *  If this occurs, then the lock is replaced so that the next attempt can recontact the servers.
     */
    public synchronized void monitorGlobalServices() {

        /* Only one monitor at a time is allowed. We synchronize this whole monitor
         * since there may be a concurrency issue with checking, and setting the lock.
         */ 
        if(!monitorLock.lock()) {
            //okay something already has the lock, let us see how long it has had it.
            if (monitorLock.getTimeLocked() > monitorTimeout) {
                // Replacing a stuck lock does not start a run; the next call can take the new
                // lock. Example: with monitorTimeout 120000, a lock held 130000 ms is replaced.
                monitorLock = new MonitorLock();
            } else { //we're done here.
                return;
            }
        } else {
            logger.debug("Running monitor global service availablity\n" + 
                    "  current state: " + state);
            
            // The lock is taken here but released by MonitorRunnable on a pool thread, so this
            // path must not unlock it.
            MonitorRunnable runner = new MonitorRunnable();
            threadPool.executeAsynchronously(runner);
        }
            
    }

    
    /**
     * Get the internal state of the global services monitor.
     * 
     */
    public GlobalServicesAvailabilityState getAvailabilityState() {
        // Returns the live instance that the monitor thread mutates, not a copy.
        return state;
    }
    
    public Class getRegistrationKey() {
        return GlobalServicesAvailabilityMonitor.class;
    }
    
    /**
     * Timer task scheduled by the GlobalServicesAvailabilityMonitorImpl.
     * <br><br>
     * The task periodically checks if the global services are available and generate an
     * event if ever there is a state change.
     */
    class MonitorTask extends TimerTask {
        public void run() {
            // Each tick goes through the same lock, so a tick that arrives while a check is
            // running is dropped.
            monitorGlobalServices();
        }
    }
    
    class MonitorRunnable implements Runnable {
        private final MonitorLock heldLock = monitorLock;

        public void run() {
            try {
                // A sub-monitor counts as available only if its monitor() returns without
                // throwing.
                boolean idsc = false;
                boolean rssc = false;
                
                try {                    
                    identityServiceMonitor.monitor();
                    idsc = true;
                } catch (ApplicationException e){}

                try {                  
                    ratificationServiceMonitor.monitor();
                    rssc = true;
                } catch (ApplicationException e){}

                //always check the full state
                boolean generateEvent = false;
                // Compared before the flags are overwritten below. The event fires only when
                // either flag changes.
                if (state.isIdentityServerAvailable() != idsc || state.isRatificationServerAvailable() != rssc) {
                    generateEvent = true;
                }
                
                //record the state of the servers.
                state.setIdentityServerAvailable(idsc);
                state.setRatificationServerAvailable(rssc);
                
                // Contact times change only on success, so after a failure they keep the last
                // successful time.
                if (idsc) {
                    state.setLastIdentityServerContactTime(identityServiceMonitor.getLastSuccessfullMonitor());
                }
                 
                if (rssc) {
                    state.setLastRatificationServerContactTime(ratificationServiceMonitor.getLastSuccessfullMonitor());
                }
                
                if (generateEvent) {
                    logger.info("dispatching GlobalServicesAvailabilityChanged event: "+ state);
                    eventBus.dispatchOnNewThread(new GlobalServicesAvailabilityChangedEvent(context, state));
                }
            } catch (Throwable t) {
                // Errors are logged rather than propagated to the pool. The finally releases the
                // lock on every path; otherwise no further check could start until the timeout
                // elapsed.
                logger.error("Caught exception in monitor thread: ", t);
            } finally {
               heldLock.unlock();
            }
        }
    }
    
    class MonitorLock {
        
        private boolean isLocked;
        private long lockTime;
        
        public MonitorLock() {
            isLocked = false;
            lockTime = 0;
        }

        public boolean isLocked() {
            return this.isLocked;
        }

        public synchronized boolean lock() {
            // Not reentrant: a second lock() returns false even from the same thread.
            if (isLocked) return false;
            lockTime = System.currentTimeMillis();
            isLocked = true;
            return true;
        }
        
        public synchronized void unlock() {
            isLocked = false;
        }
        
        public long getTimeLocked() {
            if (isLocked) {
                // Elapsed ms since lock(). Returns 0 when unlocked, so the timeout test in
                // monitorGlobalServices never fires for a free lock.
                return (System.currentTimeMillis() - lockTime);
            }
            return 0L;
        }
    }
}
