package com.jalteza.domain.status;

import com.jalteza.infrastructure.resource.ResourceString;

import org.eclipse.swt.graphics.GC;

/** Returns the state of the status indicators for the current version */
public interface StatusIndicatorState {
    /** Returns the tooltip for the status indicator state */
    ResourceString getToolTip();

    /** Returns the tooltip for the status indicator state for the specified graphics context */
    ResourceString getToolTip(GC gc);

    /** Returns the id of the image to use */
    String getImageId();

    /**
     * Id of the status image, kept apart from the id returned by getImageId.
     */
    String getStatusImageId();

    /** Returns the status indicator for the state */
    StatusIndicatorLocation getStatusIndicatorLocation();

    /** Returns true if the status indicator is enabled */
    boolean isEnabled();

    /**
     * String id whose resource keys supply the tooltip and the other texts.
     */
    StatusStringId getStringId();

    /**
     * Argument passed on when resource texts are evaluated.
     */
    Object getEvalArg();
}
