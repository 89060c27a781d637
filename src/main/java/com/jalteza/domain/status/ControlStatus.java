/*
 * Maps a document's edit-key situation to what the Control Indicator shows and to the
 * notifications offered to observers. Each answer comes from one of three fixed lookup tables,
 * which the constructor fills before any query. The tables are indexed by the actual edit-key
 * status for the local identity, the expected status, and, for version queries, whether the
 * version is the latest known. Each public notification is wrapped in a ControlNotificationRow
 * that records the document's edit key at query time. acknowledgeNotification later hands that
 * recorded key back to the document, so a notification must be acknowledged with a row this class
 * produced.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.entity.EditKeyStatus;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Stateless apart from the tables and the status manager; every lookup reads current document
 * state, so results change as the edit key moves.
 */
public class ControlStatus implements StatusClass
{
	private static final Logger           logger               = Logger.getLogger(ControlStatus.class);

	/**
	 * Table sizes are the products of their index dimensions: 3 statuses x 2 latest flags = 6, 3
	 * actual x 3 expected x 2 flags = 18, 3 actual x 3 expected = 9.
	 */
	private static final int VERSION_STATUS_ROWS           = 6;
	private static final int VERSION_NOTIFICATION_ROWS     = 18;
	private static final int DOCUMENT_NOTIFICATION_ROWS    =  9;
	private StatusRow         [] versionStatusTable;
	private NotificationRow   [] versionNotificationTable;
	private NotificationRow   [] documentNotificationTable;
	/**
	 * Supplies the local identity and the proactive preference; read on every query, never during
	 * table setup.
	 */
	private StatusManagerInternal statusManager;

	public ControlStatus( StatusManagerInternal statusManager )
	{
		// The table builders only use constants and this, so they can run before statusManager is
		// assigned.
		initializeVersionStatusTable();
		initializeVersionNotifactionTable();
		initializeDocumentNotificationTable();
		this.statusManager = statusManager;
	}

	
	/**
	 *  We need to know when the EditKey changes
	 */
	public void registerForTriggerEvents( StatusTriggerEventRegistrar registrar )
	{
		// Registering for edit-key changes is what prompts queries after the key moves between
		// owners.
		registrar.registerForEditKeyChangedEvent(this);
	}

	
	/**
	 *  We provide indications to the Control Indicator
	 */
	public void registerForStatusIndicator ( StatusIndicatorMapping indicatorMapping )
	{
		indicatorMapping.addPrimaryMapping( StatusIndicatorLocation.CONTROL_INDICATOR, this);
	}

	
	/**
	 *  Our status information is given to the Control Indicator
	 */
	public StatusIndicatorLocation getStatusIndicator ()
	{
		return StatusIndicatorLocation.CONTROL_INDICATOR;
	}

	
	/**
	 * This will return the notification in force, based on the supplied arguments
	 * BTW: This translation is independant of preferences
	 */
	public NotificationRow getNotification (DocumentEntity document, VersionEntity version)
	{
		Verify.argument( document != null );
		
		// A null version selects the document-level table (9 rows); otherwise the version table
		// (18 rows) is used, which also weighs whether the version is the latest known.
		return (null == version) ? getDocumentNotification( document ) : getVersionNotification( document, version );
	}
	
	
	/**
	 *  Returns the notification for an event, honouring the proactive preference.
	 */
	public NotificationRow getNotificationForEvent (DocumentEntity focusDocument, VersionEntity focusVersion, DocumentEntity eventDocument, VersionEntity eventVersion)
	{
		Verify.argument( eventDocument != null );
		
		// Guarantees that when the focus document is set its version is too, so the
		// getVersionNotification call below passes its own version check.
		Verify.argument( (focusDocument == null) || (focusVersion != null));
		
		// With proactive display turned off, every event is reported as not significant before any
		// document state is read.
		if ( !statusManager.showProactive() )
			return NotificationRow.NOT_SIGNIFICANT_NOTIFICATION;
		
		if ( eventDocument.isAlternate() )
			return NotificationRow.NOT_SIGNIFICANT_NOTIFICATION;

		// Only an event on the focus document gets the version-aware answer, and it uses the focus
		// version, not eventVersion.
		if ( ObjectUtils.equals( focusDocument, eventDocument ) )
			return getVersionNotification( focusDocument, focusVersion );

		else
			// Not the focus document, so fall back to the document-level notification.
			return getDocumentNotification( eventDocument );
	}


