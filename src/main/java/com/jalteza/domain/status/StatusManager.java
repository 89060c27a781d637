package com.jalteza.domain.status;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/** Maintains status manager state and provides the state of the status indicators. */
public interface StatusManager extends ManagedLifeCycle {
    /** Returns the state of the given status indicator for the selected version */
    public StatusIndicatorState getStatusIndicatorState(StatusIndicatorLocation statusIndicator, VersionEntity selected);

    /** Indicates that an indicator was selected by the user */
    public void statusIndicatorSelected(StatusIndicatorLocation indicator, VersionEntity selected);
}
