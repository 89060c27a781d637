package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.util.DecisionTable;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Responsible for computing the freshness status of a document or version.
 */
public class FreshnessStatus implements StatusClass {
    
    private static final Logger logger = Logger.getLogger(FreshnessStatus.class);
    
// Decision Table column sizes.
    private static final int VERSION_STATUS_COLS = 2;
    /**
     * Each value is the number of boolean inputs per row. A table with n columns has 2^n input
     * combinations, so 5 columns give 32 rows and 3 columns give 8.
     */
    private static final int VERSION_NOTIFICATION_COLS = 5;
    private static final int DOCUMENT_NOTIFICATION_COLS = 3;
    
    
// Decision Table input column properties.
    private final static boolean LATEST_KNOWN = true;
    private final static boolean NOT_LATEST_KNOWN = false;

    /**
     * Each pair below names the true and false values of one table column, so the rows read as
     * conditions rather than bare booleans.
     */
    private final static boolean LATEST_AVAIL_ACKNOWLEDGED = true;
    private final static boolean LATEST_AVAIL_NOT_ACKNOWLEDGED = false;

    private final static boolean EXPECTED_LATEST_KNOWN = true;
    private final static boolean EXPECTED_NOT_LATEST_KNOWN = false;

    private final static boolean LATEST_KNOWN_AVAIL = true;
    private final static boolean LATEST_KNOWN_PREDECESSOR_LATEST_SEEN = true;
    private final static boolean LATEST_KNOWN_PREDECESSOR_NOT_LATEST_SEEN = false;
    private final static boolean LATEST_KNOWN_NOT_AVAIL = false;

    // True if the latest known version has the same author as the expected latest known version ("V=N").
    private final static boolean EXPECTED_AUTHOR = true;   
    private final static boolean NOT_EXPECTED_AUTHOR = false;

    
// Decision Tables used for computing status.
    private DecisionTable versionStatusTable;
    private DecisionTable versionNotificationTable; 
    private DecisionTable documentNotificationTable;
    
    private StatusManagerInternal statusManager;
        
    public FreshnessStatus(StatusManagerInternal statusManager) {
        
        // The table builders read no field, so they may run before statusManager is assigned.
        // statusManager must be set before the notification methods run, because they call
        // statusManager.showProactive().
        initializeVersionStatusTable();
        initializeVersionNotifactionTable();
        initializeDocumentNotificationTable();
        
        // The manager is only read through showProactive(), which gates every notification lookup.
        this.statusManager = statusManager;
        
    }
    
    /**
     * Acknowledges the notification for the document and version by indicating
     * that the latestAvailable version was seen.
     * <b>Side-Effect</b> - the acknowledged properties of the versions are set.
     */
    public void acknowledgeNotification(NotificationRow row, DocumentEntity document, VersionEntity version) {

        // Only rows built by this class carry the versions. Any other NotificationRow type fails
        // this cast with a ClassCastException, and the document and version arguments are never
        // read.
        FreshnessNotificationRow freshnessRow = (FreshnessNotificationRow) row;
        
        // The version info passed in to this method can be stale - all we care about
        // are the versions for in the freshnessrow.
        VersionEntity latestKnown = freshnessRow.getlatestKnown();
        VersionEntity latestAvailable = freshnessRow.getlatestAvailable();
        
        if (null != latestKnown) {
            // Acknowledge the entity returned by refetch(), not the instance captured in the row
            // when the notification was computed.
            latestKnown = (VersionEntity) latestKnown.refetch();
            latestKnown.acknowledge(false);
        }
        // Skip latestAvailable when it has the same id as latestKnown, so one version is refetched
        // and acknowledged only once. A row from getDocumentNotification built while proactive
        // notifications were off carries both versions as null, and then nothing is acknowledged.
        if (null != latestAvailable && (null == latestKnown || !latestKnown.getId().equals(latestAvailable.getId()))) {
            latestAvailable = (VersionEntity)latestAvailable.refetch();
            latestAvailable.acknowledge(false);
        }

    } 

