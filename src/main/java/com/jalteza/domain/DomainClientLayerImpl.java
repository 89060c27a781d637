/*
 * Builds the client-side domain layer by passing its superclass two arrays of classes: four
 * sublayer classes and eighteen service classes. Each class is resolved by name through reflection
 * on first lookup and cached in a static field, so later calls reuse the same Class object. The
 * layer's context is a DomainContextImpl supplied by createContext. A class that cannot be found
 * surfaces as a NoClassDefFoundError rather than a checked exception.
 */
package com.jalteza.domain;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

/**
 * This is the domain layer for client side execution. As such it provides services and other code
 * that can run client side.
 */
public class DomainClientLayerImpl extends LayerImpl implements DomainLayer {
	/**
	 * Static caches for resolved classes, shared by all instances; each stays null until the
	 * getter that lists it first runs.
	 */
	static Class entityClientLayerImplClass;
	static Class dtoClientLayerImplClass;

	/**
	 * The persistence and infrastructure caches feed the sublayer array; every cache from here
	 * down except those two feeds the service array.
	 */
	static Class persistenceBDBClientLayerImplClass;
	static Class infrastructureClientLayerImplClass;
	static Class domainResourceServiceImplClass;
	static Class identityManagerImplClass;
	static Class identityServiceMessengerImplClass;
	static Class documentManagerImplClass;
	static Class documentMessengerImplClass;
	static Class fileArchiveServiceImplClass;
	static Class statusManagerImplClass;
	static Class footerManagerImplClass;
	static Class notificationServiceImplClass;
	static Class usageTrackerImplClass;
	static Class applicationUpdateServiceImplClass;
	static Class fileActivityManagerImplClass;
	static Class recentDocumentManagerImplClass;
	static Class projectManagerImplClass;
	static Class globalServicesAvailabilityMonitorImplClass;
	static Class identityServiceAvailabilityMonitorClass;
	static Class ratificationServiceAvailabilityMonitorClass;
	static Class domainMacroFactoryImplClass;
	
	
	/**
	 * Create a new domain client layer implementation.
	 */
	public DomainClientLayerImpl() {
		// Only the sublayers are chosen here; the service classes are the defaults on either
		// constructor path.
		this(getDefaultSublayerClasses());
	}

	/**
	 * Create a domain client layer implementation initialized with the provided sublayers.
	 * @param sublayers The sublayers to use.
	 */
	public DomainClientLayerImpl(Class[] sublayers) {
		// Callers may replace the sublayers, but the service set is always the full default list
		// from getDefaultServiceClasses.
		super(sublayers, getDefaultServiceClasses());
	}
	
	/**
	 * Returns a new array on each call, so callers may change it without touching the cached
	 * fields. The order is entity, DTO, Berkeley persistence, then infrastructure.
	 */
	public static Class[] getDefaultSublayerClasses() {
		
		// Each element is either the cached class or the result of loading and storing it. For
		// example, the first call finds entityClientLayerImplClass null, loads it and assigns it,
		// and a second call returns that stored value.
		return new Class[] {
			entityClientLayerImplClass==null?
			(entityClientLayerImplClass = classForName("com.jalteza.domain.entity.EntityClientLayerImpl")):
			entityClientLayerImplClass,
			dtoClientLayerImplClass==null?
			(dtoClientLayerImplClass = classForName("com.jalteza.domain.dto.DTOClientLayerImpl")): 
			dtoClientLayerImplClass,
			persistenceBDBClientLayerImplClass==null? 
			(persistenceBDBClientLayerImplClass = classForName("com.jalteza.domain.persistence.berkeley.PersistenceBDBClientLayerImpl")):
			persistenceBDBClientLayerImplClass,
			infrastructureClientLayerImplClass==null?
			(infrastructureClientLayerImplClass = classForName("com.jalteza.infrastructure.InfrastructureClientLayerImpl")):
			infrastructureClientLayerImplClass
			};

	}
	
