package com.jalteza.infrastructure.preference;

/**
 * An interface to the logging configuration parameters.
 * These parameters are log4j parameters.
 * Put a wildcard next to the package name (e.g. com.sun.*) to set the level
 * of this package; levels previously set on its subpackages are cleared so
 * that they take the level of their parent.
 * Setting a category to "" will result in it taking the level of its parent.
 *
 * @see com.jalteza.infrastructure.preference.PreferenceManager
 * @see com.jalteza.infrastructure.preference.LoggingPreferenceManagerImpl
 */
public interface LoggingPreferenceManager extends PreferenceManager
{

}
