package com.jalteza.domain.dto;

import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.infrastructure.cache.Cache;
import com.jalteza.infrastructure.cache.CacheManager;
import com.jalteza.infrastructure.cache.LRUCache;
import com.jalteza.infrastructure.cache.SoftCache;
import com.jalteza.infrastructure.cache.WeakCache;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.profile.TimeProfileLog;
import com.jalteza.infrastructure.profile.TimeProfileLogFactory;
import com.jalteza.infrastructure.work.PersistenceWorkException;
import com.jalteza.infrastructure.work.WorkService;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract repository that sits in front of a persistence repository and adds an optional
 * in-memory cache. A null cache means caching is off, and every cache helper is then a no-op.
 */
public abstract class DTORepositoryImpl
		extends ManagedLifeCycleImpl
		implements DTORepository, CacheManager {

	// property names
	public static final String DEFAULT_CACHE_TYPE = "default_cache_type";
	/**
	 * Per-repository overrides are read under "<name>.cache_type" and "<name>.cache_capacity".
	 */
	public static final String DEFAULT_CACHE_CAPACITY = "default_cache_capacity";

	private static final Logger logger = Logger.getLogger(DTORepositoryImpl.class);

	private static final TimeProfileLog timeProfileLogger = TimeProfileLogFactory.getLog(DTORepositoryImpl.class);

	// passed into constructor
	private DTOContext context;

	private DTOFactory factory;
	private PersistenceContext persistenceContext;
	private PersistenceRepository persistenceRepository; // depends on persistenceService->factory
	private WorkService persistenceService;

	// should this repository cache records?
	private Cache cache;

	/**
	 * Cached DTOs are released before the references are dropped.
	 */
	protected void doDispose() {
		if (cache!=null) {
			cache.clear();
		}
		cache = null;
		context = null;
		factory = null;
		persistenceContext = null;
		persistenceRepository = null;
		persistenceService = null;
		super.doDispose();
	}

	/**
	 * Construct this Repository.
	 */
	public DTORepositoryImpl(DTOContext context) {
		this.context = context;
	}

	// ========================================================================
	// concrete factory methods
	// ========================================================================

	/**
	 * Create a Cache with a set type and capacity.
	 * @param type Must be one of: none, lru, soft, weak, hard.
	 * @see Cache
	 * @see SoftCache
	 * @see WeakCache
	 * @see LRUCache
	 * @return A concrete Cache (or null, if type equals "none").
	 * @throws IllegalArgumentException an invalid cache type was specified
	 */
	protected Cache createCache(final String type, final int capacity) {
		Verify.argument(type != null);
		// Type names are matched case-sensitively. "none" yields a null cache, which the cache
		// methods treat as caching off.
		if (type.equals("none")) {
			return null;
		}
		if (type.equals("hard")) {
			return new Cache( capacity );
		}
		if (type.equals("soft")) {
			return new SoftCache( capacity );
		}
		if (type.equals("weak")) {
			return new WeakCache( capacity );
		}
		if (type.equals("lru")) {
			return new LRUCache(capacity);
		}
		throw new IllegalArgumentException("type must be one of: none, hard, soft, weak, or lru");
	}


	/**
	 * Creates a cache (potentially null) from the properties provided
	 * in the DTOContext.
	 */
	protected Cache createCache() {

		// check for debug mode
		if ( Boolean.getBoolean("ice.cache.disable") )
		{
			// Boolean.getBoolean is true only when the system property's value equals "true",
			// ignoring case.
			logger.info("Cache is disabled via system property 'ice.cache.disable'");
			return createCache(
					"none",
					0
			);
		}

		// what are the defaults for everything?
		String defaultCacheType = context.getString(
				DEFAULT_CACHE_TYPE,
				"none" // careful what you put here!!
		);
		int defaultCacheCapacity = context.getInt(
				DEFAULT_CACHE_CAPACITY,
				0 // careful what you put here!!
		);

		// what are the defaults for this repository?
		String cacheType = context.getString(
				getName()+".cache_type",
				defaultCacheType
		);
		// Lookup order is the repository-specific key, then the global default, then "none" and 0.
		// For example, a repository named "orders" reads "orders.cache_type" first.
		int cacheCapacity = context.getInt(
				getName()+".cache_capacity",
				defaultCacheCapacity
		);

		// An unknown type string throws IllegalArgumentException here, during initialization or
		// enableCache.
		return createCache(cacheType, cacheCapacity);
	}

	protected DTOContext getContext() {
		assert context != null;
		return context;
	}

	public DTOFactory getFactory() {
		if (factory==null) {
			factory = (DTOFactory)context.getService(
					getFactoryClass()
			);
		}
		return factory;
	}

	public Class getDTOFactoryClass() {
		return this.getClass();
	}

	/**
	 * Not supported; the factory is looked up from the context.
	 */
	public void setFactory(DTOFactory factory) {
		throw new UnsupportedOperationException(
			"This should never be called now, factory = " + factory
		);
	}


	protected PersistenceContext getPersistenceContext() {
		return context.getPersistenceContext();
	}

	public PersistenceRepository getPersistenceRepository() {
		if (persistenceRepository==null) {
			// The repository is resolved by DTO class, which goes through getFactory. Both the
			// persistence service and the factory service must be registered in the context.
			persistenceRepository =
					((PersistenceService)getPersistenceService())
					.getRepository( getDTOClass() );
		}
		return persistenceRepository;
	}


	public WorkService getPersistenceService() {
		if (persistenceService==null) {
			persistenceService = (WorkService)context.getService(
					PersistenceService.class
			);
		}
		assert persistenceService != null;
		return persistenceService;
	}

	// ========================================================================
	// cache methods
	// ========================================================================

	/**
	 * Start this repository's cache. If the cache is already enabled, this
	 * method is a no-op.
	 */
	public void enableCache() {
		if (cache!=null)
		{
			return;
		}
		assert isOperational();
		// The cache properties are read again, so a changed setting takes effect when caching is
		// re-enabled.
		cache = createCache();
	}

	/**
	 * Stops this repository's cache. The DTOs in the cache will <em>not</em>
	 * be flushed into the persistence repository.
	 */
	public void disableCache() {
		if (cache==null)
		{
			return;
		}
		assert isOperational();
		// Entries are dropped without being written to persistence.
		cache.clear();
		cache=null;
	}

	/**
	 * Returns the number of DTOs known by this repository and cached in memory.
	 */
	public int getCachableCount() {
		if (cache==null)
		{
			return 0;
		}
		assert isOperational();
		return cache.size();
	}


	/**
	 * Returns the initial capacity of the cache, or 0 if there is no cache.
	 */
	public int getInitialCacheCapacity() {
		if (cache==null)
		{
			return 0;
		}
		assert isOperational();
		return cache.getInitialCapacity();
	}


	/**
	 * Releases the DTOs held in memory. Note this has no
	 * effect on the state of the DTOs themselves.
	 */
	public void flushCache() {
		// Unlike the other cache methods, this has no operational assertion; it is also called
		// from doPreStop.
		if (cache==null)
		{
			return;
		}
		cache.clear();
	}


	/**
	 * Returns true when no DTO are held in memory.
	 */
	public boolean isCacheEmpty() {
		if (cache==null)
		{
			return true;
		}
		assert isOperational();
		return cache.isEmpty();
	}



	//==========================================================================
	// reconcile with persistence state
	//==========================================================================

	/**
	 * Must be called when the DTO enters the <em>post-changed</em> state.
	 * We immediately reflect the change in the cache.
	 */
	public void enterPostChangedState(DataTransferObject dto) {
		insertCachable( dto ); // overwrites the previous version
	}

	/**
	 * Must be called when the DTO enters the <em>post-created</em> state.
	 * We reflect the create in the cache.
	 */
	public void enterPostCreatedState(DataTransferObject dto) {
		insertCachable( dto ); // overwrites the previous version
	}

	/**
	 * Must be called when a persistent DTO enters the <em>post-deleted</em>
	 * state. Removes the DTO from the cache.
	 */
	public void enterPostDeletedState(DataTransferObject dto) {
		deleteCachable( dto );
	}

	//==========================================================================
	// persistence methods
	//==========================================================================

	public Class getDTOClass() {
		return getFactory().getDTOClass();
	}

    public List getFieldDescriptorList() {
    	assert isOperational();
    	return getPersistenceRepository().getFieldDescriptorList();
    }


    /**
     * Returns all DTOs known to this repository.
     *
     * @return A list of DataTransferObjects; never null.
     */
    public List find()  {
    	assert isOperational();

		long beginTimestamp = timeProfileLogger.beginTimingSample();

    	// fetch all the objects
		List list = getPersistenceRepository().find( );

		// cache them if they fit within the initial cache capacity
		if( list.size() < getInitialCacheCapacity() )
		{
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				insertCachable((DataTransferObject)i.next());
			}
		}

		timeProfileLogger.logTimingSample(beginTimestamp, null, list);

		assert list != null;
		return list;
    }


    /**
     * Find a DTO by its identifier, first in the cache, then via
     * PersistenceRepository.findById(Identifier).
     *
     * @return A record matching this criteria or null if not found.
     */
    public DataTransferObject findById(Identifier id)
    {
		assert id != null;
		assert isOperational();

		DataTransferObject dto;

    	// check to see if it's in the cache
		dto = findCachable(id);
		// A miss that persistence also cannot find is not cached, so each later lookup of that id
		// goes to persistence again.
		if (dto==null)
		{
			long beginTimestamp = timeProfileLogger.beginTimingSample();

			// not cached? fetch it from the persistence repository
			dto = getPersistenceRepository().findById(id);
			if (dto != null)
			{
				insertCachable(dto);
			}

			timeProfileLogger.logTimingSample(beginTimestamp, null, dto);
		}

		return dto;
    }


    public int getRecordCount()  {
    	assert isOperational();
    	return getPersistenceRepository().getRecordCount(  );
    }


	/**
	 * Used for a database that needs precise control over unit of
	 * work commit processing.
	 */
    public DataTransferObject createWithinUnitOfWorkCommit(DataTransferObject t)
    throws PersistenceWorkException {
    	assert t != null;
    	assert isOperational();

		long beginTimestamp = timeProfileLogger.beginTimingSample();

		DataTransferObject dto = getPersistenceRepository().createWithinUnitOfWorkCommit( t );

		timeProfileLogger.logTimingSample(beginTimestamp, null, dto);

		return dto;
	}


	/**
	 * Used for a database that needs precise control over unit of
	 * work commit processing.
	 */
    public DataTransferObject changeWithinUnitOfWorkCommit(DataTransferObject t)
    throws PersistenceWorkException {
    	assert t != null;
    	assert isOperational();

		long beginTimestamp = timeProfileLogger.beginTimingSample();

		DataTransferObject dto = getPersistenceRepository().changeWithinUnitOfWorkCommit( t );

		timeProfileLogger.logTimingSample(beginTimestamp, null, dto);

		return dto;
	}


	/**
	 * Used for a database that needs precise control over unit of
	 * work commit processing.
	 */
	public void deleteWithinUnitOfWorkCommit(Identifier id)
    throws PersistenceWorkException {
    	assert id != null;
    	assert isOperational();

		long beginTimestamp = timeProfileLogger.beginTimingSample();

    	// delete the persistent data
    	getPersistenceRepository().deleteWithinUnitOfWorkCommit( id  );

		timeProfileLogger.logTimingSample(beginTimestamp, null, id);

		// the cache entry is removed in enterPostDeletedState
    }


	/**
	 * Used for a database that needs precise control over unit of
	 * work commit processing.
	 */
	public void deleteWithinUnitOfWorkCommit(DataTransferObject t)
    throws PersistenceWorkException {
    	assert t != null;
    	assert isOperational();

		long beginTimestamp = timeProfileLogger.beginTimingSample();

		// delete the persistent data
    	getPersistenceRepository().deleteWithinUnitOfWorkCommit( t  );

		timeProfileLogger.logTimingSample(beginTimestamp, null, t);

		// the cache entry is removed in enterPostDeletedState
	}


	/**
	 * Remove a DTO from the cache.
	 * Does nothing if the repository is not cacheing.
	 */
	protected void deleteCachable( DataTransferObject dto )
	{
		if (cache==null)
		{
			return;
		}
		assert dto != null;
		assert isOperational();
		cache.remove( dto );
	}

	/**
	 * Remove a DTO from the cache using its identifier.
	 * Does nothing if the repository is not cacheing.
	 */
	protected void deleteCachable( Identifier id )
	{
		if (cache==null)
		{
			return;
		}
		assert id != null;
		assert isOperational();
		cache.remove( id );
	}

	/**
	 * Creates a cache.
	 */
	protected void doInitialize(String name)
	{
		super.doInitialize(name);
		// The cache is built from the context properties at initialization, before doStart runs.
		cache = createCache();
	}

	/**
	 * Hands the DTO factory to the persistence repository.
	 */
	protected void doStart()
	{
		super.doStart();

		// Both lookups must succeed by start time. The persistence repository receives the factory
		// it needs to build DTOs.
		PersistenceRepository repository = getPersistenceRepository();
		Verify.state(repository != null,
				this+" must know its persistence repository by now.");
		DTOFactory f = getFactory();
		Verify.state(f != null,
				this+" must know its dto factory by now.");

		// give the persistence repository a reference to the factory
		repository.setFactory( f );
	}

	/**
	 * Flush the cache before ending.
	 */
	protected void doPreStop()
	{
		// Flushing only releases memory; cached DTOs are not persisted here.
		flushCache();
		super.doPreStop();
	}


	/**
	 * Response to a find(Identifier) request.
	 * Does nothing if the repository is not cacheing.
	 * @return null if it isn't found, or the cache is null.
	 */
	protected DataTransferObject findCachable(Identifier id)
	{
		if (cache==null)
		{
			return null;
		}
		assert id != null;
		assert isOperational();
		return (DataTransferObject)cache.get(id);
	}


	/**
	 * Insert the DTO into the cache.
	 * Does nothing if the repository is not cacheing.
	 *
	 * @return The DTO that was cached under the same key before, or null.
	 */
	protected DataTransferObject insertCachable(DataTransferObject dto)
	{
		if (cache==null)
		{
			return null;
		}
		assert dto != null;
		assert isOperational();
		return (DataTransferObject)cache.put( dto );
	}


    /**
     * Returns true when the given DTO's class is the DTO class of this
     * repository or a subtype of it.
     */
    public boolean isMyDomain(DataTransferObject dto)
    {
		return isMyDomain(dto.getClass());
	}


    /**
     * Returns true when the given Class is the DTO class of this
     * repository or a subtype of it.
     */
    public boolean isMyDomain(Class dtoClass)
    {
		// A subclass of the DTO class counts as in domain; a superclass does not.
		return getDTOClass().isAssignableFrom(dtoClass);
	}


}
