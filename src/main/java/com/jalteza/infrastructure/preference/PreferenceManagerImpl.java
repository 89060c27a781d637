package com.jalteza.infrastructure.preference;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.context.ManagedContextImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

// <p>This class provides an in-memory representation of the client application's
// preferences.</p>
//
// <p>All preference changes made via this implementation are made on an <b>in-memory</b>.
// For a preference change to persist beyond this instance of the JVM,
// {@link #save} must be called or a shutdown hook must be added to <code>Runtime</code>
// that calls <code>save</code>.</p>
//
// <p>This class extends {@link ManagedContextImpl}.</p>
//
// <p>This class uses PreferenceValidator class to validate Preference Key and
// Value combination</p>.

public abstract class PreferenceManagerImpl extends ManagedContextImpl implements
  PreferenceManager
{
  private static final Logger logger =
    Logger.getLogger(PreferenceManagerImpl.class);
  protected static final String TEST_DIALOG_GENERIC_CACHEABLE =
      "test.dialog.generic.cacheable";

  protected static final String TEST_DIALOG_GENERIC_CACHESIZE =
      "test.dialog.generic.cachesize";

  protected final static String DEFAULT = "/default_";
  /**
   * Default file extension
   */
  private static final String DEFAULT_FILE_EXTENSION = ".properties";
  private final InfrastructureContext context;
  private final String config;
  private final String configFileName;
  /**
   * Only set by loadConfigFiles. It is null until doInitialize has loaded properties, and both
   * save and resetToDefaults need it set.
   */
  private File configFile;
  /**
   * Holds each stored value in its toString form, which is what save writes. It is also the lock
   * for every change to either map.
   */
  private final Properties runtimeProperties = new Properties();
  private final String defaultConfigFileName;
  /**
   * Bundled defaults that get falls back to for keys that are not set. Cleared and reloaded by
   * each loadConfigFiles.
   */
  private final Properties defaultProperties = new Properties();
  private PreferenceValidator validator;
  private final Object[][] parameterArray = new Object[0][];

  /** Creates a new instance of PreferenceManagerImpl */
  protected PreferenceManagerImpl(InfrastructureContext context, String config)
  {
    this.context = context;
    this.config = config;
    // With config "System" this gives "system.properties", and the default name becomes
    // "/default_system.properties". getFileExtension runs before any subclass constructor body, so
    // an override must not read subclass fields.
    this.configFileName =
        new StringBuffer().append(this.config.toLowerCase()).append(
        this.getFileExtension()).toString();
    this.defaultConfigFileName =
        new StringBuffer().append(DEFAULT).append(this.config.toLowerCase()).
        append(this.getFileExtension()).toString();
  }

  // @see "java.util.Properties#save"
  // Applies this context's set of properties to the underlying file to which they
  // are mapped in such a way that the {@link java.lang.Runtime} instance can read
  // them via {@link java.util.Properties#load}.
  public void save()
  {
    try {
      // The lock makes the write and the reload one step for put, remove and clear. The reload
      // sends every stored value back through validation.
      synchronized (runtimeProperties) {
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(configFile);
          runtimeProperties.store(out, null);
        } finally {
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              logger.error(new StringBuffer().append(
                  "There was a problem closing the property file: ").append(
                  configFileName).toString(), e);
            }
          }
        }

        // refresh the in memory properties
        loadProperties();
      }
    } catch (IOException e) {
      logger.error(new StringBuffer().append(
          "Unable to save property file :").append(configFileName).toString(), e);
    }
  }

  // @see "PreferenceManager.resetToDefaults()"
  public void resetToDefaults()
  {
    // configFile is only assigned in loadConfigFiles, so this fails before the first load.
    Verify.state(this.configFile != null);

    try {
      resetToDefaults(this.configFile);
    } catch (IOException e) {
      logger.error("Problem reseting to the default preferences", e);
    }
  }

  // @see "java.util.Map#clear()"
  public void clear()
  {
    // defaultProperties is kept, so get still returns defaults after a clear.
    synchronized (this.runtimeProperties) {

      // clear user properties
      this.runtimeProperties.clear();

      // clear in memory properties
      super.clear();
    }
  }

  // @see "java.util.Map#get()"
  public Object get(Object key)
  {
    // if the key is being overridden then return the overridden value
    return this.containsKey(key)?
      super.get(key) : this.defaultProperties.get(key);
  }

  // @see "java.util.Map#remove()"
  public Object remove(Object key)
  {
    // remove both the object and the corresponding property if it is present
    synchronized (this.runtimeProperties) {
      // Both maps change under the same lock so they stay in step for save.
      this.runtimeProperties.remove(key);
      return super.remove(key);
    }
  }

  // @see "java.util.Map#put()"
  public Object put(Object key, Object value)
  {
    try {
      // Map.put cannot throw a checked exception, so a validation failure is rethrown unchecked
      // with the original as its cause.
      return put(key, value, false);
    } catch (PreferenceValueException ex) {
      throw (IllegalArgumentException) new IllegalArgumentException(ex.getMessage()).initCause(ex);
    }
  }

  // @see "java.util.Map#put(Object, Object)"
  public Object put(Object key, Object value, boolean verifyOnValidateList)
  throws PreferenceValueException
  {

    // "all" is refused outright. It is never replaced by a default.
    if ("all".equals(key)) {
      throw new PreferenceValueException(new StringBuffer().append(
        "The key ").append(key).append(" is not valid").toString());
    }
    // validate the key and value
    try {
      validate(key, value, verifyOnValidateList);
    } catch (PreferenceValueException e) {
      // an invalid value is replaced by a valid one instead of being rejected
      logger.error(new StringBuffer().append("The key=").append(key).append(
        " value=").append(value).append(" combination is invalid").
        toString());
      // For an INT_RANGE_TYPE key the value is clamped to a bound rather than replaced by the
      // default. If the replacement also fails validation, that exception leaves put with nothing
      // stored.
      value = validator.getValidValue((String) key, value, defaultProperties);
      logger.error(new StringBuffer().append(
        "Assigning the preference value ").append(key).append(
        " to the default value of ").append(value).toString());

    }

    Object returnValue = null;
    // A null value, including a null from a missing default, removes the key, so get falls back to
    // the default.
    if (value == null) {
      returnValue = remove(key);
    } else {
      synchronized (this.runtimeProperties) {
        // The key must be a String. runtimeProperties keeps the toString form while the map keeps
        // the original object.
        this.runtimeProperties.setProperty((String) key, value.toString());
        returnValue = super.put(key, value);
      }
    }
    return returnValue;
  }

  public void validate(Object key, Object value, boolean verifyOnValidateList)
  throws PreferenceValueException
  {
    // validator is only created in doInitialize, so neither put nor validate may run before it.
    assert validator != null;

    validator.validate((String) key, value, verifyOnValidateList);
  }

  // Returns the preference arrary respective to the context preference manager.
  // These are meant to be overridden by derived classes. This default implemntation
  // returns an empty array, which will not have any keys verified for validation.
  protected Object[][] getValidationParams()
  {
    // Each row is {name, Boolean nullable, type, params...} as read by PreferenceValidator. With
    // no rows, no key is checked.
    return parameterArray;
  }

  // Overrides superclass set up code to initialize
  // the {@link PreferenceValidator} class.
  protected void doInitialize(String stackName)
  {
    // initialize PreferenceValidator class.
    validator = new PreferenceValidator(getValidationParams());

    // The validator must exist first, because loading puts every entry through validation.
    // Properties are loaded before the superclass initializes.
    loadProperties();
    super.doInitialize(stackName);
  }

  // Clears the current preferences and reloads them from the configuration file,
  // putting each loaded entry through validation.
  protected void loadProperties()
  {
    synchronized (runtimeProperties) {
      // Fresh defaults are read inside loadConfigFiles before the loop runs. Each entry goes
      // through put, so an invalid one is replaced, and a failed replacement escapes as
      // IllegalArgumentException.
      clear();
      Properties properties = loadConfigFiles();
      Iterator iterator = properties.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        put(entry.getKey(), entry.getValue());
      }
    }
  }

  // Loads the properties file respective to the context preference manager from the
  // configuration directory, and reloads the bundled default properties.
  private Properties loadConfigFiles()
  {
    File appDir = getConfigDirectory();
    this.configFile = new File(appDir, this.configFileName);

    // if the file doesn't exist (aka first login) copy default config files
    if (!this.configFile.exists()) {
      // The copy reloads everything once through a nested loadProperties. The file now exists, so
      // the nested call does not copy again, and this outer load then reads the file a second
      // time.
      resetToDefaults();
    }

    // load the user properties
    Properties properties = new Properties();
    FileInputStream preferencesStream = null;
    try {
      preferencesStream = new FileInputStream(this.configFile);
      properties.load(preferencesStream);
    } catch (IOException e) {
      // A read failure leaves properties empty, so every key falls back to its default.
      logger.error(new StringBuffer().append(
          "Unable to load properties from: ").append(configFileName).toString(), e);
    } finally {
      if (preferencesStream != null) {
        try {
          preferencesStream.close();
        } catch (IOException e) {
          logger.error("Could not close default preferences file:", e);
        }
      }
    }

    // Defaults are reloaded after the user file. put uses them when replacing invalid values.
    this.defaultProperties.clear();
    InputStream defaultPreferencesStream = null;
    try {
      File defaultFile = getDefaultFile();
      Verify.state(defaultFile != null);
      defaultPreferencesStream = new FileInputStream(defaultFile);
      this.defaultProperties.load(defaultPreferencesStream);
    } catch (IOException e) {
      logger.error("Could not load default preferences file:", e);
    } finally {
      if (defaultPreferencesStream != null) {
        try {
          defaultPreferencesStream.close();
        } catch (IOException e) {
          logger.error("Could not close default preferences file:", e);
        }
      }
    }

    Verify.state(properties != null);

    return properties;
  }

  protected String getFileExtension()
  {
    return DEFAULT_FILE_EXTENSION;
  }

  // Returns the name of the default configuration file that is relative to this Class object.
  // This is the default configuration for only context preference properties.
  protected String getDefaultConfigFile()
  {
    return this.defaultConfigFileName;
  }

  // Returns the application directory provided by the RootDirectory service.
  protected File getConfigDirectory()
  {
    RootDirectory rootDirService =
      (RootDirectory) context.getService(RootDirectory.class);
    return rootDirService.getApplicationDirectory();
  }

  private void resetToDefaults(File destFile) throws IOException
  {
    // Runs under the same lock as put and save, so the copy and reload do not interleave with
    // changes.
    synchronized (this.runtimeProperties) {

      // create the config
      destFile.createNewFile();

      if (logger.isDebugEnabled()) {
        logger.debug(
          new StringBuffer().append("PreferenceManagerImpl.resetToDefaults file ").append(
          this.getDefaultConfigFile()).toString());
      }

      // locate default file
      File defaultFile = this.getDefaultFile();

      // copy it
      IoUtils.copyFileNio(defaultFile, destFile);

      // run init to reload the properties.
      loadProperties();
    }
  }

  protected Properties getDefaultProperties()
  {
    // Returns the live object, not a copy. Changing it alters what get falls back to.
    return this.defaultProperties;
  }

  // only package and protected methods can call this.
  protected File getDefaultFile()
  {
    // The leading slash in the name makes this a lookup from the classpath root, not from this
    // package.
    URL url =
      PreferenceManagerImpl.class.getResource(this.getDefaultConfigFile()
      );
    assert url != null :  new StringBuffer().append(
      "Unable to locate preference file: ").append(
      this.getDefaultConfigFile()).toString();

    File defaultFile = null;
    try {
      // File(URI) accepts only file: URIs, so the default file must be on the file system rather
      // than inside a jar.
      defaultFile = new File(new URI(url.toString()));
    } catch (URISyntaxException ex) {
      logger.error(new StringBuffer().append(
        "Error converting url to file ").append(url).toString(), ex);
    }
    assert defaultFile.exists() : new StringBuffer().append(
      "Unable to locate source preference file: ").append(defaultFile).
      toString();
    return defaultFile;
  }
}
