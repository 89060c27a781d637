/*
 * Runs an AbstractAction synchronously on the SWT UI thread: execute checks the action, its name
 * and the calling thread, passes the action to the current display's actionPerformed, then calls
 * performAction. An ApplicationException is logged and shown in an error MessageBox parented to a
 * static Shell that is created on the first such failure and shared by all instances. Any other
 * Throwable is logged and rethrown only when assertions are enabled.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple implmementation for ActionExecutor. action execution is done
 * synchronously, and an error message is shown in the event of a problem
 * executing the action.
 */
public class DefaultActionExecutor implements ActionExecutor {
	private final static Logger logger = Logger
			.getLogger(DefaultActionExecutor.class);

	private ErrorReporter reporter;

	public DefaultActionExecutor(ErrorReporter reporter) {
		Verify.argument(reporter != null, "reporter cannot be null.");
		this.reporter = reporter;
	}

	public boolean execute(AbstractAction action) {
		Verify.argument(action != null, "action cannot be null.");
		Verify.argument(action.getName() != null,
				"action's name cannot be null.");
		Verify
				.state(
						Display.getCurrent() != null
								&& Display.getCurrent().getThread().equals(
										Thread.currentThread()),
						"Actions must be run on the UI thread.");

		// Stays false on both failure paths, so true means performAction returned without
		// throwing.
		boolean executed = false;
		// If the current display is not a MessageForwardingDisplay, the cast throws
		// ClassCastException, which takes the Throwable branch.
		try {
			((MessageForwardingDisplay) (Display.getCurrent()))
					.actionPerformed(action);
			action.performAction();
			executed = true;
		} catch (ApplicationException e) {
			logger.error("", e);
			if (null == parent)
				parent = new Shell();
			String errorMessage = InfrastructureResources.getString(
			"global.action.error.message");
			String title = InfrastructureResources.getString(
			"global.action.error.title");			
			
			MessageBox msgBox = new MessageBox(parent,SWT.ICON_ERROR|SWT.OK);
			msgBox.setMessage(errorMessage);
			msgBox.setText(title);
			msgBox.open();

		} catch (Throwable e) {
			logger.error("", e);
			// rethrow only when assertions are enabled
			boolean assertsEnabled = false;
			// The assignment inside the assert runs only when assertions are enabled (-ea), so the
			// flag reflects the JVM setting.
			assert assertsEnabled = true;
			if (assertsEnabled)
				throw new RuntimeException("Action Failed to execute", e);
		}
		return executed;
	}

	public ErrorReporter getReporter() {
		return reporter;
	}

	private static Shell parent = null;

}