	/**
	 * Same caching as the sublayer array, over eighteen service classes, with a new array built on
	 * each call.
	 */
	public static Class[] getDefaultServiceClasses() {
		
		return new Class[] {
			domainResourceServiceImplClass==null? (domainResourceServiceImplClass = classForName("com.jalteza.domain.resource.DomainResourceServiceImpl")): domainResourceServiceImplClass,
			identityManagerImplClass==null? (identityManagerImplClass = classForName("com.jalteza.domain.identity.service.IdentityManagerImpl")): identityManagerImplClass,
			identityServiceMessengerImplClass==null? (identityServiceMessengerImplClass = classForName("com.jalteza.domain.identity.remotable.IdentityServiceMessengerImpl")): identityServiceMessengerImplClass,
			documentManagerImplClass==null? (documentManagerImplClass = classForName("com.jalteza.domain.document.service.DocumentManagerImpl")): documentManagerImplClass,
			documentMessengerImplClass==null? (documentMessengerImplClass = classForName("com.jalteza.domain.document.remotable.DocumentMessengerImpl")): documentMessengerImplClass,
			fileArchiveServiceImplClass==null? (fileArchiveServiceImplClass = classForName("com.jalteza.domain.filearchive.FileArchiveServiceImpl")): fileArchiveServiceImplClass,
			statusManagerImplClass==null? (statusManagerImplClass = classForName("com.jalteza.domain.status.StatusManagerImpl")): statusManagerImplClass,
			footerManagerImplClass==null? (footerManagerImplClass = classForName("com.jalteza.domain.footer.service.FooterManagerImpl")): footerManagerImplClass,
			notificationServiceImplClass==null? (notificationServiceImplClass = classForName("com.jalteza.domain.notification.NotificationServiceImpl")): notificationServiceImplClass,
			usageTrackerImplClass==null? (usageTrackerImplClass = classForName("com.jalteza.domain.usage.UsageTrackerImpl")): usageTrackerImplClass,
			applicationUpdateServiceImplClass==null? (applicationUpdateServiceImplClass = classForName("com.jalteza.domain.update.ApplicationUpdateServiceImpl")): applicationUpdateServiceImplClass,
			fileActivityManagerImplClass==null? (fileActivityManagerImplClass = classForName("com.jalteza.domain.document.service.FileActivityManagerImpl")): fileActivityManagerImplClass,
			recentDocumentManagerImplClass==null? (recentDocumentManagerImplClass = classForName("com.jalteza.domain.document.documentfile.RecentDocumentManagerImpl")): recentDocumentManagerImplClass,
			projectManagerImplClass==null? (projectManagerImplClass = classForName("com.jalteza.domain.group.service.ProjectManagerImpl")): projectManagerImplClass,
			globalServicesAvailabilityMonitorImplClass==null? (globalServicesAvailabilityMonitorImplClass = classForName("com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitorImpl")): globalServicesAvailabilityMonitorImplClass,
			identityServiceAvailabilityMonitorClass==null? (identityServiceAvailabilityMonitorClass = classForName("com.jalteza.domain.monitor.IdentityServiceAvailabilityMonitor")): identityServiceAvailabilityMonitorClass,
			ratificationServiceAvailabilityMonitorClass==null? (ratificationServiceAvailabilityMonitorClass = classForName("com.jalteza.domain.monitor.RatificationServiceAvailabilityMonitor")): ratificationServiceAvailabilityMonitorClass,
			domainMacroFactoryImplClass==null? (domainMacroFactoryImplClass = classForName("com.jalteza.domain.resource.DomainMacroFactoryImpl")): domainMacroFactoryImplClass
			
		};

	}

	/**
	 * Returns a DomainContextImpl owned by the given layer, so this layer's context offers the
	 * DomainContext operations.
	 */
	protected Context createContext(Layer owningLayer) {
		return new DomainContextImpl(owningLayer);
	}

	/**
	 * Load a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	static Class classForName(String fqcn) {
		try {
			// Uses the class loader of this class and initializes the loaded class.
			return Class.forName(fqcn);
		} catch (ClassNotFoundException cnfe) {
			// ClassNotFoundException is checked, and wrapping it in an Error lets the conditional
			// initializers above call this without throws clauses. initCause keeps the original
			// exception, and the cast is needed because initCause returns Throwable.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}

}
