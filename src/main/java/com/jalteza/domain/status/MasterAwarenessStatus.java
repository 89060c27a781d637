/*
 * Computes the master-version awareness notification for a document and its versions, and passes
 * indicator state on to a RatificationFailureStatus built from the same status manager. Version
 * queries read three flags from the document: whether it is a master, whether its latest available
 * master is acknowledged, and whether its latest known master is available. The flags become an
 * index 0 to 7 into a table that the constructor fills once. The chosen row is wrapped with the
 * latest available master version so acknowledgeNotification can acknowledge that version later.
 * Document-level queries ignore the document and return one shared not-significant row, and event
 * queries return a not-significant row whenever proactive display is off.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class MasterAwarenessStatus implements StatusClass {

    private static final Logger logger =
            Logger.getLogger(MasterAwarenessStatus.class);


    private static final StatusRow DEFAULT_STATUS = new StatusRowImpl(null, null, null);

    /**
     * Capacity of the lookup table; rowMapping yields only 0 to 7, so lookups reach only the first
     * eight slots, and initializeVersionNotifactionTable fills all of them.
     */
    private static final int VERSION_NOTIFICATION_ROWS = 16;

    /**
     * Per-instance not-significant row with no string or image, returned for every document-level
     * query whatever the document is.
     */
    private final NotificationRow DOCUMENT_ROW =
        new NotificationRowImpl(this, NotificationRow.NOT_SIGNIFICANT, null, null);

    private NotificationRow[] versionNotificationTable;
    private NotificationRow notSignificantRow;

    /**
     * Delegate that answers getStatusIndicatorState; this class keeps no indicator logic of its
     * own.
     */
    private StatusClass statusStateClass;
    private StatusManagerInternal statusManager;

    /**
     * Main constructor for Class.
     * @param statusManager
     */
    public MasterAwarenessStatus(StatusManagerInternal statusManager) {
        // Must be assigned before initializeVersionNotifactionTable runs, because the table copies
        // this reference into six slots; building the table first would store nulls there.
        this.notSignificantRow =
            new NotificationRowImpl(this, NotificationRow.NOT_SIGNIFICANT, null, null);

        initializeVersionNotifactionTable();

        this.statusManager = statusManager;
        statusStateClass = new RatificationFailureStatus(statusManager);

    }

    /**
     * Sets up this status class to get events from the appropriate
     * message triggers.
     * @param registrar status class registrar
     */
    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar) {
        // Subscribes to two events: a document version being registered and a version's
        // availability changing.
        registrar.registerForRegisterDocumentVersionEvent(this);
        registrar.registerForVersionAvailabilityChangedEvent(this);

    }

    public void registerForStatusIndicator(StatusIndicatorMapping indicatorMapping) {
        // Registers this class as a secondary entry, not a primary one, for the branching
        // indicator that getStatusIndicator returns.
        indicatorMapping.addSecondaryMapping(getStatusIndicator(), this);

    }

    public StatusIndicatorLocation getStatusIndicator() {
        return StatusIndicatorLocation.BRANCHING_INDICATOR;

    }

    public NotificationRow getNotification(DocumentEntity document,
        VersionEntity version) {

        // Only the document is required; a null version selects the document-level row, otherwise
        // the flag-table lookup runs.
        Verify.argument(document != null);

        return null == version ?
                    getDocumentNotification(document) :
                        getVersionNotification(document, version);
    }

    public NotificationRow getNotificationForEvent(DocumentEntity focusDocument,
        VersionEntity focusVersion, DocumentEntity eventDocument,
        VersionEntity eventVersion) {

        Verify.argument(eventDocument != null);
        // A focus document needs a focus version, so the final else branch runs only with no focus
        // document and falls back to the event document.
        Verify.argument(focusDocument == null || focusVersion != null);

        NotificationRow returnVal;

        // With proactive display off, every event gets the shared constant row, whose status class
        // is null, rather than a row from this class.
        if (!statusManager.showProactive()) {
            returnVal = NotificationRow.NOT_SIGNIFICANT_NOTIFICATION;

        } else if (focusVersion != null) {
            // The focus version must belong to the focus document, otherwise the flags read from
            // that document would not describe this version.
            Verify.state(ObjectUtils.equals(focusDocument, focusVersion.getDocument()));
            returnVal = getVersionNotification(focusDocument, focusVersion);

        } else {
            returnVal = getDocumentNotification(eventDocument);

        }

        return returnVal;
    }

    public NotificationRow getPreferenceImmuneNotification(DocumentEntity focusDocument,
        VersionEntity focusVersion, DocumentEntity eventDocument,
        VersionEntity eventVersion) {

        // No separate preference handling: the result is the same as getNotificationForEvent,
        // including the proactive check.
        return getNotificationForEvent(focusDocument, focusVersion, eventDocument, eventVersion);
    }


    /**
     * 'Master' notifications do not care about document, so this next simple
     * method will be the 'generic' notification return.
     */
    public NotificationRow getDocumentNotification(DocumentEntity document) {
        logger.debug("MasterAwarenessDocumentNotification: ");

        return DOCUMENT_ROW;
    }


    public NotificationRow getVersionNotification(
        DocumentEntity document, VersionEntity version) {

        MasterAwarenessNotificationRow notification = null;
        NotificationRow baseRow;
        Verify.argument(document != null);
        Verify.argument(version != null);

        VersionEntity latestAvailableMaster =
            document.getLatestAvailableMasterVersion();
        boolean isLatestReachable = document.isLatestKnownMasterVersionAvailable();

        // If no version is available, we have nothing to report
        if (latestAvailableMaster == null) {
            // Wrapping with a null version makes acknowledgeNotification do nothing for this row.
            notification = new MasterAwarenessNotificationRow(this.notSignificantRow, null);

        } else {
            boolean isMaster = document.isMaster();
            boolean isLatestAcknowledged = document.isLatestAvailableMasterVersionAcknowledged();

            logger.debug("MasterAwarenessVersionNotification: "
                    + "  Master = " + isMaster
                    + "  MA=Ma = " + isLatestAcknowledged
                    + " A = K" + isLatestReachable);

            // Get the base row (that has the display info)
            baseRow = getVersionNotificationRow(isMaster, isLatestAcknowledged, isLatestReachable);
            // Example: a non-master document whose latest available master is unacknowledged and
            // whose latest known master is available maps to index 0+0+1 = 1, the significant
            // VNOTIF_NEWMASTER row with freshness_yes.bmp, wrapped with that master version.
            notification = new MasterAwarenessNotificationRow(baseRow, latestAvailableMaster);

        }

        return notification;
    }

    public StatusRow getStatusIndicatorState(DocumentEntity document,
        VersionEntity version) {

        Verify.argument(document != null);
        Verify.argument(version != null);

        return statusStateClass.getStatusIndicatorState(document, version);

    }

    /**
     * Acknowledage the master version.  This requires first fetching the notification row
     * as a master awareness.
     * @param document     Currently not used.
     * @param version      Currently not used.
     */
    public void acknowledgeNotification(NotificationRow row, DocumentEntity document,
        VersionEntity version) {
        // The row must be a MasterAwarenessNotificationRow as built by getVersionNotification;
        // DOCUMENT_ROW or the shared constant row would fail this cast with a ClassCastException.
        MasterAwarenessNotificationRow masterAwarenessRow =
            (MasterAwarenessNotificationRow) row;

        VersionEntity masterVersion = masterAwarenessRow.getMasterVersion();

        // A null version means no master was available when the row was built, so there is nothing
        // to acknowledge.
        if (null != masterVersion) {

        	// refetch to work on a current copy of the version
            masterVersion = (VersionEntity) masterVersion.refetch();
            masterVersion.acknowledge(false);
        }
    }


    /**
     * This is the meat of the set/get WHAT TO NOTIFY stuff.
     */
    private void initializeVersionNotifactionTable() {
        // Slots are indexed by rowMapping(master, acknowledged, reachable); only a non-master
        // document with an unacknowledged latest master gets a significant row.
        versionNotificationTable = new NotificationRow[VERSION_NOTIFICATION_ROWS];

        // Stored at index 0, where the latest known master is not available.
        NotificationRow newMasterOlder =
            new NotificationRowImpl(this,
                NotificationRow.SIGNIFICANT,
                StatusStringId.VNOTIF_NEWMASTER,
                "freshness_no.bmp");

        // Stored at index 1, where the latest known master is available; same text as index 0,
        // different image.
        NotificationRow newMasterLatest =
            new NotificationRowImpl(this,
                NotificationRow.SIGNIFICANT,
                StatusStringId.VNOTIF_NEWMASTER,
                "freshness_yes.bmp");



        // Display Row Information (master document, latest acknowledged, latest reachable)
        setVersionNotificationRow(newMasterOlder,
            false,
            false,
            false);
        setVersionNotificationRow(newMasterLatest,
            false,
            false,
            true);


        // Indices 2 to 7: an acknowledged latest master, or a master document, never yields a
        // significant row.
        setVersionNotificationRow(notSignificantRow,
            false,
            true,
            false);
        setVersionNotificationRow(notSignificantRow,
            false,
            true,
            true);

        setVersionNotificationRow(notSignificantRow,
            true,
            false,
            false);
        setVersionNotificationRow(notSignificantRow,
            true,
            false,
            true);

        setVersionNotificationRow(notSignificantRow,
            true,
            true,
            false);
        setVersionNotificationRow(notSignificantRow,
            true,
            true,
            true);
    }


    /**
     * Get the NotificationRow for the given flags
     */
    NotificationRow getVersionNotificationRow(boolean isMasterDocument,
        boolean isLatestAvailableMasterVersionAcknowledged,
        boolean isLatestKnownAvailable) {

        // Example: a master document, not acknowledged, with the latest known master available
        // maps to 4 + 0 + 1 = 5, a not-significant slot.
        final int rowIndex = rowMapping(isMasterDocument,
            isLatestAvailableMasterVersionAcknowledged,
            isLatestKnownAvailable);

        assert rowIndex < VERSION_NOTIFICATION_ROWS;
        return versionNotificationTable[rowIndex];
    }


    /**
     * Set the NotificationRow for the given flags
     */
    void setVersionNotificationRow(NotificationRow row,
        boolean isMasterDocument,
        boolean isLatestAvailableMasterVersionAcknowledged,
        boolean isLatestKnownAvailable) {

        // Uses the same flag-to-index mapping as the getter, so the row set for a combination is
        // exactly the one read back for it.
        final int rowIndex = rowMapping(isMasterDocument,
            isLatestAvailableMasterVersionAcknowledged,
            isLatestKnownAvailable);

        assert rowIndex < VERSION_NOTIFICATION_ROWS;
        versionNotificationTable[rowIndex] = row;
    }


    /**
     * Get the array index of the given set of flags
     */
    int rowMapping(boolean four, boolean two, boolean one) {
        // Encodes the three flags as a 3-bit number, with the first worth 4, the second 2 and the
        // third 1, giving 0 to 7; for example (false, true, true) gives 3.
        int total = 0;

        if (four) {
            total += 4;
        }
        if (two) {
            total += 2;
        }
        if (one) {
            total += 1;
        }
        return total;
    }



    public String toString() {
        return "Master Awareness Status Class";
    }

/**
 * Wraps a table row, forwards all display data to it, and adds the master version that
 * acknowledgeNotification acknowledges; the version may be null but the base row may not.
 */
public static class MasterAwarenessNotificationRow
        implements NotificationRow {

    private VersionEntity masterVersion;
    private NotificationRow baseRow;


    /**
     * Standard constructor
     * @param baseRow
     * @param masterVersion
     */
    public MasterAwarenessNotificationRow(
            NotificationRow baseRow,
            VersionEntity masterVersion) {

        Verify.argument(baseRow != null);

        this.baseRow = baseRow;
        this.masterVersion = masterVersion;
    }


    public VersionEntity getMasterVersion() {
        return this.masterVersion;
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
