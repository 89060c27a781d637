package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.entity.DocumentFamilyStatus;
import com.jalteza.domain.document.entity.DocumentOrigin;
import com.jalteza.infrastructure.resource.ResourceService;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class RatificationFailureStatus implements StatusClass {

    private static final Logger logger = Logger.getLogger(RatificationFailureStatus.class);

    /**
     * Length shared by all three tables; both index formulas, rowMapping and notificationMapping,
     * must produce values below it.
     */
    private static final int VERSION_STATUS_ROWS = 36;
    /**
     * Fallback returned whenever a notification lookup finds no row; it is built with a false flag
     * and no string or image id, unlike the filled rows.
     */
    private NotificationRow notSignificantRow = new NotificationRowImpl(this, false, null, null);
    private StatusRow[] versionStatusTable;
    private NotificationRow[] notificationVersionTable;
    private NotificationRow[] notificationDocumentTable;
    private StatusManagerInternal statusManager;
    private ResourceService resourceService;

    /**
     * Builds the three lookup tables before storing the manager; none of the initializers reads
     * statusManager, but the tables must exist before any lookup runs.
     */
    public RatificationFailureStatus(StatusManagerInternal statusManager) {
        initializeVersionStatusTable();
        initializeVersionNotifactionTable();
        initializeDocumentNotificationTable();
        this.statusManager = statusManager;
    }


    @Override
    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar) {
        // Subscribes only to document-created events; other trigger events are not registered
        // here.
        registrar.registerForDocumentCreatedEvent(this);
    }


    @Override
    public void registerForStatusIndicator(StatusIndicatorMapping indicatorMapping) {
        // Registers this class as the primary owner of the branching indicator returned by
        // getStatusIndicator.
        indicatorMapping.addPrimaryMapping(getStatusIndicator(), this);
    }

    @Override
    public StatusIndicatorLocation getStatusIndicator() {
        return StatusIndicatorLocation.BRANCHING_INDICATOR;
    }

    @Override
    public NotificationRow getNotification(DocumentEntity document, VersionEntity version) {
        Verify.argument(document != null);

        // A null version selects the document-level table, otherwise the version-level table; the
        // version itself plays no part in the lookup beyond that choice.
        return null == version ? getDocumentNotification(document) : getVersionNotification(document, version);
    }

    @Override
    public NotificationRow getNotificationForEvent(DocumentEntity focusDocument, VersionEntity focusVersion,
                                                   DocumentEntity eventDocument, VersionEntity eventVersion) {
        // Precondition: an event document is required, and a focus document must come with a focus
        // version, because the matching branch passes focusVersion to getVersionNotification,
        // which rejects null.
        Verify.argument(eventDocument != null);
        Verify.argument(focusDocument == null || focusVersion != null);

        // With proactive display turned off, every event yields the shared constant from
        // NotificationRow rather than this class's own notSignificantRow.
        if (! statusManager.showProactive()) {
            return NotificationRow.NOT_SIGNIFICANT_NOTIFICATION;
        }

        // An event on the document in focus gets the version-level notification for the focused
        // version; an event on any other document gets the document-level notification for the
        // event document. The event version is not consulted.
        if (ObjectUtils.equals(focusDocument, eventDocument)) {
            return getVersionNotification(focusDocument, focusVersion);
        } else {
            return getDocumentNotification(eventDocument);
        }
    }

    @Override
    public NotificationRow getPreferenceImmuneNotification(DocumentEntity focusDocument, VersionEntity focusVersion,
                                                           DocumentEntity eventDocument, VersionEntity eventVersion) {
        // Delegates unchanged, so this path still honors the proactive setting checked in
        // getNotificationForEvent.
        return getNotificationForEvent(focusDocument, focusVersion, eventDocument, eventVersion);
    }


    public NotificationRow getDocumentNotification(DocumentEntity document) {
        Verify.argument(document != null);

        // Both keys come from the document, so the result depends only on origin reason and family
        // status.
        DocumentOrigin originReason = document.getOriginReason();
        DocumentFamilyStatus familyStatus = document.getFamilyStatus();

        return getDocumentNotificationRow(originReason, familyStatus);
    }

    public NotificationRow getVersionNotification(DocumentEntity document, VersionEntity version) {
        Verify.argument(document != null);
        Verify.argument(version != null);

        // The version is only checked for null; the row is chosen from the document's origin and
        // family status, in the version-level table.
        DocumentOrigin originReason = document.getOriginReason();
        DocumentFamilyStatus familyStatus = document.getFamilyStatus();
        return getVersionNotificationRow(originReason, familyStatus);
    }

    public StatusRow getStatusIndicatorState(DocumentEntity document, VersionEntity version) {
        Verify.argument(document != null);
        // The indicator state depends only on family status and whether the document has
        // alternates to do; the version argument is not read.
        DocumentFamilyStatus status = document.getFamilyStatus();
        boolean hasAlternatesTodo = document.hasAlternatesTodo();

        return getVersionStatusRow(status, hasAlternatesTodo);
    }

    public void acknowledgeNotification(NotificationRow row, DocumentEntity document, VersionEntity version) {
        // Any notification from this class is acknowledged by acknowledging the document's origin
        // reason; the row and version arguments are not read.
        document.acknowledgeOriginReason();
    }

    public boolean isValid() {
        return true;
    }

    private void initializeVersionStatusTable() {
        versionStatusTable = new StatusRow[VERSION_STATUS_ROWS];

        StatusRow masterNone = new StatusRowImpl(StatusStringId.STATUS_MASTER_NONE, StatusImageId.BRANCH_MAST_NO.toString(), StatusImageId.BRANCH_MASTER_NO_POPUP.toString());
        StatusRow masterTodo = new StatusRowImpl(StatusStringId.STATUS_MASTER_TODOS, StatusImageId.BRANCH_MAST_YES.toString(), StatusImageId.BRANCH_MAST_YES_POPUP.toString());

        StatusRow altTodo = new StatusRowImpl(StatusStringId.STATUS_ALT_TODO, StatusImageId.BRANCH_TODO.toString(), StatusImageId.BRANCH_TODO_POPUP.toString());
        StatusRow altDone = new StatusRowImpl(StatusStringId.STATUS_ALT_DONE, StatusImageId.BRANCH_DONE.toString(), "branch_done_popup.bmp");


        // Each call fills one cell from rowMapping: a status whose index is 1 fills cell 2 for a
        // false flag and cell 3 for a true one. Statuses not set here leave their cells null, and
        // getVersionStatusRow returns that null.
        setVersionStatusRow(masterNone, DocumentFamilyStatus.MASTER, false);
        setVersionStatusRow(masterTodo, DocumentFamilyStatus.MASTER, true);
        setVersionStatusRow(altTodo, DocumentFamilyStatus.ALTERNATE_TODO, false);
        setVersionStatusRow(altTodo, DocumentFamilyStatus.ALTERNATE_TODO, true);
        setVersionStatusRow(altDone, DocumentFamilyStatus.ALTERNATE_DONE, false);
        setVersionStatusRow(altDone, DocumentFamilyStatus.ALTERNATE_DONE, true);
    }


    /**
     * Two cells per status: index times 2, plus 1 when alternates are to do. For a status index of
     * 2 and a true flag: 2*2 = 4, then 5. Distinct status indices and flags give distinct results.
     */
    public int rowMapping(DocumentFamilyStatus status, boolean isAlternatesTodo ) {
        int result = 0;
        result = result + status.getIndex()*2;
        if (isAlternatesTodo) {
            result++;
        }
        return result;
    }


    StatusRow getVersionStatusRow(DocumentFamilyStatus status, boolean isAlternatesTodo) {

        int rowIndex = rowMapping(status, isAlternatesTodo);
        // The assert only runs when assertions are enabled; otherwise an index of 36 or more
        // surfaces as ArrayIndexOutOfBoundsException on the next line.
        assert rowIndex < VERSION_STATUS_ROWS;
        // Can return null for a status and flag pair that was never set.
        return versionStatusTable[rowIndex];
    }

    void setVersionStatusRow(StatusRow row, DocumentFamilyStatus status, boolean isAlternatesTodo) {
        int rowIndex = rowMapping(status, isAlternatesTodo);
        assert rowIndex < VERSION_STATUS_ROWS;
        versionStatusTable[rowIndex] = row;
    }

    private void initializeVersionNotifactionTable() {
        notificationVersionTable = new NotificationRow[VERSION_STATUS_ROWS];

        NotificationRow lackkeysTodo = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LACKKEYS, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lackkeysDone = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LACKKEYS, StatusImageId.BRANCH_DONE.toString());
        NotificationRow lackLatestTodo = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LACKLATEST, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lackLatestDone = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LACKLATEST, StatusImageId.BRANCH_DONE.toString());

        NotificationRow lostkeysTodo = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LOSTKEYS, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lostkeysDone = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LOSTKEYS, StatusImageId.BRANCH_DONE.toString());
        NotificationRow lostlatestTodo = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LOSTLATEST, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lostlatestDone = new NotificationRowImpl(this, true, StatusStringId.VNOTIF_FAILRATIF_LOSTLATEST, StatusImageId.BRANCH_DONE.toString());

        // Only the eight combinations of the four failure origins with the two alternate statuses
        // are filled; every other origin and status pair stays null and reads back as the fallback
        // row.
        setVersionNotificationRow(DocumentOrigin.LACK_KEYS, DocumentFamilyStatus.ALTERNATE_TODO, lackkeysTodo);
        setVersionNotificationRow(DocumentOrigin.LACK_KEYS, DocumentFamilyStatus.ALTERNATE_DONE, lackkeysDone);
        setVersionNotificationRow(DocumentOrigin.LACK_LATEST, DocumentFamilyStatus.ALTERNATE_TODO, lackLatestTodo);
        setVersionNotificationRow(DocumentOrigin.LACK_LATEST, DocumentFamilyStatus.ALTERNATE_DONE, lackLatestDone);
        setVersionNotificationRow(DocumentOrigin.LOST_KEYS, DocumentFamilyStatus.ALTERNATE_TODO, lostkeysTodo);
        setVersionNotificationRow(DocumentOrigin.LOST_KEYS, DocumentFamilyStatus.ALTERNATE_DONE, lostkeysDone);
        setVersionNotificationRow(DocumentOrigin.LOST_LATEST, DocumentFamilyStatus.ALTERNATE_TODO, lostlatestTodo);
        setVersionNotificationRow(DocumentOrigin.LOST_LATEST, DocumentFamilyStatus.ALTERNATE_DONE, lostlatestDone);
    }

    NotificationRow getVersionNotificationRow(DocumentOrigin origin, DocumentFamilyStatus status) {
        // Master short-circuits before indexing, so a master document gets no ratification-failure
        // notice whatever its origin.
        if (status == DocumentFamilyStatus.MASTER) {
            return notSignificantRow;
        }

        int index = notificationMapping(origin, status);
        // A null cell means no notification is defined for this pair, so the fallback is returned
        // instead of null.
        NotificationRow row = notificationVersionTable[index];
        if (row != null) {
            return row;
        } else {
            return notSignificantRow;
        }
    }

    NotificationRow getDocumentNotificationRow(DocumentOrigin origin, DocumentFamilyStatus status) {
        if (status == DocumentFamilyStatus.MASTER) {
            return notSignificantRow;
        }

        int index = notificationMapping(origin, status);
        // Same lookup as getVersionNotificationRow, but in the document-level table, whose rows
        // carry DNOTIF string ids instead of VNOTIF ones.
        NotificationRow row = notificationDocumentTable[index];
        if (row != null) {
            return row;
        } else {
            return notSignificantRow;
        }
    }

    /**
     * Overwrites whatever the cell held; the only bounds check is the array's own.
     */
    void setVersionNotificationRow(DocumentOrigin origin, DocumentFamilyStatus status, NotificationRow row) {
        int index = notificationMapping(origin, status);
        notificationVersionTable[index] = row;
    }

    void setDocumentNotificationRow(DocumentOrigin origin, DocumentFamilyStatus status, NotificationRow row) {
        int index = notificationMapping(origin, status);
        notificationDocumentTable[index] = row;
    }

    private void initializeDocumentNotificationTable() {
        notificationDocumentTable = new NotificationRow[VERSION_STATUS_ROWS];

        NotificationRow notSignificantRow = new NotificationRowImpl(this, false,null, null);

        // Mirrors the version table cell for cell with document-level string ids, so both tables
        // share the indices produced by notificationMapping.
        NotificationRow lackkeysTodo = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LACKKEYS, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lackkeysDone = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LACKKEYS, StatusImageId.BRANCH_DONE.toString());
        NotificationRow lackLatestTodo = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LACKLATEST, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lackLatestDone = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LACKLATEST, StatusImageId.BRANCH_DONE.toString());

        NotificationRow lostkeysTodo = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LOSTKEYS, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lostkeysDone = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LOSTKEYS, StatusImageId.BRANCH_DONE.toString());
        NotificationRow lostlatestTodo = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LOSTLATEST, StatusImageId.BRANCH_TODO.toString());
        NotificationRow lostlatestDone = new NotificationRowImpl(this, true, StatusStringId.DNOTIF_FAILRATIF_LOSTLATEST, StatusImageId.BRANCH_DONE.toString());

        setDocumentNotificationRow(DocumentOrigin.LACK_KEYS, DocumentFamilyStatus.ALTERNATE_TODO, lackkeysTodo);
        setDocumentNotificationRow(DocumentOrigin.LACK_KEYS, DocumentFamilyStatus.ALTERNATE_DONE, lackkeysDone);
        setDocumentNotificationRow(DocumentOrigin.LACK_LATEST, DocumentFamilyStatus.ALTERNATE_TODO, lackLatestTodo);
        setDocumentNotificationRow(DocumentOrigin.LACK_LATEST, DocumentFamilyStatus.ALTERNATE_DONE, lackLatestDone);
        setDocumentNotificationRow(DocumentOrigin.LOST_KEYS, DocumentFamilyStatus.ALTERNATE_TODO, lostkeysTodo);
        setDocumentNotificationRow(DocumentOrigin.LOST_KEYS, DocumentFamilyStatus.ALTERNATE_DONE, lostkeysDone);
        setDocumentNotificationRow(DocumentOrigin.LOST_LATEST, DocumentFamilyStatus.ALTERNATE_TODO, lostlatestTodo);
        setDocumentNotificationRow(DocumentOrigin.LOST_LATEST, DocumentFamilyStatus.ALTERNATE_DONE, lostlatestDone);
    }

    // flattens family status and origin into a single table index
    private int notificationMapping(DocumentOrigin origin, DocumentFamilyStatus status) {
        // Twelve cells per status, offset by origin index: status index 1 and origin index 3 give
        // 12 + 3 = 15. Cells stay distinct only while origin indices stay below 12, and the result
        // must stay below VERSION_STATUS_ROWS.
        int base = 12 * status.getIndex();
        base += origin.getIndex();
        return base;
    }


    public String toString() {
        // Fixed label; it is what appears when the class is printed, such as in StatusBaseImpl's
        // acknowledge debug log.
        return "Ratification Failure Status Class";
    }
}
