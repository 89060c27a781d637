/*
 * Holds, for each status indicator location, one primary StatusClass and a list of secondary ones,
 * set through the add methods and read back by location; verify checks that four locations have a
 * primary entry.
 */
package com.jalteza.domain.status;

import com.jalteza.util.Verify;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatusIndicatorMapping {
    private Map<StatusIndicatorLocation, StatusClass> primaryMap = new HashMap();
    private Map<StatusIndicatorLocation, List<StatusClass>> secondaryMap = new HashMap();

    void addPrimaryMapping(StatusIndicatorLocation statusIndicator, StatusClass statusClass) {
        primaryMap.put(statusIndicator, statusClass);
    }

    void addSecondaryMapping(StatusIndicatorLocation statusIndicator, StatusClass statusClass) {
        // The list is created on first use for a location; later calls append to it, so duplicates
        // are kept in call order.
        List<StatusClass> statusClasses = secondaryMap.get(statusIndicator);
        if (null == statusClasses)
            statusClasses = new LinkedList<StatusClass>();
        statusClasses.add(statusClass);
        secondaryMap.put(statusIndicator, statusClasses);
    }

    StatusClass getPrimaryMapping(StatusIndicatorLocation statusIndicator) {
        StatusClass statusClass;

        statusClass = primaryMap.get(statusIndicator);
        // A location with no primary entry fails this check instead of returning null.
        Verify.state(null != statusClass);

        return statusClass;
    }

    /**
     * Returns null for a location never given a secondary entry, otherwise the stored list itself.
     */
    List<StatusClass> getSecondaryMapping(StatusIndicatorLocation statusIndicator) {
        return secondaryMap.get(statusIndicator);
    }

    void verify() {
        Verify.state(null != getPrimaryMapping(StatusIndicatorLocation.FRESHNESS_INDICATOR));
        Verify.state(null != getPrimaryMapping(StatusIndicatorLocation.CONTROL_INDICATOR));
        Verify.state(null != getPrimaryMapping(StatusIndicatorLocation.BRANCHING_INDICATOR));
        Verify.state(null != getPrimaryMapping(StatusIndicatorLocation.OLD_VERSION_INDICATOR));
    }
}
