package com.jalteza.infrastructure.preference;

import com.jalteza.infrastructure.InfrastructureContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Each key in parameterArray must validate. For example, idle interval must be 3..7200, idle wait
 * 3..600, and max monitored folders 0..1000.
 */
public class AIPreferenceManagerImpl extends PreferenceManagerImpl implements AIPreferenceManager
{
	private static final Logger logger = Logger.getLogger(AIPreferenceManagerImpl.class);
	
	/**
	 * The file with the configuration properties
	 */
	private static final String AI_PREFS = "AI";

	/**
	 * The file extension of the AI cofiguration property file
	 */
	private static final String AI_PREFS_FILE_EXTENSION = ".config";

	/**
	 * Map all the keys to there validation parameters to use when putting values
	 */
	private final Object[][] parameterArray =
	{
		// register all legal properties (all are mandatory)
		{ALL,	PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.ENUM_TYPE,		new String[]{FACTORY}},
		{IDLESCAN_INTERVAL,	PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.INT_RANGE_TYPE,	new Integer(3), new Integer(7200)},
		{IDLESCAN_WAITTIME,	PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.INT_RANGE_TYPE,	new Integer(3), new Integer(600)},
		{MONITORED_FOLDER_MAXNUMBER,	PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.INT_RANGE_TYPE,	new Integer(0), new Integer(1000)},
		{MONITORED_FOLDER_SCOPE, PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.ENUM_TYPE,	new String[] {"InboxOnly", "MailboxOnly", "All"}},
		{LOGGER_LEVEL, PreferenceValidator.NULL_NOT_ALLOWED, PreferenceValidator.LOG_LEVEL_TYPE},
		{LASTSCAN_DATETIME,	PreferenceValidator.NULL_NOT_ALLOWED,	PreferenceValidator.DATE_TYPE}
	};

     /**
     * Creates an instance of the configuration property value manager for the AI
     * environment.
     * 
     * @param nextPageContext The Context for all services
     */
	public AIPreferenceManagerImpl(InfrastructureContext nextPageContext)
	{
 		super(nextPageContext, AI_PREFS);
	}

    /**
     * The interface to use as a key when register this manager in the context.
     * 
     * @return The key to register this manager with
     */
    public Class getRegistrationKey()
    {
        return AIPreferenceManager.class;
    }

    /**
     * Returns the parameters that describe the validation rules to be applied
     * to a key/value pair.
     * 
     * @return        The parameters that contain the validation rules to be applied.
     */
	protected Object[][] getValidationParams()
	{
		return parameterArray;
	}

    /**
     * Returns the file extension associated with the default configuration file.
     *
     * @return      The file extension associated with the default configuration file
     */
    protected String getFileExtension()
    {
        return AI_PREFS_FILE_EXTENSION;
    }

	/**
	 * Handle the user change. This rewrites the default file on a user change as well.
	 */
	public Object put(Object key, Object value)
	{
		// Applies to any key, not just the logger level: the value "FATAL" is always stored as
		// "ERROR".
		if ("FATAL".equals(value))
		{
			value = "ERROR";
		}
		
		// Must run before the file rewrite so that storeDefaults reads the new user id through
		// get(USERID).
		Object retVal = super.put(key, value);
   		
		if (USERID.equals(key))
		{
			Properties defaultProperties = getDefaultProperties();
   			// The default file is rewritten only when the user id is cleared or differs from the
   			// default properties. Putting the same id again skips the write.
   			Object userIdValue = defaultProperties.get(USERID);
   			if (value == null)
   			{
   				// remove the key from properties and store in the file
   				defaultProperties.remove(USERID);
   				storeDefaults(getDefaultFile());
   			}
   			else if (!value.equals(userIdValue))
   			{
   				// update the default file
   				storeDefaults(getDefaultFile());
   			}
		}

		return retVal;
	}

 	protected File getDefaultFile()
 	{
 		// Has a side effect: if the file is missing, it is created with default content before
 		// being returned.
 		File defaultConfig = new File(getConfigDirectory(), getDefaultConfigFile());

 		if (!defaultConfig.exists())
 		{
	 		storeDefaults(defaultConfig);
 		}
 		return defaultConfig;
 	}

 	/**
 	 * Replaces the whole file with only the user id (if set), logger level WARN and log file
 	 * ai.log. Write errors are logged, not thrown.
 	 */
 	private void storeDefaults(File defaultConfig)
 	{
		Properties defaultProps = new Properties();		
    	Object userId = get(USERID);
    	if (userId != null)
    	{
    		defaultProps.put(USERID, userId);
    	}
    	else
    	{
    		defaultProps.remove(USERID);
    	}

    	defaultProps.put(LOGGER_LEVEL, DEFAULT_LOGGER_LEVEL);
    	defaultProps.put(LOGGER_FILE, LOGGER_FILE_NAME);
    	
    	try (FileOutputStream out = new FileOutputStream(defaultConfig))
		{
			defaultProps.store(out, null);
		}
		catch (IOException e)
		{
			logger.error("Error writing to the default file " + defaultConfig.getAbsolutePath(), e);
		}
 	}
 }
