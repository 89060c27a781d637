package com.jalteza.infrastructure;

import com.jalteza.infrastructure.context.ContextImpl;
import com.jalteza.infrastructure.layer.Layer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Default implementation of <kbd>InfrastructureContext</kbd>.
 * 
 */
public class InfrastructureContextImpl
	extends ContextImpl implements InfrastructureContext
{
/**
 * The logger is keyed by this class, resolved through the same lazy class cache pattern used for
 * the registration key.
 */
private static final Logger logger = Logger.getLogger( InfrastructureContextImpl.infrastructureContextImplClass != null ? InfrastructureContextImpl.infrastructureContextImplClass : ( InfrastructureContextImpl.infrastructureContextImplClass = com.jalteza.infrastructure.InfrastructureContextImpl.class ) );

	/**
	 * Set of panic values. This data is static and shared by all contexts; it is cleared
	 * when a context is disposed.
	 */
	private static final Map panicValues = new HashMap();

	/**
	 * These are filled on first use, by the logger initializer and by getRegistrationKey
	 * respectively.
	 */
	static Class infrastructureContextImplClass;

	static Class infrastructureContextClass;

	/**
	 * Creates an <kbd>InfrastructureContextImpl</kbd> for the specified layer.
	 * 
	 * @param owningLayer  the layer in which to create the context.
	 */
	public InfrastructureContextImpl( Layer owningLayer )
	{
		super( owningLayer );
	}

	/**
	 * Retrieves the panic value associated with the given key, returning the supplied default if 
	 * the panic value doesn't exist. This method will not return null so long as defaultValue is non-null.
	 * 
	 * @param key  The key to search by
	 * @param defaultValue  The value to return if no panic value exists
	 * @return the panic value associated with the key, or defaultValue otherwise
	 */
	public static Object getPanicValueOrDefault( Object key, Object defaultValue )
	{
		// A key mapped to null and an absent key look the same here; both yield defaultValue.
		Object v = panicValues.get( key );
		if( v == null )
		{
			return defaultValue;
		}
		else
		{
			return v;
		}
	}

	/**
	 * Retrieves the panic value associated with the given key, or null if no such value exists
	 * 
	 * @param key  The key to search by
	 * @return the panic value associated with the key, or null otherwise
	 */
	
	public static Object getPanicValue( Object key )
	{
		return panicValues.get( key );
	}

	/**
	 * Stores a panic value associated with a key. The panic value is globally accessible via
	 * #getPanicValue( Object )
	 * @param key  The key to store the value with
	 * @param value  The value to store
	 * @return The previous value associated with the key or null if there was none.
	 */
	public static Object putPanicValue( Object key, Object value )
	{
		logger.debug( "Storing panic value: " + key + " (" + value + ")" );
		// The result is null both when the key was absent and when it was mapped to null. Storing
		// null makes the key read as absent in both getters.
		return panicValues.put( key, value );
	}
	
	protected void doDispose()
	{
		// The map is static, so disposing any one context drops the panic values for every context
		// that is still alive.
		panicValues.clear();
		super.doDispose();
	}
	
	protected void doInitialize( String stackName )
	{
		super.doInitialize( stackName );
	}
	
	public Class getRegistrationKey()
	{
		// Contexts register under the InfrastructureContext interface rather than under this
		// implementation class.
		return InfrastructureContextImpl.infrastructureContextClass != null ? InfrastructureContextImpl.infrastructureContextClass : ( InfrastructureContextImpl.infrastructureContextClass = com.jalteza.infrastructure.InfrastructureContext.class );
	}	

}
