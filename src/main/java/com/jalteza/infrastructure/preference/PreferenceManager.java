package com.jalteza.infrastructure.preference;

import com.jalteza.infrastructure.context.ManagedContext;

/**
 * A new <code>PreferenceManager</code> must implement this interface.
 *
 * @see com.jalteza.infrastructure.preference.AIPreferenceManager
 * @see com.jalteza.infrastructure.preference.AIPreferenceManagerImpl
 * @see java.util.Properties
 */
public interface PreferenceManager extends ManagedContext
{
	/**
	 * Special key whose only accepted value, in both shown validation tables, is FACTORY.
	 * LoggingPreferenceManagerImpl refuses to put it.
	 */
	public static final String ALL = "all";
	/**
	 * The single value allowed for the ALL key, as registered in the ENUM_TYPE entries of the AI
	 * and logging validation tables.
	 */
	public static final String FACTORY = "factory";
    /**
     * Forces the save of the preference file that this manager represents
     */
    void save();

    /**
     * Resets the preferences to the defaults shipped with this product. 
     */
    void resetToDefaults();

    /**
     * Associates the specified value with the specified key in this
     * preference manager. If the preference manager previously contained
     * a mapping for this key, the old value is replaced.
     * <p>
     * An attempt to store this data will only succeed if the data
     * validates correctly when passed to the
     * <code>PreferenceManager.validate()</code>.
     * 
     * @param key   The key to store this value under
     * @param value The value to store
     * @param verifyOnValidateList set when verifying only keys in validation list
     * 
     * @return The previous value of the specified key in this
     * configuration property manager, or <tt>null</tt> if it did not
     * have one.
     * 
     * @throws PreferenceValueException If the specified value is invalid
     * 
     * @see com.jalteza.infrastructure.preference.PreferenceManager.validate
     * 
     */
    public Object put(Object key, Object value, boolean verifyOnValidateList)
        throws PreferenceValueException;

    /**
     * Validates the specified key/value pair with the registered list of validators.
     * 
     * @param key         The key to store this value under
     * @param value       The value to store
     * @param verifyOnValidateList   when verifying only keys in validate list
     *
     * @throws PreferenceValueException  If the specified value is invalid
     */
    void validate(Object key, Object value, boolean verifyOnValidateList) throws PreferenceValueException;
}