	/**
	 *
	 * This method is used by Observers who wish to override preferences.  Here it
	 * is exactly the same as getNotificationForEvent.
	 *
	 */
	public NotificationRow getPreferenceImmuneNotification( DocumentEntity focusDocument, VersionEntity focusVersion, DocumentEntity eventDocument, VersionEntity eventVersion )
	{
		// Delegates directly, so the proactive check in getNotificationForEvent still applies
		// here.
		return getNotificationForEvent( focusDocument, focusVersion, eventDocument, eventVersion );
	}

	
	/**
	 * The document status does not depend on version.
	 */
	public NotificationRow getDocumentNotification ( DocumentEntity document )
	{
		Verify.argument( document != null );
		
		// Statuses are relative to the local identity, so the same document can yield different
		// rows for different users.
		Identifier localIdentity  = statusManager.getLocalIdentity();
		EditKeyStatus actualStatus   = document.getEditKeyStatus(localIdentity);
		EditKeyStatus expectedStatus = document.getExpectedEditKeyStatus(localIdentity); 
		NotificationRow baseRow;

		// Captured alongside the statuses so the wrapper can carry the exact key this answer was
		// based on.
		Identifier actualKey = document.getEditKey();
		
		logger.debug( "ControlDocumentNotification C = " + actualStatus + " c = " + expectedStatus );
		
		// For example actual OTHER and expected ME gives index 6 in documentMapping, the MeOther
		// row.
		baseRow = getDocumentNotificationRow ( actualStatus, expectedStatus );
		
		// A new wrapper is built per call, while the base row is shared from the table.
		return new ControlNotificationRow( baseRow, actualKey );
	}
	
	
	/**
	 * The notification for a specific version of the document.
	 */
	public NotificationRow getVersionNotification ( DocumentEntity document, VersionEntity version )
	{
		Verify.argument( document != null );
		
		Verify.argument( version != null );
			
		Identifier localIdentity     = statusManager.getLocalIdentity();
		EditKeyStatus actualStatus   = document.getEditKeyStatus(localIdentity);
		EditKeyStatus expectedStatus = document.getExpectedEditKeyStatus(localIdentity); 
		boolean isVersionLatestKnown = document.isVersionLatestKnown( version );
		NotificationRow baseRow;
		Identifier actualKey ;
		
		actualKey = document.getEditKey();
		
		logger.debug( "ControlVersionNotification C = " + actualStatus + " c = " + expectedStatus + "  V=K = " + isVersionLatestKnown ); 

		// When another identity holds the key and it is the very key the document expected,
		// nothing has changed for the local user, so the row is not significant whatever the
		// version; the table alone would give OtherOther, significant, for the latest version.
		if (   (actualStatus.equals( EditKeyStatus.OTHER) ) && 
			   (expectedStatus.equals( EditKeyStatus.OTHER )) &&
			   (actualKey.equals( document.getExpectedEditKey() )))
		{
			// Built fresh here rather than taken from the table, because no table index represents
			// this case.
			baseRow = new NotificationRowImpl( this, false, null, null );
		}
			else
		{
			// Example: actual OTHER, expected NOBODY, latest known gives 12 + 2 + 1 = 15, the
			// NobodyOther row.
			baseRow =getVersionNotificationRow ( actualStatus, expectedStatus, isVersionLatestKnown );
		}
		
		return new ControlNotificationRow( baseRow, actualKey );
	}
	
	

	
	/**
	 *  Returns the state shown by the Control Indicator.
	 */
	public StatusRow getStatusIndicatorState (DocumentEntity document, VersionEntity version)
	{
		Verify.argument(document != null);
		
		Verify.argument(version != null);
		
		// Unlike the notification methods, the indicator ignores the expected status and depends
		// only on who holds the key now and whether the version is latest.
		Identifier localIdentity     = statusManager.getLocalIdentity();
		EditKeyStatus actualStatus   = document.getEditKeyStatus(localIdentity);
		boolean isVersionLatestKnown = document.isVersionLatestKnown( version );
												
		StatusRow baseRow;
		
		// Example: actual NOBODY for an older version gives index 2, the NobodyOlder row.
		baseRow = getVersionStatusRow( actualStatus, isVersionLatestKnown );
		return baseRow;
	}
	
	


