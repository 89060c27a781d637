package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Notifies about new alternates still to do. The notification depends on
 * whether the latest known master version is available, whether the
 * document is the master and whether it has a new alternate to do.
 */
public class AlternateAwarenessStatus implements StatusClass
{
    private static final Logger logger = Logger.getLogger(AlternateAwarenessStatus.class); 
    private static final StatusRow DEFAULT_STATUS = new StatusRowImpl(null, null, null);
    /**
     * Each table has one entry per combination of the three flags, 2^3 = 8, matching the 0..7
     * range that rowMapping produces.
     */
    private static final int VERSION_NOTIFICATION_ROWS = 8;
    private static final int DOCUMENT_NOTIFICATION_ROWS = 8;
    
    /**
     * After construction every slot 0..7 of both tables holds a row, set by the initialize
     * methods.
     */
    private NotificationRow[] versionNotificationTable;
    private NotificationRow[] documentNotificationTable;
    private StatusManagerInternal statusManager = null;
    /**
     * Indicator state is answered by this RatificationFailureStatus rather than by the tables
     * here.
     */
    private StatusClass statusStateClass = null;


    
    /**
     * The tables are built before statusManager is set; the rows they hold refer only to this
     * instance, not to the manager.
     */
    public AlternateAwarenessStatus(StatusManagerInternal statusManager)
    {
        initializeVersionNotifactionTable();
        initializeDocumentNotificationTable();
        this.statusManager = statusManager;
        statusStateClass = new RatificationFailureStatus(statusManager);
    }
    
    /**
     * @see com.jalteza.domain.status.StatusClass#registerForTriggerEvents(StatusTriggerEventRegistrar)
     */
    public void registerForTriggerEvents(StatusTriggerEventRegistrar registrar)
    {
        // Document creation is the only trigger event this class registers for.
        registrar.registerForDocumentCreatedEvent(this);
    }

    /**
     * @see com.jalteza.domain.status.StatusClass#registerForStatusIndicator(StatusIndicatorMapping)
     */
    public void registerForStatusIndicator(StatusIndicatorMapping indicatorMapping)
    {
        // Registered as a secondary mapping on the branching indicator; the state shown there
        // comes from statusStateClass.
        indicatorMapping.addSecondaryMapping(getStatusIndicator(), this);
    }
    
    /**
     * @see com.jalteza.domain.status.StatusClass#getStatusIndicator()
     */
    public StatusIndicatorLocation getStatusIndicator()
    {
        return StatusIndicatorLocation.BRANCHING_INDICATOR;
    }
    
    /**
     * @see com.jalteza.domain.status.StatusClass#getStatusIndicatorState(DocumentEntity, VersionEntity)
     */
    public StatusRow getStatusIndicatorState(DocumentEntity document, VersionEntity version)
    {
        // Both document and version are required here, unlike getNotification, where the version
        // may be null.
        Verify.argument(document != null);
        Verify.argument(version != null);
        
        return statusStateClass.getStatusIndicatorState(document,version);
    }

    
    /**
     * @see com.jalteza.domain.status.StatusClass#getNotification(DocumentEntity, VersionEntity)
     */
    public NotificationRow getNotification(DocumentEntity document, VersionEntity version)
    {
        Verify.argument(document != null);

        return (null == version) ? getDocumentNotification(document)
                                 : getVersionNotification(document, version);
    }

    /**
     * @see com.jalteza.domain.status.StatusClass#getNotificationForEvent(DocumentEntity, VersionEntity, DocumentEntity, VersionEntity)
     */
    public NotificationRow getNotificationForEvent(DocumentEntity focusDocument,
                                                   VersionEntity focusVersion,
                                                   DocumentEntity eventDocument,
                                                   VersionEntity eventVersion)
    {
        // The event document is always required; a non-null focus document also needs a focus
        // version, while a null focus document allows any focus version.
        Verify.argument(eventDocument != null);
        Verify.argument(focusDocument == null || focusVersion != null);

        // When the manager does not show proactive notifications, the plain
        // NOT_SIGNIFICANT_NOTIFICATION constant is returned instead of a wrapped row carrying
        // alternate lists.
        if (!statusManager.showProactive())
        {
            return NotificationRow.NOT_SIGNIFICANT_NOTIFICATION;
        }
        
        if (focusVersion != null)
        {
            // The focus version must belong to the focus document, otherwise Verify.state fails
            // before any row is chosen.
            Verify.state(ObjectUtils.equals(focusDocument, focusVersion.getDocument()));
            
            return getVersionNotification(focusDocument, focusVersion);
        }
        else
        {
            // Without a focus version the notification is about the event document, and the event
            // version plays no part.
            return getDocumentNotification(eventDocument);
        }
    }

