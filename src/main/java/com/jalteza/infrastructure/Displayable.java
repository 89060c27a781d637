package com.jalteza.infrastructure;

/**
 * Defines an item as having a <code>DisplayName</code> and a <code>LogString</code> for identifying
 * it to users and logging it.
 */
public interface Displayable
{
   /**
    * Returns a human-readable string identifying this object's displayable name to the user.
    *
    * @return a human-readable string identifying this object to the user.
    */
   String getDisplayName();

   /**
    * Returns a string identifying this object in logs.
    *
    * @return a string identifying this object in logs.
    */
   String getLogString();
}
