/*
 * Shows ErrorMessage titles and descriptions in SWT error MessageBoxes parented to one static
 * Shell shared by all instances. reportError validates the message, creates that shell on the
 * default display's UI thread if none exists, then runs displayMessage on the shell's display,
 * synchronously or not; the one-argument form is asynchronous.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Default error reporter implementation. Error messages are displayed in
 * message boxes.
 */
public class DefaultErrorReporter implements ErrorReporter {
	private static final Logger logger = Logger.getLogger(DefaultErrorReporter.class);
	
	private static Shell shell  = null;
	
	public void reportError(ErrorMessage message) {
		reportError(message, false);
	}
	
	public void reportError(final ErrorMessage message, boolean sychronous) {
		Verify.argument(message != null, "message cannot be null.");
		Verify.argument(message.getDescription() != null, "Message description cannot be null.");
		if(null == shell)
			Display.getDefault().syncExec(new Runnable(){
				public void run(){
					// Checked again on the UI thread because another caller may have created the
					// shell between the outer check and this runnable.
					if(null == shell)
						shell = new Shell();
				}
			});
		// With syncExec the caller waits until the user dismisses the box; asyncExec queues it and
		// returns at once.
		if (sychronous) {
			shell.getDisplay().syncExec(new Runnable(){
				public void run(){
					displayMessage(message);
				}
			});
		} else {
			shell.getDisplay().asyncExec(new Runnable(){
				public void run(){
					displayMessage(message);
				}
			});			
		}
	}
	
	private void displayMessage(ErrorMessage message) {
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
		messageBox.setText(message.getTitle());
		messageBox.setMessage(message.getDescription());
	    messageBox.open();		
	}
}