    /**
     * @see com.jalteza.domain.status.StatusClass#getPreferenceImmuneNotification(DocumentEntity, VersionEntity, DocumentEntity, VersionEntity)
     */
    public NotificationRow getPreferenceImmuneNotification(DocumentEntity focusDocument,
                                                           VersionEntity focusVersion,
                                                           DocumentEntity eventDocument,
                                                           VersionEntity eventVersion)
    {
        // Returns exactly what getNotificationForEvent returns, so the showProactive check applies
        // here too.
        return getNotificationForEvent(focusDocument, focusVersion, eventDocument, eventVersion);
    }

    /**
     * Builds the document-level notification: reads the two alternate lists and three flags from
     * the document, looks up the base row in the document table and wraps it with the lists, so
     * even a not-significant result carries them.
     */
    public NotificationRow getDocumentNotification(DocumentEntity document)
    {
        NotificationRow baseRow;
        
        Verify.argument(document != null);
        
        List alternatesTodo = document.getLatestAvailableUnacknowledgedAlternatesTodoVersions();
        // These unexpected alternates become the row's document list, whose entries
        // acknowledgeNotification treats as DocumentEntity objects.
        List unexpectedAlternatesTodo = document.getUnexpectedAlternatesTodo();
        
        boolean isLatestKnownMasterAvailable = document.isLatestKnownMasterVersionAvailable(); 
        boolean isMaster = document.isMaster();        
        boolean hasNewAlternateTodo = document.hasNewAlternateTodo();

        logger.debug(
             "AlernateAwarenessDocumentNotification:   MA=MK = " +
             isLatestKnownMasterAvailable +
              "  Master = " + isMaster + 
              "  NewTD = " + hasNewAlternateTodo);
 
        baseRow = getDocumentNotificationRow(isLatestKnownMasterAvailable, 
                                             isMaster, 
                                             hasNewAlternateTodo);

        return new AlternateAwarenessNotificationRow(baseRow, 
                                                     alternatesTodo,
                                                     unexpectedAlternatesTodo);
    }

    /**
     * Same inputs and wrapping as getDocumentNotification; only the lookup differs, using the
     * version table, which tells alternates and masters apart.
     */
    public NotificationRow getVersionNotification(DocumentEntity document, VersionEntity version)
    {
        NotificationRow baseRow;
        
        Verify.argument(document != null);
        Verify.argument(version != null);

        List alternatesTodo = document.getLatestAvailableUnacknowledgedAlternatesTodoVersions();
        List unexpectedAlternatesTodo = document.getUnexpectedAlternatesTodo();
        
        boolean isLatestKnownMasterAvailable = document.isLatestKnownMasterVersionAvailable(); 
        boolean isMaster = document.isMaster();        
        boolean hasNewAlternateTodo = document.hasNewAlternateTodo();

        logger.debug(
            "AlernateAwarenessVersionNotification:   MA=MK = " +
            isLatestKnownMasterAvailable +
             "  Master = " + isMaster + 
             "  NewTD = " + hasNewAlternateTodo);
        
        baseRow = getVersionNotificationRow(isLatestKnownMasterAvailable, 
                                            isMaster, 
                                            hasNewAlternateTodo);

        return new AlternateAwarenessNotificationRow(baseRow, 
                                                     alternatesTodo,
                                                     unexpectedAlternatesTodo);
    }
    
