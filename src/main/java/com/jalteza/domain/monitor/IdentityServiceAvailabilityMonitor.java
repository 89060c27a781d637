/*
 * Polls the identity server, but while connected it sends a real poll only on every
 * iterationsToSkip-th call to monitor. A poll needs a local identity with an unexpired license; it
 * sends the stored identities up to retries times, records the success time and connected flag,
 * and dispatches an update-required event when the reply asks for one. doStart must run before
 * monitor because it loads the preferences, repository, event bus and work strategy.
 */
package com.jalteza.domain.monitor;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.command.IsIdentityServerUpdateRequiredCommand;
import com.jalteza.domain.identity.event.IdentityServerUpdateRequiredEvent;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredResult;
import com.jalteza.domain.persistence.work.command.RepeatableWorkStrategyImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.infrastructure.work.command.CommandExecutorImpl;

import java.util.List;

import org.apache.log4j.Logger;

public class IdentityServiceAvailabilityMonitor extends AvailabilityMonitor {
	
	private static Logger logger = Logger.getLogger(IdentityServiceAvailabilityMonitor.class);
	private int iterationsRemaining;
	private int iterationsToSkip;
	private int retries;
	private IdentityManager identityManager;
	private IdentityEntityRepository identityRepository;
	private EventBus eventBus;
    private RepeatableWorkStrategyImpl repeatableWorkStrategy;
	
	public IdentityServiceAvailabilityMonitor(DomainContext context) {
		super(context);
	}
	
	 public void doStart() {
	     PreferenceManager pManager = (PreferenceManager)context.getService(SystemPreferenceManager.class);
	     this.retries = pManager.getInt("network.polling.retries", 3) ;
	     this.iterationsToSkip = pManager.getInt("network.polling.identityServerIters", 10);
	     identityRepository = (IdentityEntityRepository) context.getService(IdentityEntityRepository.class);
	     eventBus =(EventBus)context.getService(EventBus.class);
	     UnitOfWorkManager uowManager = (UnitOfWorkManager)
	                                    context.getService(UnitOfWorkManager.class);
	     repeatableWorkStrategy = new RepeatableWorkStrategyImpl(uowManager);
	     // Starting at 1 makes the first monitor call decrement to 0 and poll at once.
	     iterationsRemaining = 1;
	 }

	/**
	 * Looked up on first use rather than in doStart.
	 */
	private IdentityManager getIdentityManager() {
		if (this.identityManager == null) {
			this.identityManager = (IdentityManager)context.getService(IdentityManager.class);
		}
		return this.identityManager;
	}

	public Class getRegistrationKey() {
		return IdentityServiceAvailabilityMonitor.class;
	}
	
	/**
	 * Zero makes the next monitor call decrement to -1, which is not above 0, so it polls even
	 * while connected.
	 */
	public void forceNextMonitor() {
	    this.iterationsRemaining = 0;
	}
	
	public void monitor() 
	   throws ApplicationException  {

	    // Example with iterationsToSkip 10 while connected: after a poll the counter is 10, the
	    // next nine calls decrement it to 9 through 1 and return, and the tenth reaches 0 and
	    // polls. When not connected, every call polls.
	    iterationsRemaining--;
	    if (this.isConnected() && iterationsRemaining > 0) {
	        logger.debug("Skipping monitor, iterations remaining: " + iterationsRemaining);
	        return;
	    }
	    //restore the iterations remaining, and run the monitor.
	    logger.debug("Running identity service monitor");
	    iterationsRemaining = iterationsToSkip;
		IdentityEntity localIdentity = getIdentityManager().getLocalIdentity();
		if ( localIdentity == null ) {
			logger.debug("Poll not sent because local identity has not been created yet");
		} else if ( localIdentity.getLicense().isExpired() ) {
			logger.debug("Poll not sent because license has expired");
		} else {
			
			IsIdentityServerUpdateRequiredResult reply = null;			
			
			// A failure while the connected flag is still true is retried up to retries times;
			// when the flag is already false, one failed try ends the loop.
			for ( int x = 0; x < retries && reply == null ; x++) {
				try {
					List identities = identityRepository.find();
		            CommandExecutor executor = new CommandExecutorImpl(
		            		new IsIdentityServerUpdateRequiredCommand(context, identities), repeatableWorkStrategy);
					reply = (IsIdentityServerUpdateRequiredResult)executor.execute();
					this.setConnected(true);
					logger.debug("Update required reply:\n" + reply);
				} catch ( Exception e ) {
					logger.debug("Unable to contact identity server on try [" + x + "/" + retries + "], reason: " + e);
				}
				if (!this.isConnected()) { break; }
			}
			
			// Throwing is how GlobalServicesAvailabilityMonitorImpl learns the identity server is
			// unavailable, since it treats any ApplicationException from monitor as a failed poll.
			if ( reply == null ) {
			    this.setConnected(false);
			    
					throw new ApplicationException("Unable to contact identity server after [" + retries + "] retries");
			} else {
				setLastSuccessfullMonitor(System.currentTimeMillis());
				
				// The event fires if the local identity needs updating or the reply lists at least
				// one contact needing an update; a null contact list counts as none.
				if ( reply.isLocalUpdateRequired() == true || ( reply.getContactsRequiringUpdate() != null && ! reply.getContactsRequiringUpdate().isEmpty() ) ) {
					logger.debug("dispatching UpdateRequiredEvent: " + reply);
					eventBus.dispatchAsynchronousEvent(new IdentityServerUpdateRequiredEvent(context, reply));
				}
			}
		}
	}
}