    /**
     * Checks is the Freshness Status is valid for the document, version pair.
     * <p/>
     * Always valid.
     */
    public boolean isValid() {
        return true;
    }
    
    
    /**
     * <p>Computes the notification for a document, or for a version of the
     * document when a version is given.
     * @return FreshnessNotificationRow.
     */
    public NotificationRow getNotification(DocumentEntity document, VersionEntity version) {
        
        // A null version selects the document-level notification. Otherwise the version-level one
        // is used, which also requires a non-null document.
        return (null == version) ? getDocumentNotification(document) : getVersionNotification(document, version);

    }

    /**
     * Computes the notification for an event and pairs it with the latest
     * available and latest known versions of the event document.
     * <p>
     * Unless proactive notifications are shown, the notification is not significant.
     *
     * @return NotificationRow.
     */
    public NotificationRow getPreferenceImmuneNotification(
                DocumentEntity focusDocument,
                VersionEntity focusVersion,
                DocumentEntity eventDocument,
                VersionEntity eventVersion) {

                Verify.argument(eventDocument != null);
                // A focus document requires a focus version. A null focus document is accepted
                // with or without a focus version.
                Verify.argument(focusDocument == null || focusVersion != null);
                
                NotificationRow baseRow = new NotificationRowImpl(this, false, null, null);
                
                // The proactive preference still decides significance here. The latest reachable
                // and latest known versions are attached whether or not the preference is on,
                // unlike getDocumentNotification.
                if (statusManager.showProactive()) {

                    baseRow = getNotificationForEvent(focusDocument, focusVersion, eventDocument, eventVersion);
                    
                }
                
                return new FreshnessNotificationRow(
                            baseRow,
                            eventDocument.getLatestReachableVersion(),
                            eventDocument.getLatestKnownVersion());

    }

    /**
     *<p>Computes the notification for an event.  If the event concerns the
     *   focus document, the notification for the focus version is returned;
     *   otherwise the notification for the event document.
     *
     * @return NotificationRow.
     */
    public NotificationRow getNotificationForEvent(DocumentEntity focusDocument, VersionEntity focusVersion, DocumentEntity eventDocument, VersionEntity eventVersion) {

        Verify.argument(eventDocument != null);
        Verify.argument(focusDocument == null || focusVersion != null);
        
        // An event on the focus document is judged against the focus version. An event on any
        // other document gets the document-level notification.
        if (ObjectUtils.equals(focusDocument, eventDocument)) {
             return getVersionEventNotification(focusDocument, focusVersion);
        } else {
             return getDocumentNotification(eventDocument);
        }
    } 
    


    
    /**
     * <p>Computes a notification for a document.  
     * <b>PRECONDITION - document is not null</b>
     *
     * @return FreshnessNotificationRow.
     */
    public NotificationRow getDocumentNotification(DocumentEntity document) {

        Verify.argument(document != null);

// Local Variables.
        VersionEntity latestAvailable = null;
        VersionEntity latestKnown = null;
        NotificationRow baseRow = new NotificationRowImpl(this, false, null, null);

        if (statusManager.showProactive()) {

            boolean isLatestAvailableVersionAcknowledged = document.isLatestAvailableVersionAcknowledged();
            boolean isLatestKnownAvailable = document.isLatestKnownVersionReachable();
            // This is the K=k column of the document table. It only changes the result when the
            // latest known version is not reachable.
            boolean isLatestKnownPredecessorLatestSeen = document.isLatestKnownPredecessorLatestSeen();

            latestAvailable = document.getLatestReachableVersion();
            latestKnown = document.getLatestKnownVersion();


            logger.debug("FreshnessDocumentNotification  a=A = " + isLatestAvailableVersionAcknowledged + "  A=K = " + isLatestKnownAvailable);
            baseRow = getDocumentNotificationRow(
                    isLatestAvailableVersionAcknowledged,
                    isLatestKnownAvailable,
                    isLatestKnownPredecessorLatestSeen);
            
        }

        // When proactive notifications are off, both versions stay null, so the returned row is
        // not significant and acknowledging it touches no version.
        return new FreshnessNotificationRow(baseRow, latestAvailable, latestKnown);
        

    }
    