    /**
     * @see com.jalteza.domain.status.StatusClass#acknowledgeNotification(NotificationRow, DocumentEntity, VersionEntity)
     */
    public void acknowledgeNotification(NotificationRow row,
                                        DocumentEntity document,
                                        VersionEntity version)
    {
        // The row must be the wrapper built by this class, or this cast throws ClassCastException.
        // The document and version arguments are not used; what gets acknowledged comes entirely
        // from the lists carried in the row.
        AlternateAwarenessNotificationRow alternateAwarenessRow =
            (AlternateAwarenessNotificationRow)row;
        
        List alternateTodoVersions = alternateAwarenessRow.getAlternateTodoVersions();

        // Null or empty lists are skipped, so acknowledging a row with no alternates changes
        // nothing.
        if (null != alternateTodoVersions && alternateTodoVersions.size() > 0)
        {
            Iterator versionIterator = alternateTodoVersions.iterator();
            while(versionIterator.hasNext())
            {
                VersionEntity alternateVersion = (VersionEntity)versionIterator.next();

                // Each entry is refetched before acknowledge(false) is called, so the call acts on
                // the refetched object rather than the one captured when the row was built.
                alternateVersion = (VersionEntity)alternateVersion.refetch();
                alternateVersion.acknowledge(false);
            }
        }

        List alternateTodoDocuments = alternateAwarenessRow.getAlternateTodoDocuments();
        
        if (null != alternateTodoDocuments && alternateTodoDocuments.size() > 0)
        {
            Iterator documentIterator = alternateTodoDocuments.iterator();
            while(documentIterator.hasNext())
            {
                DocumentEntity alternateDocument = (DocumentEntity)documentIterator.next();

                // Documents get the same refetch-then-act treatment, with acknowledgeOriginReason
                // in place of acknowledge.
                alternateDocument = (DocumentEntity)alternateDocument.refetch();
                alternateDocument.acknowledgeOriginReason();
            }
        }
    }

    
    private void initializeVersionNotifactionTable()
    {
        versionNotificationTable = new NotificationRow[VERSION_NOTIFICATION_ROWS];

        // A single not-significant row, with null string and image, fills every combination that
        // should show nothing.
        NotificationRow notSignificant   = new NotificationRowImpl(this, false, null, null);
        
        NotificationRow alternateNewalt =
            new NotificationRowImpl(this, true, StatusStringId.VNOTIF_ALT_NEWALT, "branch_todo.bmp");
        
        NotificationRow masterNewalt =
            new NotificationRowImpl(this, true, StatusStringId.VNOTIF_MASTER_NEWALT, "branch_todo.bmp");

        setVersionNotificationRow(notSignificant,   //MA=MK  Master   NT
                                  false,            //  0       0      0
                                  false, 
                                  false);
        
        setVersionNotificationRow(notSignificant,   //  0       0      1
                                  false, 
                                  false, 
                                  true);
        
        setVersionNotificationRow(notSignificant,   //  0       1      0
                                  false, 
                                  true, 
                                  false);
        
        setVersionNotificationRow(notSignificant,   //  0       1      1
                                  false, 
                                  true, 
                                  true);
        
        setVersionNotificationRow(notSignificant,   //  1       0      0
                                  true, 
                                  false, 
                                  false);
        
        setVersionNotificationRow(alternateNewalt,  //  1       0      1
                                  true, 
                                  false, 
                                  true);
        
        setVersionNotificationRow(notSignificant,   //  1       1      0
                                  true, 
                                  true, 
                                  false);
        
        setVersionNotificationRow(masterNewalt,     //  1       1      1
                                  true, 
                                  true, 
                                  true);
    }

    /**
     * Returns the row stored for the three flags; the assert guards the index only when assertions
     * are enabled, and rowMapping never yields more than 7.
     */
    NotificationRow getVersionNotificationRow(boolean isLatestKnownMasterAvailable,
                                              boolean isMaster,
                                              boolean isNewTodo) 
    {
        int rowIndex = rowMapping(isLatestKnownMasterAvailable, isMaster, isNewTodo);
        
        assert rowIndex < VERSION_NOTIFICATION_ROWS;
        
        return versionNotificationTable[rowIndex];
    }
    
    /**
     * Overwrites whatever row already sits at the index computed from the flags.
     */
    void setVersionNotificationRow(NotificationRow row,
                                   boolean isLatestKnownMasterAvailable,
                                   boolean isMaster,
                                   boolean isNewTodo) {
        
        int rowIndex = rowMapping(isLatestKnownMasterAvailable, isMaster, isNewTodo);

        assert rowIndex < VERSION_NOTIFICATION_ROWS;
        
        versionNotificationTable[rowIndex] = row;
    }
    

