/*
 * Adds two values to the shared status data kept by StatusBaseImpl: the indicator location this
 * state describes and whether that indicator is enabled; the other StatusIndicatorState methods
 * are inherited.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.resource.ResourceService;

/** Concrete class providing state for the status indicators. */
public class StatusIndicatorStateImpl extends StatusBaseImpl implements StatusIndicatorState {
	/**
	 * Both values are fixed by the constructor; there are no setters.
	 */
	private boolean isEnabled;
	private StatusIndicatorLocation statusIndicator;
	
	public StatusIndicatorStateImpl(StatusRow statusRow, NotificationRow notificationRow, DocumentEntity document, VersionEntity version, OsFileEntity file, StatusClass statusClass, Context context, ResourceService resourceService, boolean isEnabled, StatusIndicatorLocation statusIndicator) {
		super(statusRow, notificationRow, document, version, context, resourceService);
		this.isEnabled = isEnabled;
		this.statusIndicator = statusIndicator;
	}

    public StatusIndicatorLocation getStatusIndicatorLocation() {
        return statusIndicator;
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
}
