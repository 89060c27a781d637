/*
 * Produces older-version notifications for the old-version indicator, and only through
 * getPreferenceImmuneNotification; the regular and event queries return null, and it subscribes to
 * no trigger events. The constructor fills a two-column decision table keyed by two flags: whether
 * the focus version is the event document's latest known version, and whether that latest known
 * version is reachable. When the focus and event documents match, the flags pick a row from the
 * table; otherwise the row is the shared not-significant constant. Either way the row is wrapped
 * with the event document's latest reachable and latest known versions.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.util.DecisionTable;
import com.jalteza.util.ObjectUtils;

public class OlderVersionStatus implements StatusClass {

    private static final int PREFERENCE_IMMUNE_COLS = 2;

    private static final boolean LATEST_KNOWN = true;
    private static final boolean NOT_LATEST_KNOWN = false;

    private static final boolean LATEST_KNOWN_REACHABLE = true;
    private static final boolean LATEST_KNOWN_NOT_REACHABLE = false;

    /**
     * Column order is: the focus version is latest known, then the latest known version is
     * reachable; each of the four combinations has a row.
     */
    private DecisionTable preferenceImmuneVersionTable;


    /**
     * Builds the decision table mapping (latest known, latest known reachable)
     * to a notification row.
     */
    public OlderVersionStatus(StatusManagerInternal statusManager) {

        // Used for both reachability values, so being on the latest known version is never
        // significant.
        NotificationRow latest = new NotificationRowImpl(this,
                NotificationRow.NOT_SIGNIFICANT,
                null, null);

        NotificationRow notLatest_Y = new NotificationRowImpl(this,
                NotificationRow.SIGNIFICANT,
                StatusStringId.VNOTIF_Y, "freshness_no.bmp");

        // Example: an older focus version whose latest known version is not reachable gives flags
        // (false, false) and selects this VNOTIF_N row; if it is reachable, the VNOTIF_Y row is
        // selected instead.
        NotificationRow notLatest_N = new NotificationRowImpl(this,
                NotificationRow.SIGNIFICANT,
                StatusStringId.VNOTIF_N, "freshness_no.bmp");


        preferenceImmuneVersionTable = new DecisionTable(PREFERENCE_IMMUNE_COLS);
        preferenceImmuneVersionTable.addRow(new boolean[] {LATEST_KNOWN, LATEST_KNOWN_REACHABLE}, latest);
        preferenceImmuneVersionTable.addRow(new boolean[] {NOT_LATEST_KNOWN, LATEST_KNOWN_REACHABLE}, notLatest_Y);

        preferenceImmuneVersionTable.addRow(new boolean[] {LATEST_KNOWN, LATEST_KNOWN_NOT_REACHABLE}, latest);
        preferenceImmuneVersionTable.addRow(new boolean[] {NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_REACHABLE}, notLatest_N);

    }


    /**
     * This is a 'background' class, so it doesn't ever use this.
     */
    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar) {
    }

    /**
     * This is primary for the 'older version' indicator.
     */
    public void registerForStatusIndicator(
            StatusIndicatorMapping indicatorMapping) {
        // Registers as the primary entry for OLD_VERSION_INDICATOR.
        indicatorMapping.addPrimaryMapping(getStatusIndicator(), this);
    }

    public StatusIndicatorLocation getStatusIndicator() {
        return StatusIndicatorLocation.OLD_VERSION_INDICATOR;
    }



    public NotificationRow getNotification(DocumentEntity document,
            VersionEntity version) {

        // No row for plain queries; rows come only from getPreferenceImmuneNotification.
        return null;
    }




   public NotificationRow getNotificationForEvent(
            DocumentEntity focusDocument,
            VersionEntity focusVersion,
            DocumentEntity eventDocument,
            VersionEntity eventVersion) {
       return null;
   }
   
    public NotificationRow getPreferenceImmuneNotification(
        DocumentEntity focusDocument,
        VersionEntity focusVersion,
        DocumentEntity eventDocument,
        VersionEntity eventVersion) {


        // Kept when the focus and event documents differ; eventDocument is read on every path
        // below, so it must not be null.
        NotificationRow baseRow = NotificationRow.NOT_SIGNIFICANT_NOTIFICATION;

        /*
         * There is no 'significant' notification for an older version
         * until the event document is the user 'focus'
         */
        if (ObjectUtils.equals(focusDocument, eventDocument)) {

            final boolean isVersionLatestKnown =
                eventDocument.isVersionLatestKnown(focusVersion);

            final boolean isLatestKnownAvailable =
                eventDocument.isLatestKnownVersionReachable();

            // The array order must match the table columns, with the version flag first and
            // reachability second.
            baseRow =
                (NotificationRow) preferenceImmuneVersionTable.getOutput(
                        new boolean[] {
                            isVersionLatestKnown,
                            isLatestKnownAvailable
                        }
                    );
        }



        /*
         * Wrap the base row together with the latest reachable and
         * latest known versions of the event document.
         */
        return new OldVersionNotificationRow(baseRow,
                eventDocument.getLatestReachableVersion(),
                eventDocument.getLatestKnownVersion());

    }


    public StatusRow getStatusIndicatorState(DocumentEntity document,
            VersionEntity version) {

        // Returns a new row with all three values null on each call.
        return new StatusRowImpl(null, null, null);
    }



    public void acknowledgeNotification(NotificationRow row, DocumentEntity document,
        VersionEntity version) {
        
    }



    /**
     * Notification row that also carries the latest available and
     * latest known versions.
     */
    private static class OldVersionNotificationRow implements NotificationRow {

        private VersionEntity latestAvailable;
        private VersionEntity latestKnown;
        private NotificationRow baseRow;

        /**
         * Both version references may be null; all display calls go to baseRow.
         */
        OldVersionNotificationRow(NotificationRow baseRow,
                VersionEntity latestAvailable,
                VersionEntity latestKnown) {

            this.baseRow = baseRow;
            this.latestAvailable = latestAvailable;
            this.latestKnown = latestKnown;
        }


        /**
         * Package-private accessors for the versions stored with the row.
         */
        VersionEntity getlatestKnown() {
            return this.latestKnown;
        }

        VersionEntity getlatestAvailable() {
            return this.latestAvailable;
        }

        public boolean isSignificant() {
            return baseRow.isSignificant();
        }
        public StatusStringId getStringId() {
            return baseRow.getStringId();
        }
        public StatusClass getStatusClass() {
            return baseRow.getStatusClass();
        }
        public String getImageId() {
            return baseRow.getImageId();
        }
        public String toString() {
            return baseRow.toString();
        }
    }

}