	/**
	 * 
	 * We rely implicitly here on the fact that only notifications produced by the
	 * Control Status object will ever come to us to be acknowledged.
	 * 
	 * @param row 
	 * @param document
	 * @param version
	 */
	public void acknowledgeNotification (NotificationRow row, DocumentEntity document, VersionEntity version)
	{
		// Any other NotificationRow type makes this cast throw ClassCastException.
		ControlNotificationRow controlNotification = (ControlNotificationRow)row;
		Identifier actualEditKey = controlNotification.getActualEditKey() ;
		
		// Simply give the document its actual edit key.
		document.acknowledgeEditKey( actualEditKey );
	}
	
	/**
	 * 
	 * Here, we initialize the tables of StatusRow used for the Status Indicator
	 *
	 */
	private void initializeVersionStatusTable ()
	{
		// Every one of the 6 slots is written below; a missing setter call would leave a null that
		// getVersionStatusRow returns.
		versionStatusTable = new StatusRow [VERSION_STATUS_ROWS];
		
		StatusRow MeOlder       = new StatusRowImpl( StatusStringId.STATUS_ME_OLDER,       "control_me.bmp",       "control_me.bmp" );
		StatusRow MeLatest      = new StatusRowImpl( StatusStringId.STATUS_ME_LATEST,      "control_me.bmp",       "control_me.bmp" );
		
		StatusRow NobodyOlder   = new StatusRowImpl( StatusStringId.STATUS_NOBODY_OLDER,   "control_nobody.bmp",   "control_nobody_popup.bmp" );
		StatusRow NobodyLatest  = new StatusRowImpl( StatusStringId.STATUS_NOBODY_LATEST,  "control_nobody.bmp",   "control_nobody_popup.bmp" );
		
		StatusRow OtherOlder    = new StatusRowImpl( StatusStringId.STATUS_OTHER_OLDER,    "control_other.bmp",    "control_other_popup.bmp" );
		StatusRow OtherLatest   = new StatusRowImpl( StatusStringId.STATUS_OTHER_LATEST,   "control_other.bmp",    "control_other_popup.bmp" );
		// Row placement goes through the same statusMapping used for reads, so the layout stays
		// consistent if the mapping changes.
		setVersionStatusRow( MeOlder,     EditKeyStatus.ME,     false );
		setVersionStatusRow( MeLatest,    EditKeyStatus.ME,     true  );

		setVersionStatusRow( NobodyOlder, EditKeyStatus.NOBODY, false );
		setVersionStatusRow( NobodyLatest,EditKeyStatus.NOBODY, true  );
		
		setVersionStatusRow( OtherOlder,  EditKeyStatus.OTHER,  false );
		setVersionStatusRow( OtherLatest, EditKeyStatus.OTHER,  true  );
	}
	
	/**
	 * 
	 * @param actualStatus
	 * @param isVersionLatestKnown
	 * @return the StatusRow corresponding to the specified constraints
	 */
	StatusRow getVersionStatusRow( EditKeyStatus actualStatus, boolean isVersionLatestKnown )
	{
		// The assert checks only the upper bound and runs only when assertions are enabled.
		int rowIndex = statusMapping( actualStatus, isVersionLatestKnown );
		
		assert (rowIndex < VERSION_STATUS_ROWS);
		
		return versionStatusTable [rowIndex];
	}
	
	
	/**
	 * @param row
	 * @param actualStatus
	 * @param isVersionLatestKnown
	 */
	void setVersionStatusRow( StatusRow row, EditKeyStatus actualStatus, boolean isVersionLatestKnown )
	{
		int rowIndex = statusMapping( actualStatus, isVersionLatestKnown );
		
		assert (rowIndex < VERSION_STATUS_ROWS);
		
		versionStatusTable [rowIndex] = row;
	}

	
	/**
	 * Encodes status as ME 0, NOBODY 2, anything else 4, plus 1 when the version is latest, giving
	 * 0 to 5; OTHER and latest yields 5. Any status that is neither ME nor NOBODY falls into the
	 * OTHER slots.
	 */
	private int statusMapping( EditKeyStatus actualStatus, boolean isVersionLatestKnown )
	{
		int result;

		result = 0;
		if ( ! actualStatus.equals( EditKeyStatus.ME) )
		{
			result += (actualStatus.equals( EditKeyStatus.NOBODY )) ? 2 : 4;
		}
		
		if ( isVersionLatestKnown)
			result++;

		return result;
	}


