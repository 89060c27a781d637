/*
 * Marks one file of a document's latest known version as the master copy. getFileEntity picks a
 * file from the version's available files: it trims them by preference and prompts the user when
 * more than one is left. PrepToStampAction then supplies a writable file. If that file's path
 * differs from the picked one, the file is registered and the action stops; otherwise the
 * make-master command runs. The userCanceledMultipleFileDialog flag is shared between
 * promptForFile and performAction, so a canceled prompt can be told apart from having no files at
 * all.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.EntityUtilities;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.list.DefaultListModel;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.widget.FileChoiceDialog;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DashboardMakeMasterAction extends AbstractAction
{
	private static final Logger logger = Logger.getLogger( DashboardMakeMasterAction.class );
	/**
	 * Both constructors set this; the version constructor takes it from version.getDocument().
	 */
	private DocumentEntity document = null;
	private CommandLibrary library;
	/**
	 * The version the action was built for, captured at construction; performAction compares it
	 * with the document's current latest version to spot a newer one.
	 */
	private VersionEntity latestKnownVersion;
	private Composite parent;
	private Icon titleIcon;
	/**
	 * Cleared only by the version constructor, since an explicitly chosen version should not
	 * trigger the newer-version warning.
	 */
	private boolean checkForLatest = true;
	/**
	 * Set only by promptForFile when its dialog returns no selection, and reset at the start of
	 * every getFileEntity call, so a cancel on one run cannot hide the no-files error on a later
	 * run.
	 */
	private boolean userCanceledMultipleFileDialog = false;

	public DashboardMakeMasterAction( Composite parent, CommandLibrary lib, Icon titleIcon, DocumentEntity document )
	{
		super( Resources.getString( "docrelationship.savemaster" ) );
		setDescription( Resources.getString( "docrelationship.savemaster.help" ) );
		Verify.argumentNotNull( lib );
		Verify.argumentNotNull( document );
		Verify.argumentNotNull( parent );
		Verify.argumentNotNull( titleIcon );
		this.document = document;
		this.library = lib;
		this.parent = parent;
		this.titleIcon = titleIcon;
		// Captured now rather than read at perform time, so a version that becomes latest later
		// can be detected and warned about.
		latestKnownVersion = document.getLatestKnownVersion();
	}

	public DashboardMakeMasterAction( Composite parent, CommandLibrary lib, Icon titleIcon, VersionEntity version )
	{
		super( Resources.getString( "docrelationship.savemaster" ) );
		setDescription( Resources.getString( "docrelationship.savemaster.help" ) );
		Verify.argumentNotNull( lib );
		Verify.argumentNotNull( version );
		Verify.argumentNotNull( parent );
		Verify.argumentNotNull( titleIcon );
		this.library = lib;
		this.parent = parent;
		this.titleIcon = titleIcon;
		latestKnownVersion = version;
		document = version.getDocument();
		checkForLatest = false; //since we were given a version, we will not worry about a new version
	}


	/**
	 * Enabled only when the captured version exists and is available and the local identity may
	 * edit the document's master; canEdit runs a command on every call.
	 */
	public boolean isEnabled()
	{
		return isLatestKnownAvailable() && null != document && canEdit( document.getMaster() );
	}

	private boolean isLatestKnownAvailable()
	{
		return null != latestKnownVersion && latestKnownVersion.isAvailable();
	}

	/**
	 * Runs the find-local-identity command and asks the given document whether that identity may
	 * edit it. Any ApplicationException is logged and treated as no permission. The parameter
	 * shadows the document field.
	 */
	private boolean canEdit( DocumentEntity document )
	{
		CommandExecutor cmd = library.getFindLocalIdentityCommand();
		try {
			IdentityEntity identity = (IdentityEntity) cmd.execute();
			return document.canEdit( identity );
		} catch( ApplicationException ex ) {
			logger.error( "Description of what failed:", ex );
			return false;
		}
	}

	protected void performAction() throws ApplicationException
	{
		if( checkForLatest ) {
			// user might not be looking at latest know version, prompt
			if( !latestKnownVersion.equals( document.getLatestKnownVersion() ) ) {
				// Only an explicit CANCEL aborts; any other result from the warning box lets the
				// action go on with the older captured version.
				int result = displayMessageBox(parent, SWT.OK|SWT.CANCEL|SWT.ICON_WARNING, Resources.getString( "dashboard.action.make-master.new-latest.title" ), Resources.getString( "dashboard.action.make-master.new-latest" ) );
				if( result == SWT.CANCEL ) {
					return;
				}
			}
		}

		FileEntity file;
		// Null means either no usable file or a canceled chooser dialog, and
		// userCanceledMultipleFileDialog tells these two cases apart below.
		file = getFileEntity();
		if( null != file ) {
			PrepToStampAction prepAction = new PrepToStampAction( parent, file );
			prepAction.execute();
			// execute() must run first, because the writable file is only known once the prep
			// action has finished.
			File chosen = prepAction.getWritableFile();
			if( null != chosen ) {
				// Paths are compared ignoring case, so "C:\Docs\a.doc" and "c:\docs\A.DOC" count
				// as the same file and go on to the make-master command.
				if( !chosen.getPath().equalsIgnoreCase( file.getPath() ) ) {
					// user selected a different file: register it and stop here
					file = register( chosen );
					// A null result from registration shows an error box; an ApplicationException
					// thrown by register leaves performAction without a message here.
					if( null == file ) {
						displayMessageBox(parent, SWT.OK|SWT.ICON_ERROR, Resources.getString( "dashboard.action.make-master.register.error.title" ), Resources.getString( "dashboard.action.make-master.register.error", chosen ) );
					}
					return;
				}
				try {
					// The make-master command takes an OsFileEntity, so the picked FileEntity must
					// be of that type.
					CommandExecutor cmd = library.getMakeMasterCommand( (OsFileEntity) file );
					cmd.execute();
				} catch( ApplicationException ex ) {
					logger.error( "Failed to make master for " + file.getPath(), ex );
					// The exception message becomes part of the resource key, so a message "busy"
					// would look up "vg.actions.saveasmaster.busy.title" and
					// "vg.actions.saveasmaster.busy".
					String title = Resources.getString( "vg.actions.saveasmaster." + ex.getMessage() + ".title" );
					String msg = Resources.getString( "vg.actions.saveasmaster." + ex.getMessage(), file );
					displayMessageBox(parent, SWT.OK|SWT.ICON_ERROR, title, msg );
				}
			} // otherwise the user canceled the action. Do nothing.
		} else if( !userCanceledMultipleFileDialog ) {
			// the user did not cancel a dialog asking which file to stamp:
			// there was no file to stamp.
			displayMessageBox(parent, SWT.OK|SWT.ICON_ERROR, Resources.getString( "dashboard.action.make-master.no-files.error.title" ), Resources.getString( "dashboard.action.make-master.no-files.error" ) );
		}
	}

	/**
	 * Registers the file at once through the library's command and returns whatever entity that
	 * command yields; command failures propagate to the caller.
	 */
	private FileEntity register( File file ) throws ApplicationException
	{
		CommandExecutor executor = library.getImmediateRegisterCommand( file );
		return (FileEntity) executor.execute();
	}

	/**
	 * Example: for three available files, two temporary and one usable, trimming leaves one file,
	 * which is returned without a prompt. An empty list returns null and leaves the cancel flag
	 * false.
	 */
	private FileEntity getFileEntity()
	{
		FileEntity file;
		userCanceledMultipleFileDialog = false;
		List availableFiles = latestKnownVersion.getAvailable();
		if( availableFiles.size() > 1 ) {
			// Trimming applies only to lists of more than one, so a single available file is used
			// as is, even if it is deleted or unreachable.
			availableFiles = trimToMinumFiles( availableFiles );
		}
		if( availableFiles.size() > 1 ) {
			file = promptForFile( availableFiles );
		} else if( availableFiles.size() == 1 ) {
			file = (FileEntity) availableFiles.get( 0 );
		} else {
			file = null;
		}
		return file;
	}

	/**
	 * @param files a list of one or more FileEntities to be trimmed and returned.
	 * @return all usable (not C/A, reachable, not temporary, not deleted) files if there are any;
	 * otherwise all e-mails that are not in a deleted folder; otherwise a single fallback file,
	 * or an empty list if there is none.
	 */
	private List trimToMinumFiles( List files )
	{
		// These remember the first file seen in each rejected category, for use as fallbacks when
		// no usable file exists.
		FileEntity firstUnreachable = null;

		FileEntity firstTemp = null;
		FileEntity firstDeleted = null;
		FileEntity firstFileInDeletedFolder = null;
		FileEntity firstC_A = null;
		FileEntity firstEmailInDeleted = null;

		List undeleted = new ArrayList();
		List emails = new ArrayList();

		// The checks run in a fixed order, so each file lands in exactly one category; for
		// example, an unreachable temporary file counts as unreachable, not temporary.
		for( Iterator it = files.iterator(); it.hasNext(); ) {
			FileEntity f = (FileEntity) it.next();
			if( f.isEmail() ) {
				if( f.isInDeletedFolder() ) {
					if( null == firstEmailInDeleted ) {
						firstEmailInDeleted = f;
					}
				} else {
					emails.add( f );
				}
				continue;
			}
			if( f.isCategoryArchived() ) {
				if( null == firstC_A ) {
					firstC_A = f;
				}
				continue;
			}
			if( !f.isReachable() ) {
				if( null == firstUnreachable ) {
					firstUnreachable = f;
				}
				continue;
			}
			if( f.isTemporary() ) {
				if( null == firstTemp ) {
					firstTemp = f;
				}
				continue;
			}
			if( f.isInDeletedFolder() ) {
				if( null == firstFileInDeletedFolder ) {
					firstFileInDeletedFolder = f;
				}
				continue;
			}
			if( f.isStatusDeleted() ) {
				if( null == firstDeleted ) {
					firstDeleted = f;
				}
				continue;
			}
			undeleted.add( f );
		}
		// Fallback precedence differs from check order: usable files, then emails, then a
		// deleted-folder email, category-archived, deleted-folder file, temporary, unreachable,
		// and finally status-deleted. Example: given only a temporary file A and an unreachable
		// file B, the list [A] is returned.
		if( undeleted.size() > 0 ) {
			return undeleted;
		}
		if( emails.size() > 0 ) {
			return emails;
		}
		if( null != firstEmailInDeleted ) {
			// The emails list is known to be empty here, so it is reused to hold the single
			// fallback.
			emails.add( firstEmailInDeleted );
			return emails;
		}
		if( null != firstC_A ) {
			undeleted.add( firstC_A );
			return undeleted;
		}
		if( null != firstFileInDeletedFolder ) { // file in a deleted folder
			undeleted.add( firstFileInDeletedFolder );
			return undeleted;
		}
		if( null != firstTemp ) { // only temp file
			undeleted.add( firstTemp );
			return undeleted;
		}
		if( null != firstUnreachable ) {
			undeleted.add( firstUnreachable );
			return undeleted;
		}
		if( null != firstDeleted ) {
			undeleted.add( firstDeleted );
			return undeleted;
		}
		return undeleted; // return empty list.
	}


	/**
	 * Labels each file for the chooser: emails by their email label, category-archived files by
	 * one shared resource label, and all others by path. Returns the selection, or null with the
	 * cancel flag set.
	 */
	private FileEntity promptForFile( List files )
	{
		DefaultListModel model = new DefaultListModel( false );
		String label;
		for( Iterator it = files.iterator(); it.hasNext(); ) {
			FileEntity f = (FileEntity) it.next();
			if( f.isEmail() ) {
				label = EntityUtilities.getEmailLabel( f );
			} else if( f.isCategoryArchived() ) {
				label = Resources.getString( "openfileaction.archived.file.label" );
			} else {
				label = f.getPath();
			}
			model.add( label, f );
		}
		FileChoiceDialog dlg = new FileChoiceDialog( parent, SWT.BORDER | SWT.TITLE | SWT.CLOSE, model, titleIcon );
		// Blocking open makes getSelection run only after the dialog has closed.
		dlg.setBlockOnOpen( true );
		dlg.open();
		FileEntity file = (FileEntity) dlg.getSelection();
		if( null == file ) {
			userCanceledMultipleFileDialog = true;
		}
		return file;
	}
}
