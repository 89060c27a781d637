package com.jalteza.infrastructure.preference;

import com.jalteza.infrastructure.InfrastructureContext;

/**
 * Preference store for user data, e.g. install date, usage date, etc.
 * @see SystemPreferenceManager
 * @see UserPreferenceManager
 */
public class UserDataManagerImpl extends PreferenceManagerImpl implements UserDataManager
{
    /**
     * This is the name of the store backing user data, kept separate from the system and user
     * preference stores.
     */
    private static final String USER_DATA = "USER_DATA";
    public UserDataManagerImpl(InfrastructureContext context)
    {
        super(context, USER_DATA);
    }

    /**
     * Lookups by the interface type resolve to this manager.
     */
    public Class getRegistrationKey()
    {
        return UserDataManager.class;
    }
}