    /**
     *<p>Computes a notification for a version event.  <b>PRECONDITIONS</b>
     *<ol>
     *<li>the focusDocument and eventDocument are the same
     *<li>the focusDocument, focusVersion and eventDocument are not null.
     *</ol>
     * <BR>
     * This method keys off of the ProactiveNotifications
     * preference, and will return a non-significant row unless that
     * preference is active.
     *
     * @return FreshnessNotificationRow.
     */
    private NotificationRow getVersionEventNotification(DocumentEntity document, VersionEntity version) {
        
        assert document != null;
        assert version != null;
        
        NotificationRow baseRow = getVersionNotification(document, version);
        
        // getVersionNotification already returns a FreshnessNotificationRow holding versions from
        // these same two calls. This wraps it once more, and acknowledgeNotification reads the
        // outer row's versions.
        return new FreshnessNotificationRow(baseRow, document.getLatestReachableVersion(), document.getLatestKnownVersion());

    }

   /**
     *<p>Computes a notification for a given document and version.
     *<b>PRECONDITIONS</b><ol>
     *<li> <code>document</code> is not null.
     *<li> <code>version</code> is not null.
     *</ol>
     *<b>POSTCONDITIONS</b>.
     * <ul>
     * <li><b>Return.latestAvailable</b> = <code>document.getLatestReachableVersion()</code>.
     * <li><b>Return.latestKnown</b> = <code>document.getLatestKnownVersion()</code>
     * </ul>
     *
     * @return FreshnessNotificationRow.
     */
    private NotificationRow getVersionNotification(DocumentEntity document, VersionEntity version) {

    Verify.argument(document != null);
    Verify.argument(version != null);

// Local Variables.
        boolean isLatestAvailableVersionAcknowledged = document.isLatestAvailableVersionAcknowledged();
        boolean isVersionExpectedLatestKnown = document.isVersionExpectedLatestKnown(version);
        // V=K means the version is the latest known one. V=k means it is the version expected to
        // be latest known.
        boolean isVersionLatestKnown  = document.isVersionLatestKnown(version);        // V=K
        boolean isLatestKnownAvailable = document.isLatestKnownVersionReachable();     // A=K

        boolean isExpectedAuthor = isExpectedAuthor(document);

        VersionEntity latestKnown;
        VersionEntity latestAvailable;

        latestAvailable = document.getLatestReachableVersion();
        latestKnown = document.getLatestKnownVersion();

        logger.debug("FreshnessVersionNotification:   a=A = " + isLatestAvailableVersionAcknowledged +
                            "  V=k = " + isVersionExpectedLatestKnown +
                            "  V=K = " + isVersionLatestKnown +
                            "  A=K = " + isLatestKnownAvailable +
                            "  V=N = " + isExpectedAuthor
                            );

        // The flags and versions are computed and logged even when proactive notifications are
        // off. Only the table lookup is skipped, so the row still carries both versions.
        NotificationRow baseRow = new NotificationRowImpl(this, false, null, null);
        
        if (statusManager.showProactive()) {
        
            baseRow = getVersionNotificationRow(
                    isLatestAvailableVersionAcknowledged,
                    isVersionExpectedLatestKnown,
                    isVersionLatestKnown,
                    isLatestKnownAvailable,
                    isExpectedAuthor);
            
        }
        
        return new FreshnessNotificationRow(baseRow, latestAvailable, latestKnown);
    }

    
    /**
     * Checks that the AUTHOR of the latest known version matches the
     * AUTHOR of the expected latest known version.  This is used to issue the
     * new author proactive notification.
     *
     * <b>PRECONDITIONS</b>
     * <ol>
     * <li><b>document</b> is not null.
     * </ol>
     *
     * @return boolean - TRUE if both versions exist and have the same author.
     */
    private boolean isExpectedAuthor(DocumentEntity document) {
        
        assert document != null;

        VersionEntity expectedLatestKnownVersion = document.getExpectedLatestKnownVersion();
        VersionEntity actualLatestKnownVersion = document.getLatestKnownVersion();
        
        // A missing version counts as a different author (V=N false). That can select newAuthor
        // once the latest available version is acknowledged and the version is neither the
        // expected latest known nor the latest known.
        if (expectedLatestKnownVersion == null || actualLatestKnownVersion == null) {
            return false;
        }
       
        return ObjectUtils.equals(actualLatestKnownVersion.getAuthorId(), expectedLatestKnownVersion.getAuthorId());
 
    }    
    
