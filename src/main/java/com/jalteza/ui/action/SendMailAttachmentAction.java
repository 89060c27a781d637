/*
 * Sends a file, version or document as an email attachment by running a shell command built from a
 * resource template. The chosen constructor sets exactly one of the file, version or document
 * fields. performAction resolves a concrete file from whichever is present, offers to track an
 * untracked file, stops on unreachable or modified files, stages a temporary copy for email or
 * backup entries, and then runs the command. Failures are reported to the user through message
 * boxes rather than thrown.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.Main;
import com.jalteza.ui.widget.YesNoDialog;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;

public class SendMailAttachmentAction extends AbstractAction
{
	private static final Logger logger = Logger.getLogger( SendMailAttachmentAction.class );

	/**
	 * Set directly by one constructor, or filled in by performAction from the version or document,
	 * after which later runs reuse it.
	 */
	private FileEntity fileEntity = null;
	private VersionEntity version = null;
	private DocumentEntity document = null;
	private Icon icon = null;
	private CommandLibrary library = null;

	public SendMailAttachmentAction( Context context, FileEntity fileEntity )
	{
		Verify.argumentNotNull( context );
		Verify.argumentNotNull( fileEntity );
		this.fileEntity = fileEntity;
		// Icon and command library come from the context; the icon titles the tracking prompt and
		// the library feeds the tracking action.
		this.icon = (Icon) context.get( "title.bar.icon" );
		this.library = (CommandLibrary) context.getService( CommandLibrary.class );
	}

	public SendMailAttachmentAction( Context context, DocumentEntity document )
	{
		Verify.argumentNotNull( context );
		Verify.argumentNotNull( document );
		this.document = document;
		this.icon = (Icon) context.get( "title.bar.icon" );
		this.library = (CommandLibrary) context.getService( CommandLibrary.class );
	}

	public SendMailAttachmentAction( Context context, VersionEntity version )
	{
		Verify.argumentNotNull( context );
		Verify.argumentNotNull( version );
		this.version = version;
		this.icon = (Icon) context.get( "title.bar.icon" );
		this.library = (CommandLibrary) context.getService( CommandLibrary.class );
	}

	/**
	 * @see com.jalteza.infrastructure.ui.widget.Action#getName()
	 */
	public String getName()
	{
		return Resources.getString( "send-doc.action.name" );
	}

	/**
	 * @see com.jalteza.infrastructure.ui.widget.Action#getDescription()
	 */
	public String getDescription()
	{
		return Resources.getString( "send-doc.action.tooltip" );
	}

	/**
	 * @see com.jalteza.infrastructure.ui.widget.Action#isEnabled()
	 */
	public boolean isEnabled()
	{
		// Only the document case can be disabled: it needs a latest available or a reference
		// version, while actions built on a file or version always report enabled.
		if( null != document )
		{
			return ( null != document.getLatestAvailableVersion() || null != document.getReferenceVersion() );
		}
		else
		{
			return true;
		}
	}

	/**
	 * @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction()
	 */
	protected void performAction()
		throws ApplicationException
	{
		String filePath = null;
		try
		{
			VersionEntity latestVersion = null;
			if( null == fileEntity )
			{
				// A given version wins; otherwise the document's latest available version is
				// preferred over its reference version.
				latestVersion =
					( null != version ) ? version :
					( ( null != document.getLatestAvailableVersion() ) ? document.getLatestAvailableVersion() : document.getReferenceVersion() );
				if( null == latestVersion )
				{
					displayMessageBox(
						Main.getShell(),
						SWT.ICON_WARNING | SWT.OK | SWT.ON_TOP,
						Resources.getString( "file-primitive.send.document.failure.no-file.title" ),
						Resources.getString( "file-primitive.send.document.failure.no-file" )
					);
					return;
				}

				// The version's OS file view is tried first and its email view second; if both are
				// absent the user sees an unreachable-file error.
				fileEntity = latestVersion.getOSFileEntityForDisplay();
				if (fileEntity == null) fileEntity = latestVersion.getEmailEntityForDisplay();

				if( null == fileEntity )
				{
					displayMessageBox(
							Main.getShell(),
							SWT.ICON_ERROR | SWT.OK | SWT.ON_TOP,
							Resources.getString( "file-primitive.unreachable.title" ),
							Resources.getString( "file-primitive.unknown.unreachable" )
					);
					return;
				}
			}
			// If we get here we know what file to use.  If it happens to be untracked and the
			// user says to, then track it.
			//
			if( null == fileEntity.getDocument() )
			{
				YesNoDialog trackDlg =
					new YesNoDialog(
						icon,
						Resources.getString( "send-in-email.untracked.title" ),
						Resources.get( "send-in-email.untracked.message" ),
						Resources.getString( "send-in-email.untracked.button.yes" ),
						Resources.getString( "send-in-email.untracked.button.no" )
					);
				trackDlg.open();
				// Declining leaves the file untracked, but the send still goes ahead.
				if( YesNoDialog.BUTTON_YES == trackDlg.getSelectedButton() )
				{
					//this is an untracked file so track it then continue on with the
					//link as usual.
					Action track = new TrackUntrackFileAction( library, new File( fileEntity.getPath() ) );
					track.execute();
				}
			}
			// Reachability is checked before modification, so an unreachable file shows only the
			// unreachable message; a modified file must be saved before it can be sent.
			if( !fileEntity.isReachable() )
			{
				displayMessageBox(
					Main.getShell(),
					SWT.ICON_WARNING | SWT.OK | SWT.ON_TOP,
					Resources.getString( "file-primitive.unreachable.title" ),
					Resources.getString( "file-primitive.unreachable", fileEntity )
				);
				return;
			}
			else if( fileEntity.isModified() )
			{
				displayMessageBox(
					Main.getShell(),
					SWT.ICON_WARNING | SWT.OK | SWT.ON_TOP,
					Resources.getString( "file-primitive.dirty.save.title" ),
					Resources.getString( "file-primitive.dirty.save", fileEntity )
				);
				return;
			}
			File file = null;
			// Email and backup entries are copied to a staged temporary file, whose name and
			// absolute path go into the command; other files are sent under their own path and
			// name.
			if( fileEntity.isEmail() || fileEntity.isBackup() )
			{
				file = fileEntity.stageTempFile( null );
				filePath = file.getAbsolutePath();
			}
			else
			{
				filePath = fileEntity.getPath();
			}
			// The template is formatted with the attachment name, then the path and a pair of
			// double quotes are appended.
			final ExecuteShellCommandAction action =
				new ExecuteShellCommandAction( 
					new StringBuffer(Resources.getString( "send-doc.action.link", ( null != file ) ? file.getName() : fileEntity.getName() ))
						.append(filePath)
						.append("\"\"")
						.toString()
				);
			action.performAction();
		}
		catch( final ActionException e )
		{
			// The message names the document's reference file when the action was built on a
			// document, and the resolved file entity otherwise.
			logger.error( "", e );
			displayMessageBox(
				Main.getShell(),
				SWT.ICON_WARNING | SWT.OK | SWT.ON_TOP,
				Resources.getString( "file-primitive.send.document.failure.title" ),
				Resources.getString( "file-primitive.send.document.failure",
					( null != document ) ? (Object) new File( document.getReferenceFileName() ) : fileEntity )
			);
		}
		catch( final IOException e )
		{
			// Raised while staging the temporary copy, so the user is told staging failed rather
			// than the send.
			logger.error( "Exception staging email attachment", e );
			displayMessageBox(
				Main.getShell(),
				SWT.ICON_WARNING | SWT.OK | SWT.ON_TOP,
				Resources.getString( "file-primitive.stage.failure.title" ),
				Resources.getString( "file-primitive.stage.failure",
					( null != document ) ? (Object) new File( document.getReferenceFileName() ) : fileEntity )
			);
		}
	}
}
