package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;

import java.util.List;

/**
 * Status class that notifies the user when a new alternate has been received
 * but the user has not seen it.
 */
public class NewAlternateKnownNotSeenStatus implements StatusClass {

    private StatusManagerInternal statusManager;


    /**
     * The manager is read only to check showProactive.
     */
    public NewAlternateKnownNotSeenStatus(StatusManagerInternal statusManager) {
        this.statusManager = statusManager;
    }


    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar) {
        // This is the only trigger this class reacts to.
        registrar.registerForDocumentKnownChangedEvent(this);
    }



    /**
     * This is left empty, so no indicator is mapped and getStatusIndicator returns null.
     */
    public void registerForStatusIndicator(
            StatusIndicatorMapping indicatorMapping) {
    }

    public StatusIndicatorLocation getStatusIndicator() {
        return null;
    }



    /**
     * Return a notification row.
     * @see com.jalteza.domain.status.StatusClass#getNotification()
     */
    public NotificationRow getNotification(DocumentEntity document,
            VersionEntity version) {

        // A new non-significant row is returned on every call, whatever the arguments.
        return new NotificationRowImpl(this, NotificationRow.NOT_SIGNIFICANT,
                null, null);
    }



    public NotificationRow getNotificationForEvent(
        DocumentEntity focusDocument,
        VersionEntity focusVersion,
        DocumentEntity eventDocument,
        VersionEntity eventVersion) {

        NotificationRow notification = null;

        if (this.statusManager.showProactive()) {
            // The event document is dereferenced here, so it must be non-null whenever proactive
            // display is on.
            if (eventDocument.isAlternate()) {
                List versions = eventDocument.getVersions();
                // The notice applies only while the alternate has exactly one version and it is
                // unseen. An empty list stops at the size check, so get(0) is not reached.
                if (versions.size() == 1 &&
                        !((VersionEntity) versions.get(0)).hasBeenSeen()) {

                    notification =
                             new NotificationRowImpl(this,
                                 NotificationRow.SIGNIFICANT,
                                 StatusStringId.DNOTIF_NEW_ALT_KNOWN_NOTSEEN,
                                 null);
                }
            }
        }

        // Never returns null. A fresh non-significant row is built for each non-matching case.
        if (notification == null) {
            notification = new NotificationRowImpl(this, NotificationRow.NOT_SIGNIFICANT,
                null, null);
        }

        return notification;
        /**
         * If showProactive is false, return a blank row.
         * If this document is not an alternate, return a blank row.
         * If this document has more than one version or its only version
         * has been seen, return a blank row.
         * Otherwise, return the 'new alternate notification'.
         */
    }



    public NotificationRow getPreferenceImmuneNotification(
        DocumentEntity focusDocument,
        VersionEntity focusVersion,
        DocumentEntity eventDocument,
        VersionEntity eventVersion) {

        // The preference-immune path never reports this status, so it appears only when
        // showProactive allows.
        return new NotificationRowImpl(this, NotificationRow.NOT_SIGNIFICANT,
                null, null);
    }



    /**
     * Alternate Known Not Seen has no StatusIndicator; this method returns
     * an empty status row.
     *
     * @see com.jalteza.domain.status.StatusClass#getStatusIndicatorState()
     */
    public StatusRow getStatusIndicatorState(DocumentEntity document,
            VersionEntity version) {

        return new StatusRowImpl(null, null, null);
    }

    public void acknowledgeNotification(NotificationRow row, DocumentEntity document,
        VersionEntity version) {

        // Do Nothing; there is nothing to acknowledge for this status.
    }

}
