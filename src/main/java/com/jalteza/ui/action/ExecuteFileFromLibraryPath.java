/*
 * Finds a named file in the directories of the java.library.path system property and opens it with
 * the program the operating system associates with it, via SWT Program.launch. The menu text
 * serves as the action key and the file name as the action value. A missing file and a failed
 * launch are both logged and reported as fatal ErrorMessages through the error reporter.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.ErrorMessage;
import com.jalteza.util.IoUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

public class ExecuteFileFromLibraryPath extends AbstractAction
{
	private static final Logger logger = Logger.getLogger( ExecuteFileFromLibraryPath.class );

	private static final String JAVA_LIBRARY_PATH = "java.library.path";
	private String helpFileName;
 
	public ExecuteFileFromLibraryPath( String menuText, String helpFileName )
	{
		super( menuText );
		this.helpFileName = helpFileName;
	}

	public String getActionKey()
	{
		return getName();
	}

	public String getActionValue()
	{
		return helpFileName;
	}

	protected void performAction() throws ApplicationException
	{
		String libPath = System.getProperty( JAVA_LIBRARY_PATH );
		File file = IoUtils.findInPath( libPath, helpFileName );
		// findInPath may return null or a file that does not exist, and both cases go to the
		// not-found branch.
		if( null != file && file.exists() ) {
			if( !Program.launch( file.getAbsolutePath() ) ) {
				logger.error( "Could not launch " + file.getAbsolutePath() );
				String title = Resources.getString( "executefilefromlibrarypath.error.title.lauchFailure" ); 
				String msg = Resources.getString( "executefilefromlibrarypath.error.message.launchFailure", file.getAbsolutePath() );
				getErrorReporter().reportError( new ErrorMessage( ErrorMessage.ERROR_FATAL, title, msg ) );
			}
		} else {
			// An empty string stands in for the path when nothing was found, so no null reaches
			// the log text or the message argument.
			logger.error( "File not found:" + ( file == null ? "" : file.getAbsolutePath() ) );
			String title = Resources.getString( "executefilefromlibrarypath.error.title.fileNotFound" ); 
			String msg = Resources.getString( "executefilefromlibrarypath.error.message.fileNotFound", file == null ? "" : file.getAbsolutePath() );
			getErrorReporter().reportError( new ErrorMessage( ErrorMessage.ERROR_FATAL, title, msg ) );
		}
	}
}