	/**
	 * 
	 * Here, we initialize the table that is used to generate versions of the Notifications for the ReaderPane.<BR>
	 * 
	 * There are potentially many fragments to these.  Interestingly, our notifications do not depend on "My" Version Status.  Only
	 * whether or not the version in question is the latest known version.
	 *
	 */
	private void initializeVersionNotifactionTable ()
	{
		// All 18 slots are filled below; the first part of each row name matches the expected
		// status argument and the second the actual status.
		versionNotificationTable = new NotificationRow [VERSION_NOTIFICATION_ROWS];
		
		// One not-significant instance is shared by several slots; rows are only read, so sharing
		// is harmless.
		NotificationRow NotSignificant	= new NotificationRowImpl( this, false, null, null );
		NotificationRow MeNobody        = new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_ME_NOBODY     , "control_nobody.bmp");
		NotificationRow MeOther         = new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_ME_OTHER      , "control_other.bmp");

		NotificationRow NobodyMe		= new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_NOBODY_ME     , "control_me.bmp");
		NotificationRow NobodyOther 	= new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_NOBODY_OTHER  , "control_other.bmp");
		
		NotificationRow OtherMe         = new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_OTHER_ME      , "control_me.bmp");
		NotificationRow OtherNobody     = new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_OTHER_NOBODY  , "control_nobody.bmp");
		NotificationRow OtherOther      = new NotificationRowImpl( this, true, StatusStringId.VNOTIF_UPDATE_OTHER_OTHER   , "control_other.bmp");

		// Actual equal to expected is not significant except when both are OTHER and the version
		// is latest, where OtherOther is used.
		setVersionNotificationRow( NotSignificant, EditKeyStatus.ME,     EditKeyStatus.ME,     false );
		setVersionNotificationRow( NotSignificant, EditKeyStatus.ME,     EditKeyStatus.ME,     true  );
		
		setVersionNotificationRow( MeNobody,       EditKeyStatus.NOBODY, EditKeyStatus.ME,     false );
		setVersionNotificationRow( MeNobody,       EditKeyStatus.NOBODY, EditKeyStatus.ME,     true  );
		
		setVersionNotificationRow( MeOther,        EditKeyStatus.OTHER,  EditKeyStatus.ME,     false );
		setVersionNotificationRow( MeOther,        EditKeyStatus.OTHER,  EditKeyStatus.ME,     true  );
		
		setVersionNotificationRow( NobodyMe,       EditKeyStatus.ME,     EditKeyStatus.NOBODY, false );
		setVersionNotificationRow( NobodyMe,       EditKeyStatus.ME,     EditKeyStatus.NOBODY, true  );
		
		setVersionNotificationRow( NotSignificant, EditKeyStatus.NOBODY, EditKeyStatus.NOBODY, false );
		setVersionNotificationRow( NotSignificant, EditKeyStatus.NOBODY, EditKeyStatus.NOBODY, true  );
		
		// A key moving from NOBODY or OTHER to OTHER/NOBODY is only reported for the latest known
		// version; older versions stay quiet.
		setVersionNotificationRow( NotSignificant, EditKeyStatus.OTHER,  EditKeyStatus.NOBODY, false );
		setVersionNotificationRow( NobodyOther,    EditKeyStatus.OTHER,  EditKeyStatus.NOBODY, true  );
		
		setVersionNotificationRow( OtherMe,        EditKeyStatus.ME,     EditKeyStatus.OTHER,  false );
		setVersionNotificationRow( OtherMe,        EditKeyStatus.ME,     EditKeyStatus.OTHER,  true  );
		
		setVersionNotificationRow( NotSignificant, EditKeyStatus.NOBODY, EditKeyStatus.OTHER,  false );
		setVersionNotificationRow( OtherNobody,    EditKeyStatus.NOBODY, EditKeyStatus.OTHER,  true  );
		
		setVersionNotificationRow( NotSignificant, EditKeyStatus.OTHER,  EditKeyStatus.OTHER,  false );
		setVersionNotificationRow( OtherOther,     EditKeyStatus.OTHER,  EditKeyStatus.OTHER,  true  );
	}
	
	
	/**
	 * @param actualStatus 
	 * @param expectedStatus 
	 * @param isVersionLatestKnown 
	 * 
	 */
	NotificationRow getVersionNotificationRow(EditKeyStatus actualStatus, EditKeyStatus expectedStatus, boolean isVersionLatestKnown )
	{
		// Same single-sided assert as the status table; a bad index surfaces as
		// ArrayIndexOutOfBoundsException when assertions are off.
		int rowIndex = versionMapping ( actualStatus, expectedStatus, isVersionLatestKnown );
		
		assert (rowIndex < VERSION_NOTIFICATION_ROWS);
		
		return versionNotificationTable [rowIndex];
	}
	
	
	/**
	 * 
	 * @param row
	 * @param actualStatus
	 * @param expectedStatus
	 * @param isVersionLatestKnown
	 */
	void setVersionNotificationRow( NotificationRow row, EditKeyStatus actualStatus, EditKeyStatus expectedStatus, boolean isVersionLatestKnown )
	{
		int rowIndex = versionMapping ( actualStatus, expectedStatus, isVersionLatestKnown );
		
		assert (rowIndex < VERSION_NOTIFICATION_ROWS);
		
		versionNotificationTable [rowIndex] = row;
	}

	
	/**
	 * Weights actual status by 6 (ME 0, NOBODY 6, other 12), expected by 2 (ME 0, NOBODY 2, other
	 * 4), plus 1 for latest, giving 0 to 17. Example: actual ME, expected OTHER, older version
	 * gives 4, the OtherMe row.
	 */
	private int versionMapping(EditKeyStatus actualStatus, EditKeyStatus expectedStatus, boolean isVersionLatestKnown )
	{
		int result;

		result = 0;
		if ( ! actualStatus.equals( EditKeyStatus.ME) )
		{
			result += (actualStatus.equals( EditKeyStatus.NOBODY )) ? 6 : 12;
		}
		
		if ( ! expectedStatus.equals( EditKeyStatus.ME) )
		{
			result += (expectedStatus.equals( EditKeyStatus.NOBODY )) ? 2 : 4;
		}
		
		if ( isVersionLatestKnown )
			result++;

		return result;
	}
	

	/**
	 * 
	 * Here, we initialize the table that is used to generate the document-level Notifications.<BR>
	 * 
	 * These depend only on the actual and expected edit key status, not on any version.
	 *
	 */
	private void initializeDocumentNotificationTable ()
	{
		// The 9 slots mirror the version table without the latest flag; five are not significant.
		documentNotificationTable = new NotificationRow [DOCUMENT_NOTIFICATION_ROWS];
		
		NotificationRow NotSignificant	= new NotificationRowImpl( this, false, null, null );
		NotificationRow MeNobody        = new NotificationRowImpl( this, true, StatusStringId.DNOTIF_UPDATE_ME_NOBODY     , "control_nobody.bmp");
		NotificationRow MeOther         = new NotificationRowImpl( this, true, StatusStringId.DNOTIF_ME_OTHER              , "control_other.bmp");

		NotificationRow NobodyMe		= new NotificationRowImpl( this, true, StatusStringId.DNOTIF_UPDATE_NOBODY_ME     , "control_me.bmp");	
		NotificationRow OtherMe         = new NotificationRowImpl( this, true, StatusStringId.DNOTIF_UPDATE_OTHER_ME      , "control_me.bmp");

		// Only changes that involve ME on one side are reported at document level; NOBODY and
		// OTHER changes between each other stay quiet.
		setDocumentNotificationRow( NotSignificant, EditKeyStatus.ME,     EditKeyStatus.ME     );
		setDocumentNotificationRow( MeNobody,       EditKeyStatus.NOBODY, EditKeyStatus.ME     );
		setDocumentNotificationRow( MeOther,        EditKeyStatus.OTHER,  EditKeyStatus.ME     );
		
		setDocumentNotificationRow( NobodyMe,       EditKeyStatus.ME,     EditKeyStatus.NOBODY );
		setDocumentNotificationRow( NotSignificant, EditKeyStatus.NOBODY, EditKeyStatus.NOBODY );
		setDocumentNotificationRow( NotSignificant, EditKeyStatus.OTHER,  EditKeyStatus.NOBODY );
		
		setDocumentNotificationRow( OtherMe,        EditKeyStatus.ME,     EditKeyStatus.OTHER  );
		setDocumentNotificationRow( NotSignificant, EditKeyStatus.NOBODY, EditKeyStatus.OTHER  );
		setDocumentNotificationRow( NotSignificant, EditKeyStatus.OTHER,  EditKeyStatus.OTHER  );
	}
	
	
	/**
	 * @param actualStatus 
	 * @param expectedStatus 
	 * 
	 */
	NotificationRow getDocumentNotificationRow(EditKeyStatus actualStatus, EditKeyStatus expectedStatus )
	{
		// Example: actual ME, expected NOBODY gives 0 + 1 = 1, the NobodyMe row.
		int rowIndex = documentMapping ( actualStatus, expectedStatus );
		
		assert (rowIndex < DOCUMENT_NOTIFICATION_ROWS);
		
		return documentNotificationTable [rowIndex];
	}
	
	
	/**
	 * 
	 * @param row
	 * @param actualStatus
	 * @param expectedStatus
	 */
	void setDocumentNotificationRow(NotificationRow row, EditKeyStatus actualStatus, EditKeyStatus expectedStatus )
	{
		int rowIndex = documentMapping ( actualStatus, expectedStatus );
		
		assert (rowIndex < DOCUMENT_NOTIFICATION_ROWS);
		
		documentNotificationTable [rowIndex] = row;
	}

	
	/**
	 * Weights actual status by 3 (ME 0, NOBODY 3, other 6) and expected by 1 (ME 0, NOBODY 1,
	 * other 2), giving 0 to 8; actual NOBODY, expected OTHER gives 5.
	 */
	private int documentMapping(EditKeyStatus actualStatus, EditKeyStatus expectedStatus )
	{
		int result;

		result = 0;
		if ( ! actualStatus.equals( EditKeyStatus.ME) )
		{
			result += (actualStatus.equals( EditKeyStatus.NOBODY )) ? 3 : 6;
		}
		
		if ( ! expectedStatus.equals( EditKeyStatus.ME) )
		{
			result += (expectedStatus.equals( EditKeyStatus.NOBODY )) ? 1 : 2;
		}
		
		return result;
	}
	
	
	public String toString ()
	{
		return "Control Status Class";
	}
	
	
	/**
	 * Decorator that forwards every NotificationRow query to the base row and adds the edit key
	 * seen when the row was produced, which only acknowledgeNotification reads.
	 */
	public static class ControlNotificationRow implements NotificationRow
	{
		private NotificationRow baseRow;
		private Identifier actualEditKey;
		
		public ControlNotificationRow(NotificationRow baseRow, Identifier actualEditKey)
		{
			this.baseRow = baseRow;
			this.actualEditKey = actualEditKey;
		}
		/**
		 * Package-private so only code in this package, such as acknowledgeNotification, can read
		 * the recorded key.
		 */
		Identifier getActualEditKey ()
		{
			return actualEditKey;
		}
		public boolean isSignificant ()
		{
			return baseRow.isSignificant();
		}
		public StatusStringId getStringId ()
		{
			return baseRow.getStringId();
		}
		public StatusClass getStatusClass ()
		{
			return baseRow.getStatusClass();
		}
		public String getImageId ()
		{
			return baseRow.getImageId();
		}
		public String toString ()
		{
			// Forwarding toString means logs show the base row, so a wrapped and unwrapped row
			// print the same.
			return baseRow.toString();
		}
	}
	
}
