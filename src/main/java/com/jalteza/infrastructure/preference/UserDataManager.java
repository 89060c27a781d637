/*
 * Declares the key names for the user-data preference store: install dates, a usage-tracking date,
 * and the auto-update state with its defer time, installing build number, timer and counts.
 */
package com.jalteza.infrastructure.preference;

public interface UserDataManager extends PreferenceManager
{
    String DATE_INSTALL_FIRST = "date.install.first";
    String DATE_INSTALL_CURRENT = "date.install.current";
    String DATE_TRACK_USAGE = "date.track.usage";

    // Auto-Update
    String UPDATE_STATE = "update.state";
    String UPDATE_DEFER_TIME = "update.defer.time";
    String UPDATE_INSTALLING_BUILDNO = "update.installing.buildno";
    String UPDATE_TIMER_MILLIS = "update.timer.millis";
    String UPDATE_COUNT = "update.count";
    String UPDATE_COUNT_POSTPONE = "update.count.postpone";
    
}
