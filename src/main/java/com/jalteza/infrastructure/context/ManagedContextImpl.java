/*
 * Keeps one context's settings in a synchronized map that rejects null keys and values; the
 * lifecycle fills it on initialize and empties it on dispose. The settings come from one XML
 * configuration, which jconfig loads once, when this class is first initialized. Each context
 * reads the category whose name getName derives from its concrete class, and nested categories
 * turn into dot-joined keys. The typed getters accept either the matching wrapper type or a
 * String, which they parse.
 */
package com.jalteza.infrastructure.context;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jconfig.Category;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;
import org.jconfig.ConfigurationManagerException;
import org.jconfig.NestedCategory;
import org.jconfig.handler.XMLFileHandler;

/**
 * Base-class used by all contexts.
 */
public abstract class ManagedContextImpl extends ManagedLifeCycleImpl implements
        ManagedContext {

    // -------------------------------------------------------------------------
    // Private Static Fields
    // -------------------------------------------------------------------------
    private final static Logger logger = Logger.getLogger(ManagedContextImpl.class);
   
    /**
     * The leading slash makes Class.getResource resolve this name from the classpath root, not
     * from this class's package.
     */
    private final static String CONFIG_FILE_NAME = "/iceconfig.xml";
    private final static String    ICE_CONFIG = "IceConfig";

    /**
     * Runs during static initialization, so a missing or unreadable file makes the class fail to
     * initialize with ExceptionInInitializerError. Every context subclass then shares the result.
     */
    private static Configuration configuration=
   		ManagedContextImpl.getConfiguration(ICE_CONFIG, CONFIG_FILE_NAME);
    

    // -------------------------------------------------------------------------
    // Private Fields
    // -------------------------------------------------------------------------
    private final Map map;

    protected ManagedContextImpl() {
        // Each single call locks the map, but sequences of calls such as get followed by put are
        // not atomic together.
        this.map = Collections.synchronizedMap(new HashMap(10));
    }

    /**
     * Takes the simple class name and cuts it at the last "Impl" found anywhere in it. For
     * example, "a.b.FooContextImpl" gives "FooContextImpl", where "Impl" sits at index 10, so the
     * result is "FooContext". A name that starts with "Impl" has index 0 and stays whole.
     */
    protected String getName() {
        String name = this.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int implIndex = name.lastIndexOf("Impl");
        if (implIndex > 0) {
            name = name.substring(0, implIndex);
        }

        return name;
    }

    protected void doStop() {
        super.doStop();
    }

    protected void doDispose() {
        // Clears the settings before the inherited dispose step runs.
        this.map.clear();
        super.doDispose();
    }

    public boolean containsKey(Object key) {
        Verify.argument(key != null, "Key must not be null");
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        Verify.argument(value != null, "Vaulue must not be null");
        return map.containsValue(value);
    }

    public Object get(Object key) {
        Verify.argument(key != null, "Key must not be null");
        return map.get(key);
    }

    /**
     * put never stores null, so the default is returned exactly when the key is absent.
     */
    public Object get(Object key, Object defaultValue) {
        Object returnValue = get(key);
        if (returnValue == null) {
            returnValue = defaultValue;
        }

        return returnValue;
    }

    /**
     * The default is boxed before the call, so the result is never null and intValue cannot fail
     * on an absent key.
     */
    public int getInt(Object key, int defaultValue) {
        return getInteger(key, new Integer(defaultValue)).intValue();
    }

    public Integer getInteger(Object key) {
        return getInteger(key, null);
    }

    public Integer getInteger(Object key, Integer defaultValue) {
        Integer retVal = defaultValue;
        Object value = get(key);
        if (value instanceof Integer) {
            retVal = (Integer) value;
        } else if (value instanceof String) {
            // Integer.decode also accepts radix prefixes: "0x1F" gives 31, "010" is octal and
            // gives 8, and "-5" gives -5. Text that does not parse throws NumberFormatException.
            retVal = Integer.decode((String) value);
        } else if (value != null) {
            throw new IllegalArgumentException("Key " + key
                    + " maps to a non-Integer value");
        }
        return retVal;
    }

    public long getLong(Object key, long defaultValue) {
        return getLongObject(key, new Long(defaultValue)).longValue();
    }

    public Long getLongObject(Object key) {
        return getLongObject(key, null);
    }

    public Long getLongObject(Object key, Long defaultValue) {
        Long retVal = defaultValue;
        Object value = get(key);
        if (value instanceof Long) {
            retVal = (Long) value;
        } else if (value instanceof String) {
            // Parsing follows the same rules as getInteger, so "0x10" gives 16L.
            retVal = Long.decode((String) value);
        } else if (value != null) {
            throw new IllegalArgumentException("Key " + key
                    + " maps to a non-Long value");
        }
        return retVal;
    }

    public String getString(Object key) {
        // Throws ClassCastException if the stored value is not a String, for example an Integer.
        return (String) get(key);
    }

    public String getString(Object key, String defaultValue) {
        return (String) get(key, defaultValue);
    }

    /**
     * Looks the key up twice: once to test for absence and again inside getBoolean(key).
     */
    public boolean getBoolean(Object key, boolean defaultValue) {
        final Object value = get(key);
        if (value == null) {
            return defaultValue;
        }
        return getBoolean(key);
    }

    public boolean getBoolean(Object key) {
        boolean retVal = false;
        Object value = get(key);
        if (value instanceof Boolean) {
            retVal = ((Boolean) value).booleanValue();
        } else if (value instanceof String) {
            // Boolean.valueOf is case-insensitive and only "true" gives true, so "TRUE" is true
            // while "yes" or "1" is false.
            retVal = (Boolean.valueOf((String) value)).booleanValue();
        } else if (value != null) {
            throw new IllegalArgumentException("Key " + key
                    + " maps to a non-boolean value");
        }
        return retVal;
    }

    /**
     * Returns a live view backed by the map, so later put, remove or clear calls show through it.
     */
    public Set keySet() {
        return map.keySet();
    }

    protected void doInitialize(String stackName) {
        // init runs before the inherited initialization, so the settings are present before
        // super.doInitialize is entered.
        init();
        super.doInitialize(stackName);
    }

    protected void init() {
        // The TESTING system property goes in first, so a configuration property with the same key
        // replaces it.
        String testingProp = System.getProperty("TESTING");
        if (testingProp != null) {
            map.put("TESTING", testingProp);
        }
        String contextKey = getName();
        if (contextKey != null) {
            loadProperties(contextKey);
        }
    }

    protected void loadProperties(String contextKey) {
        assert (contextKey != null);

        // The category is named by getName, for example "FooContext". If no category is found,
        // nothing is loaded.
        Category category = getConfiguration().getCategory(contextKey);
        if (category != null) {
            loadCategoryProperties(category, null);
        }
    }

    /**
     * Flattens a category tree into dotted keys. The top call passes a null prefix, so the
     * category's own name is left out. A property "url" in child "db" becomes "db.url", and one in
     * grandchild "db"/"pool" becomes "db.pool.size".
     */
    protected void loadCategoryProperties(Category category, String keyPrefix) {
        assert (category != null);
        Properties properties = category.getProperties();
        Iterator iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = null;
            if (keyPrefix != null) {
                key = new StringBuffer().append(keyPrefix).append(".")
                        .append(entry.getKey().toString()).toString();
            } else {
                key = entry.getKey().toString();
            }

            // put rejects a null value, and a later entry with the same key overwrites an earlier
            // one.
            put(key, entry.getValue());
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuffer().append("Loaded property ").append(key).append(
                        " with value ").append(entry.getValue()).toString());
            }
        }

        if (category instanceof NestedCategory) {
            Collection childCategories = ((NestedCategory) category)
                    .getChildCategories();
            Iterator iterator1 = childCategories.iterator();
            while (iterator1.hasNext()) {
                Category childCategory = (Category) iterator1.next();
                String key = null;
                if (keyPrefix != null) {
                    key = new StringBuffer().append(keyPrefix).append(".")
                            .append(childCategory.getCategoryName()).toString();
                } else {
                    key = childCategory.getCategoryName();
                }
                // Recurses depth-first, passing the dotted path built so far.
                loadCategoryProperties(childCategory, key);
            }
        }
    }

    public Object put(Object key, Object value) {
        // Both checks run before the map is touched. The previous value for the key, or null, is
        // returned.
        Verify.argument(key != null, "Key must not be null");
        Verify.argument(value != null, "Value must not be null");
        return map.put(key, value);
    }

    public void clear() {
        map.clear();
    }

    public Object remove(Object key) {
        // Unlike the other accessors, a null key is not checked here. It is passed straight to the
        // map.
        return map.remove(key);
    }

    public String getLogString() {
        // Produces output such as "FooContext(12345): " followed by the current lifecycle state
        // name.
        return new StringBuffer().append(getName()).append('(').append(
                hashCode()).append("): ").append(currentLifeCycleStateName())
                .toString();
    }

    /**
     * Locks on the instance, but it only returns the static field set once during class
     * initialization.
     */
    private synchronized Configuration getConfiguration() {
    	return configuration;
    }

    /**
     * Loads the file through jconfig's shared ConfigurationManager under the given name. On
     * ConfigurationManagerException the failure is logged, and IllegalStateException is thrown
     * when no configuration was loaded.
     */
    protected static Configuration getConfiguration(String config, File configFile) {
        Verify.argument(configFile != null );
        Verify.argument(configFile.exists(),"could not locate configuration file");
        Configuration config_obj = null;

        ConfigurationManager cm;

        // Get the singleton of the ConfigurationManager
        cm = ConfigurationManager.getInstance();
        // Create a new Handler
        XMLFileHandler handler = new XMLFileHandler();
        // The handler reads this exact file. The name passed alongside it is the key under which
        // the manager stores the result.
        handler.setFile(configFile);
        try {
            // Tell the manager to load this configuration through the handler
            cm.load(handler, config);
            // Retrieve a configuration
            config_obj= ConfigurationManager
                    .getConfiguration(config);
        } catch (ConfigurationManagerException e) {
            logger.error(new StringBuffer().append("Failed to load Config file")
                    .append(configFile.getName()).toString(), e);
        }
        // Reached with null either after a logged load failure or when the manager returns no
        // configuration for the name.
        if (config_obj == null) {
            throw new IllegalStateException("Failed to load Config file " + configFile.getName());
        }
        return config_obj;
        
    }
  
    protected static Configuration getConfiguration(String config, String configFileName) {
   
            try {
                // The URL is converted to a URI and then to a File. This works only for a resource
                // that is a plain file on disk: a resource inside a jar yields a "jar:" URI, which
                // new File(URI) rejects with IllegalArgumentException.
                URL url = ManagedContextImpl.class.getResource(configFileName);
                Verify.argument(url!= null);
                File file = new File( new URI(url.toString()));
                return getConfiguration(config,file);
            } catch (URISyntaxException e) {
                // The original URISyntaxException is not attached as the cause.
                throw new IllegalArgumentException("illegal filename");
            }

    }
}
