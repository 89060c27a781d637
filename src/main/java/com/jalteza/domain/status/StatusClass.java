/*
 * Contract each status class meets: register for trigger events and an indicator location, supply
 * notification rows for a document, version or event, supply the indicator's status row, and
 * handle acknowledgement of its notifications.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;

public interface StatusClass {
    void registerForTriggerEvents(StatusTriggerEventRegistrar registrar);
    void registerForStatusIndicator(StatusIndicatorMapping indicatorMapping);
    StatusIndicatorLocation getStatusIndicator();
    NotificationRow getNotification(DocumentEntity document,
                                    VersionEntity version);

    /**
     * Focus parameters name what is being viewed and event parameters what changed;
     * RatificationFailureStatus picks its row by comparing the two documents.
     */
    NotificationRow getNotificationForEvent(DocumentEntity focusDocument,
            VersionEntity focusVersion, DocumentEntity eventDocument, VersionEntity eventVersion);

    NotificationRow getPreferenceImmuneNotification(DocumentEntity focusDocument, VersionEntity focusVersion,
            DocumentEntity eventDocument, VersionEntity eventVersion);

    StatusRow getStatusIndicatorState(DocumentEntity document, VersionEntity version);

    void acknowledgeNotification(NotificationRow notification, DocumentEntity document, VersionEntity version);

}