    /**
     * <p>Computes the freshness status of a version, from whether it is the
     * latest known version (V=K) and whether the latest known version is
     * reachable (A=K).
     * @return StatusRow.
     */
    public StatusRow getStatusIndicatorState(DocumentEntity document,
                                             VersionEntity version) {

        Verify.argument(document != null);
        Verify.argument(version != null);
        
        // Unlike the notification methods, the status indicator does not depend on the proactive
        // preference.
        boolean isVersionLatestKnown = document.isVersionLatestKnown(version);      // V=K

        boolean isLatestKnownAvailable = document.isLatestKnownVersionReachable();  // A=K


        logger.debug("FreshnessStatus:  V=K = " + isVersionLatestKnown + "  A=K = " + isLatestKnownAvailable);

        return getVersionStatusRow(isVersionLatestKnown, isLatestKnownAvailable);

    }

    /**
     * Registers itself for the following trigger events:
     * <ol>
     * <li>the register document version event - which happens
     * whenever a new version is registered for the document.
     * <li>the version availability changed event - which happens
     * when the availability of a version changes.
     * </ol>
     */
    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar) {
        registrar.registerForRegisterDocumentVersionEvent(this);
        registrar.registerForVersionAvailabilityChangedEvent(this);
    }

    /**
     * Registers itself as the primary status for the Freshness
     * status indicator.
     */
    public void registerForStatusIndicator(StatusIndicatorMapping indicatorMapping) {
        indicatorMapping.addPrimaryMapping(getStatusIndicator(), this);
    }


    
    /**
     * Returns the location of the freshness status indicator.
     */
    public StatusIndicatorLocation getStatusIndicator() {
        return StatusIndicatorLocation.FRESHNESS_INDICATOR;
    }
    
        