    /**
     * Fills the document table like the version table, but both significant cases, indices 5 and
     * 7, use the single DNOTIF_MASTER_NEWALT row, so the document notification does not depend on
     * whether the document is the master.
     */
    private void initializeDocumentNotificationTable()
    {
        documentNotificationTable = new NotificationRow[DOCUMENT_NOTIFICATION_ROWS];

        NotificationRow notSignificant   = new NotificationRowImpl(this, false, null, null);

        NotificationRow masterNewalt =
            new NotificationRowImpl(this, true, StatusStringId.DNOTIF_MASTER_NEWALT, "branch_todo.bmp");

        setDocumentNotificationRow(notSignificant,   //   MA=MK   Master   NT
                                   false,            //      0       0      0
                                   false, 
                                   false);
        
        setDocumentNotificationRow(notSignificant,   //      0       0      1
                                   false, 
                                   false, 
                                   true);
        
        setDocumentNotificationRow(notSignificant,   //      0       1      0
                                   false, 
                                   true, 
                                   false);
        
        setDocumentNotificationRow(notSignificant,   //      0       1      1
                                   false, 
                                   true, 
                                   true);

        
        setDocumentNotificationRow(notSignificant,   //      1       0      0
                                   true, 
                                   false, 
                                   false);

        
        setDocumentNotificationRow(masterNewalt,     //      1       0      1
                                   true, 
                                   false, 
                                   true);

        
        setDocumentNotificationRow(notSignificant,   //      1       1      0
                                   true, 
                                   true, 
                                   false);

        setDocumentNotificationRow(masterNewalt,     //      1       1      1
                                   true, 
                                   true, 
                                   true);

    }

    
    /**
     * Document-table counterpart of getVersionNotificationRow, with the same index computation and
     * assert.
     */
    NotificationRow getDocumentNotificationRow(boolean isLatestKnownMasterAvailable,
            boolean isMaster,
            boolean isNewTodo) 
    {
        int rowIndex = rowMapping(isLatestKnownMasterAvailable, isMaster, isNewTodo);

        assert rowIndex < DOCUMENT_NOTIFICATION_ROWS;

        return documentNotificationTable[rowIndex];
    }

    void setDocumentNotificationRow(NotificationRow row,
                                    boolean isLatestKnownMasterAvailable,
                                    boolean isMaster,
                                    boolean isNewTodo) 
    {
        int rowIndex = rowMapping(isLatestKnownMasterAvailable, isMaster, isNewTodo);

        assert rowIndex < DOCUMENT_NOTIFICATION_ROWS;

        documentNotificationTable[rowIndex] = row;
    }
    
       
    
    int rowMapping(boolean four, boolean two, boolean one) 
    {
        int result = 0;
        
        if (four) result += 4;
        if (two)  result += 2;
        if (one)  result += 1;
        
        return result;
    }
    
    
    
    /**
     * Decorates a table row with the lists to acknowledge. Every NotificationRow method is
     * forwarded to baseRow, which must be non-null, while the lists are kept as the references
     * given, possibly null, and are read back only through the package-private getters.
     */
    public static class AlternateAwarenessNotificationRow implements NotificationRow
    {
        private NotificationRow baseRow;
        private List alternateTodoVersions;
        private List alternateTodoDocuments;

        
        
        public AlternateAwarenessNotificationRow(NotificationRow baseRow, List alternateTodoVersions, List alternateTodoDocuments)
        {
            this.baseRow = baseRow;
            this.alternateTodoVersions = alternateTodoVersions;
            this.alternateTodoDocuments = alternateTodoDocuments;
        }

        List getAlternateTodoVersions()
        {
            return alternateTodoVersions;
        }

        List getAlternateTodoDocuments()
        {
            return alternateTodoDocuments;
        }
        
        /**
         * @see com.jalteza.domain.status.NotificationRow#isSignificant()
         */
        public boolean isSignificant()
        {
            return baseRow.isSignificant();
        }

        /**
         * @see com.jalteza.domain.status.NotificationRow#getStringId()
         */
        public StatusStringId getStringId()
        {
            return baseRow.getStringId();
        }

        /**
         * @see com.jalteza.domain.status.NotificationRow#getStatusClass()
         */
        public StatusClass getStatusClass()
        {
            return baseRow.getStatusClass();
        }

        /**
         * @see com.jalteza.domain.status.NotificationRow#getImageId()
         */
        public String getImageId()
        {
            return baseRow.getImageId();
        }

        /**
         * Delegates to the base row so the wrapper prints like the table entry it wraps.
         */
        public String toString()
        {
            return baseRow.toString();
        }
        
    }

    public String toString()
    {
        return "Alternate Awareness Status Class";
    }
}
