package com.jalteza.infrastructure.preference;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.logging.LoggingService;
import com.jalteza.util.Verify;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keys not starting with "log4j" are logger names, stored as "log4j.category.<name>". For example,
 * "com.sun.*" = DEBUG is stored under "log4j.category.com.sun".
 */
public class LoggingPreferenceManagerImpl extends PreferenceManagerImpl implements LoggingPreferenceManager
{
	private static final Logger logger = Logger.getLogger(LoggingPreferenceManagerImpl.class);
	
	/**
	 * The file with the configuration properties
	 */
	private static final String LOG4J = "log4j";
	
	/**
	 * The validation key used for log level values
	 */
	private static final String LOG_LEVEL = "logLevel";
	
	private static final String CATEGORY_PREFIX = "log4j.category.";
	
	private static final String WILD_CARD = ".*";
	
	private final Context context;
	/**
	 * Guards only resetToDefaults, so the log4j reset and the reload are not interleaved with
	 * another reset.
	 */
	private final Object lock = new Object();

 	/**
 	 * Map all the keys to there validation parameters to use when putting values
 	 */
 	private final Object[][] parameterArray =
 	{
 		// register all legal properties (all are mandatory)
 		{ALL,	PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.ENUM_TYPE,		new String[]{FACTORY}},
		{LOG_LEVEL,	PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.LOG_LEVEL_TYPE},
 	};


     /**
     * Creates an instance of the configuration property value manager for the log4j
     * settings.
     * 
     * @param context    The Context for all services
     */
	public LoggingPreferenceManagerImpl(InfrastructureContext context)
	{
 		// The manager name is "LOG4J", while the default config file is "/log4j" plus the
 		// extension.
 		super(context, LOG4J.toUpperCase());
		this.context = context;
	}


	public Object get(Object key)
	{
		Verify.argument(key != null);

		String catKey = key.toString();
		if (!key.toString().startsWith(LOG4J))
		{
			catKey = CATEGORY_PREFIX + stripWildCard(catKey);
		}

		return super.get(catKey);
	}

    /**
     * The interface to use as a key when register this manager in the context.
     * 
     * @return The key to register this manager with
     */
    public Class getRegistrationKey()
    {
        return LoggingPreferenceManager.class;
    }
    
    public void resetToDefaults()
    {
		synchronized (lock)
		{
			LoggingService loggingService = (LoggingService)context.getService(LoggingService.class);
			loggingService.resetLog4jToDefaults();
			loadProperties();
		}
	}

	public Object put(Object key, Object value, boolean verifyOnValidateList)
		throws PreferenceValueException
	{
		Verify.argument(key != null);

		// "all" passes validate but is refused here, so it can never be stored through this
		// manager.
		if (ALL.equals(key))
		{
			throw new PreferenceValueException("The key " + key + " is not valid");
		}

		// Validation runs before any logger is touched, so an invalid level changes nothing.
		validate(key, value, verifyOnValidateList);

		String catKey = key.toString();

		if (!key.toString().startsWith(LOG4J))
		{
			// user set the <Class.getPackage/*> e.g. java.lang.*
			// strip off the *
			setLoggerLevel(key.toString(), value);
			catKey = CATEGORY_PREFIX + stripWildCard(catKey);
		}

		// If they put an empty value, then they must want to use the default,
		// so delete the actual preference, too.
		if ("".equals(value))
		{
			return remove(stripWildCard(catKey));
		}
		else
		{
			return super.put(catKey, value, verifyOnValidateList);
		}
	}

    public void validate(Object key, Object value, boolean verifyOnValidateList)
        throws PreferenceValueException
    {
        if (key == null)
        {
            throw new PreferenceValueException("The key cannot be null");
        }

		if (key.equals(ALL))
		{
			super.validate(key, value, verifyOnValidateList);
		}
		else if (!key.toString().startsWith(LOG4J))
		{
	        // Short keys are checked as log levels. Full "log4j..." keys other than "all" are not
	        // checked at all.
	        super.validate(LOG_LEVEL, value, verifyOnValidateList);
		}
    }

	public Object remove(Object key)
	{
		Verify.argument(key != null);

		String catKey = key.toString();
		if (!key.toString().startsWith(LOG4J))
		{
			catKey = CATEGORY_PREFIX + catKey;
		}
		else
		{
			int prefixIndex = catKey.indexOf(CATEGORY_PREFIX);
			if (prefixIndex < 0)
			{
				return super.remove(catKey);
			}
			int beginIndex = prefixIndex + CATEGORY_PREFIX.length(); 
			// Recovers the logger name after "log4j.category." so its live level can be cleared
			// too.
			key = catKey.substring(beginIndex);		
		}
		
		setLoggerLevel(key.toString(), "");

		return super.remove(catKey);
	}

	private void setLoggerLevel(String key, Object value)
	{
		Verify.argument(key != null);
		Verify.argument(!key.startsWith(LOG4J));
		Verify.argument(value != null);

		String category = key;
		// check if user set the subclass wildcard
		// if so, set the level of this category accordingly
		// and clear the levels set on the loggers below it
		if (key.endsWith(WILD_CARD))
		{
			// Keeps the trailing dot: "com.sun.*" gives "com.sun.", which matches "com.sun.x"
			// loggers but neither "com.sunrise" nor "com.sun" itself.
			category = key.substring(0, key.lastIndexOf('*'));
			key = stripWildCard(key);
			for (Enumeration en = LogManager.getCurrentLoggers(); en.hasMoreElements();)
			{
				Logger tlogger = (Logger) en.nextElement();
				if (tlogger.getName().startsWith(category) && 
					(tlogger.getLevel() != null))
				{
					// name starts with category which we have to change
					// and its level was set at some point
					remove(tlogger.getName());
				}
			}
		}

		Logger catLogger = Logger.getLogger(key);
		if ("".equals(value))
		{
			// A null level makes log4j use the nearest ancestor's level.
			catLogger.setLevel(null);
		}
		else
		{
			// log4j maps an unrecognised level string to DEBUG.
			catLogger.setLevel(Level.toLevel(value.toString()));
		}
	}

	private String stripWildCard(String key)
	{
		int endIndex = key.lastIndexOf(WILD_CARD);
		// Requires endIndex > 0, so a key of just ".*" is returned unchanged.
		if (endIndex > 0)
		{
			return key.substring(0, endIndex);
		}
		
		return key;
	}

 	protected String getDefaultConfigFile()
 	{
 		return "/" + LOG4J + getFileExtension();
 	}

    protected Object[][] getValidationParams()
    {
    	return parameterArray;
    }
}
