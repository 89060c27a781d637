/*
 * Implements the user preference store under the name USER_PREFS. It supplies validation rows
 * mostly for boolean flags, plus two int ranges. The save method persists through the base class
 * first and then, if asked, dispatches a usage-tracking event on its own thread of execution. The
 * infrastructure context is kept beyond construction only so that the event can be created from
 * it.
 */
package com.jalteza.infrastructure.preference;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.usage.TrackUserPreferencesChangeEvent;

public class UserPreferenceManagerImpl extends PreferenceManagerImpl implements UserPreferenceManager
{
    private static final String USER_PREFS = "USER_PREFS";

    /**
     * Held only for building the TrackUserPreferencesChangeEvent in save.
     */
    private final Context context;

    public UserPreferenceManagerImpl(InfrastructureContext context)
    {
        super(context, USER_PREFS);
        this.context = context;
    }

    public Class getRegistrationKey()
    {
        return UserPreferenceManager.class;
    }

    /**
     * Boolean rows carry no extra arguments. EMAIL_FOOTER_DIALOG_TIMEOUT is bounded by 5000 and
     * 60000, and INCLUDE_EMAIL_FOOTER by the footer state constants 0 and 2.
     */
    private final Object[][] parameterArray =
        { //group,                            null allowed                  array index 2 type
             //+ arg/s
            { "all",                                    PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.ENUM_TYPE, new String[] { "factory" } },
            { SUPRESS_NOTIIFICATION_AUTOTRACK,          PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.BOOLEAN_TYPE },
            { TRACK_FILES_ON_SAVE,                      PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.BOOLEAN_TYPE },
            { EXPLORER_ADORNMENT,                       PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.BOOLEAN_TYPE },
            { NOTIFICATION_PROACTIVE_DELIVERY_ON,       PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.BOOLEAN_TYPE },
            { I_HAVE_EDIT_CONTROL_BY_DEFAULT,           PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.BOOLEAN_TYPE },
            { APPLICATION_TOOLBAR,                      PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.BOOLEAN_TYPE },
            { EMAIL_FOOTER_DIALOG_TIMEOUT,              PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE, new Integer(5000), new Integer(60000) },
            { INCLUDE_EMAIL_FOOTER,                     PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE, new Integer(STATE_EMAIL_FOOTER_PROMPT), new Integer(STATE_EMAIL_FOOTER_OFF) },
        };

    protected Object[][] getValidationParams()
    {
        return parameterArray;
    }

    public void save(boolean registerChanged)
    {
        // Persists first, so the tracking event is dispatched only after the new values have been
        // saved.
        super.save();

        // With false, the save is silent and no usage event is sent.
        if (registerChanged)
        {
            //register user perferences tracking asynch.
            new TrackUserPreferencesChangeEvent(context).dispatchAsynchronously();
        }
    }
}
