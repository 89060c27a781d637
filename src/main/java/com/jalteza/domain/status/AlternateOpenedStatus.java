/*
 * Supplies a single notification, and only through the preference-immune path: when the event
 * version is the latest available one of a document whose master is another document, a shared
 * significant row is returned, otherwise a fresh not-significant row. The ordinary notification
 * methods return null, no trigger events are registered, acknowledgement does nothing and the
 * indicator state is an empty status row.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;

/**
 * Gives a preference immune notification when the latest available version
 * of an alternate (a document that is not its own master) is opened.
 */
public class AlternateOpenedStatus implements StatusClass
{
    /**
     * Created once per instance and returned on every positive check, so callers get the same row
     * object each time.
     */
    NotificationRow openAlternate = 
        new NotificationRowImpl(this, true, StatusStringId.VNOTIF_LATEST_ALT, "freshness_yes.bmp");


    /**
     * @see com.jalteza.domain.status.StatusClass#registerForTriggerEvents(StatusTriggerEventRegistrar)
     */
    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar)
    {
    }

    /**
     * The status manager argument is accepted but not kept.
     */
    public AlternateOpenedStatus(StatusManagerInternal statusManager)
    {
    }

    /**
     * @see com.jalteza.domain.status.StatusClass#registerForStatusIndicator(StatusIndicatorMapping)
     */
    public void registerForStatusIndicator(StatusIndicatorMapping indicatorMapping)
    {
        // Registered as the primary class for the alternate-version-opened indicator.
        indicatorMapping.addPrimaryMapping(getStatusIndicator(), this);
    }
    
    /**
     * @see com.jalteza.domain.status.StatusClass#getStatusIndicator()
     */
    public StatusIndicatorLocation getStatusIndicator()
    {
        return StatusIndicatorLocation.ALT_VERSION_OPENED_INDICATOR;
    }

    
    
    /**
     * @see com.jalteza.domain.status.StatusClass#getNotification(DocumentEntity, VersionEntity)
     */
    public NotificationRow getNotification(DocumentEntity document,
                                           VersionEntity version)
    {
        // Returns null rather than a row object, so this class yields nothing on the ordinary
        // notification path.
        return null;
    }

    /**
     * @see com.jalteza.domain.status.StatusClass#getNotificationForEvent(DocumentEntity, VersionEntity, DocumentEntity, VersionEntity)
     */
    public NotificationRow getNotificationForEvent(DocumentEntity focusDocument,
                                                   VersionEntity focusVersion,
                                                   DocumentEntity eventDocument,
                                                   VersionEntity eventVersion)
    {
        return null;
    }

    /**
     * @see com.jalteza.domain.status.StatusClass#getPreferenceImmuneNotification(DocumentEntity, VersionEntity, DocumentEntity, VersionEntity)
     */
    public NotificationRow getPreferenceImmuneNotification(DocumentEntity focusDocument,
                                                           VersionEntity focusVersion,
                                                           DocumentEntity eventDocument,
                                                           VersionEntity eventVersion)
    {
        // eventDocument must be non-null, since it is dereferenced at once; a document equal to
        // its own master counts as a master, anything else as an alternate.
        boolean isAlternateOpened =
            !(eventDocument.equals(eventDocument.getMaster()));
        
        boolean isVersionLatestAvailable =
            eventDocument.isVersionLatestAvailable(eventVersion);
        
        // Both conditions must hold: an older version of an alternate, or the latest version of a
        // master, gives a not-significant row.
        if(isVersionLatestAvailable && isAlternateOpened)
        {
            return openAlternate;
        }
        else
        {
            return new NotificationRowImpl(this, false, null, null);
        }
    }
    
    
    
    /**
     * @see com.jalteza.domain.status.StatusClass#getStatusIndicatorState(DocumentEntity, VersionEntity)
     */
    public StatusRow getStatusIndicatorState(DocumentEntity document, VersionEntity version)
    {
        // Returns a new empty row with all three fields null on every call.
        return new StatusRowImpl(null, null, null);
    }

    
    /**
     * @see com.jalteza.domain.status.StatusClass#acknowledgeNotification(NotificationRow, DocumentEntity, VersionEntity)
     */
    public void acknowledgeNotification(NotificationRow row,
                                        DocumentEntity document,
                                        VersionEntity version)
    {
    }
}