// Specialized TableRows.
//
    /**
     *<p>Notification row with the additional properties of <code>latestAvailable</code>
     *and <code>latestKnown</code>, which are acknowledged when the
     *notification is acknowledged.
     */
    public static class FreshnessNotificationRow implements NotificationRow  {

        /**
         * Every NotificationRow method delegates to baseRow, so it must not be null. This class
         * only adds the two versions, for acknowledgeNotification to read.
         */
        private NotificationRow baseRow;
        private VersionEntity latestAvailable;
        private VersionEntity latestKnown;

        /**
         * Constructs a Freshness Notification row from a base row.  This
         * provides the latestAvailable and latestKnown information.
         */
        public FreshnessNotificationRow(NotificationRow baseRow, VersionEntity latestAvailable, VersionEntity latestKnown) {
            this.baseRow = baseRow;
            this.latestAvailable = latestAvailable;
            this.latestKnown = latestKnown;
        }

        VersionEntity getlatestKnown() {
            return latestKnown;
        }

        VersionEntity getlatestAvailable() {
            return latestAvailable;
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

// Status TableRow and Decision Table initialization.
//
    
    /**
     * Initializes the version status table.  This table determines the versionStatus.
     *<pre>
     *  V=K     A=K       Status
     * --------------------------
     *  +       +         latest
     *  -       +         olderY
     *  -       -         olderN
     *  +       -         latest
     *
     * </pre>  
     */
    private void initializeVersionStatusTable() {
        versionStatusTable = new DecisionTable(VERSION_STATUS_COLS);

        StatusRow latest = new StatusRowImpl(StatusStringId.LATEST, "freshness_yes.bmp", "freshness_yes_popup.bmp");
        StatusRow olderY = new StatusRowImpl(StatusStringId.OLDER_Y, "freshness_no.bmp", "freshness_no_popup.bmp");
        StatusRow olderN = new StatusRowImpl(StatusStringId.OLDER_N, "freshness_no.bmp", "freshness_no_popup.bmp");

        // V=+, A=+
        versionStatusTable.addRow(new boolean[]{LATEST_KNOWN, LATEST_KNOWN_AVAIL}, latest);
        
        // V=-, A=+, v is older and latest known is available
        versionStatusTable.addRow(new boolean[]{NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL}, olderY);

        // V=-, A=-, v is older and latest known is not available
        versionStatusTable.addRow(new boolean[]{NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL}, olderN);

        // V=+, A=-
        versionStatusTable.addRow(new boolean[]{LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL}, latest);
    }

    StatusRow getVersionStatusRow(boolean isVersionLatestKnown, boolean isLatestKnownAvailable) {
        // The input order must match the columns of the rows added in
        // initializeVersionStatusTable: V=K first, then A=K.
        return ((StatusRow) versionStatusTable.getOutput(new boolean[]{isVersionLatestKnown, isLatestKnownAvailable}));
    }

    /*
     * Initializes the Version Notification table.
     *
     * Columns:
     *  a=A   latest available version acknowledged.
     *  V=k   version is the expected latest known version.
     *  V=K   version is the latest known version.
     *  A=K   latest known version is available.
     *  V=N   latest known version has the expected author.
     */
    private void initializeVersionNotifactionTable() {
        versionNotificationTable = new DecisionTable(VERSION_NOTIFICATION_COLS);

        // These row instances are shared by every lookup. Per-call versions are attached by
        // wrapping them in FreshnessNotificationRow.
        NotificationRow notSignificant = new NotificationRowImpl(this, false, null, null);
        NotificationRow arrivalOlder = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_ARRIVAL_OLDER, "freshness_no.bmp");
        NotificationRow arrivalLatest = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_ARRIVAL_LATEST, "freshness_yes.bmp");
        NotificationRow older = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_OLDER, "freshness_no.bmp");
        NotificationRow newAuthor = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_NEW_AUTHOR, "freshness_no.bmp");

        // The rows cover all 32 combinations of the five inputs, in the column order that
        // getVersionNotificationRow uses. While the latest available version is unacknowledged,
        // A=K picks the result: true gives arrivalLatest and false gives arrivalOlder. The
        // exception is V=k true with V=K false and A=K false, which gives older. Once it is
        // acknowledged, V=k true with V=K false gives older, and V=k and V=K both false with V=N
        // false gives newAuthor. Every other case is not significant, so V=N matters only for
        // newAuthor.
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, arrivalOlder);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalOlder);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, arrivalOlder);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalOlder);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, arrivalOlder);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalOlder);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, older);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, older);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_NOT_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, arrivalLatest);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, older);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, older);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, older);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, older);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, newAuthor);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, NOT_LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, newAuthor);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_NOT_AVAIL, NOT_EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, EXPECTED_AUTHOR}, notSignificant);
        versionNotificationTable.addRow(new boolean[]{LATEST_AVAIL_ACKNOWLEDGED, EXPECTED_NOT_LATEST_KNOWN, LATEST_KNOWN, LATEST_KNOWN_AVAIL, NOT_EXPECTED_AUTHOR}, notSignificant);
    }

    NotificationRow getVersionNotificationRow(boolean isLatestAvailableVersionAcknowledged,
                                              boolean isVersionExpectedLatestKnown,
                                              boolean isVersionLatestKnown,
                                              boolean isLatestKnownAvailable,
                                              boolean isExpectedAuthor) {
        // The argument order must stay in step with the column order of the rows in
        // initializeVersionNotifactionTable. Swapping two booleans silently selects a different
        // row.
        return ((NotificationRow) versionNotificationTable.getOutput(
                    new boolean[]{
                    isLatestAvailableVersionAcknowledged,
                    isVersionExpectedLatestKnown,
                    isVersionLatestKnown,
                    isLatestKnownAvailable,
                    isExpectedAuthor}));
    }

    /*
     * Initializes the Document Notification table.
     *
     * Columns:
     *  a=A   latest available version acknowledged.
     *  A=K   latest known version is available.
     *  K=k   predecessor of the latest known version is the latest seen one.
     */
    private void initializeDocumentNotificationTable() {
        documentNotificationTable = new DecisionTable(DOCUMENT_NOTIFICATION_COLS);
        
        NotificationRow notSignificant = new NotificationRowImpl(this, false, null, null);
        NotificationRow arrivalOlder = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_ARRIVAL_OLDER, "freshness_no.bmp");
        NotificationRow older = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_OLDER, "freshness_no.bmp");  // refers to latest Known
        NotificationRow arrivalLatest = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_ARRIVAL_LATEST, "freshness_yes.bmp");

        // All eight combinations of a=A, A=K and K=k are listed. When unacknowledged, A=K true
        // gives arrivalLatest, and A=K false gives older if K=k is true, otherwise arrivalOlder.
        // When acknowledged, only A=K false with K=k true stays significant, as older.
        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_NOT_ACKNOWLEDGED,
                    LATEST_KNOWN_NOT_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_NOT_LATEST_SEEN
        }, arrivalOlder);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_NOT_ACKNOWLEDGED,
                    LATEST_KNOWN_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_NOT_LATEST_SEEN
        }, arrivalLatest);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_ACKNOWLEDGED,
                    LATEST_KNOWN_NOT_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_NOT_LATEST_SEEN
        }, notSignificant);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_ACKNOWLEDGED,
                    LATEST_KNOWN_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_NOT_LATEST_SEEN
        }, notSignificant);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_NOT_ACKNOWLEDGED,
                    LATEST_KNOWN_NOT_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_LATEST_SEEN
        }, older);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_NOT_ACKNOWLEDGED,
                    LATEST_KNOWN_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_LATEST_SEEN
        }, arrivalLatest);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_ACKNOWLEDGED,
                    LATEST_KNOWN_NOT_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_LATEST_SEEN
        }, older);

        documentNotificationTable.addRow(new boolean[]{
                    LATEST_AVAIL_ACKNOWLEDGED,
                    LATEST_KNOWN_AVAIL,
                    LATEST_KNOWN_PREDECESSOR_LATEST_SEEN
        }, notSignificant);
    }

    NotificationRow getDocumentNotificationRow(boolean isLatestAvailableVersionAcknowledged,
                                               boolean isLatestKnownAvailable,
                                               boolean isLatestKnownPredecessorLatestSeen) {
        // The argument order must match the rows in initializeDocumentNotificationTable: a=A, then
        // A=K, then K=k.
        return ((NotificationRow) documentNotificationTable.getOutput(
                    new boolean[]{
                    isLatestAvailableVersionAcknowledged,
                    isLatestKnownAvailable,
                    isLatestKnownPredecessorLatestSeen}));
    }

    Object setDocumentNotificationRow(NotificationRow row, boolean isLatestAvailableVersionAcknowledged, boolean isLatestKnownAvailable) {
        return documentNotificationTable.getOutput(new boolean[]{
                    isLatestAvailableVersionAcknowledged,
                    isLatestKnownAvailable
        });
    }

    
    
    public String toString() {
        return "Freshness Status Class";
    }

}
