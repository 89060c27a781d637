package com.jalteza.infrastructure.ui.widget;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * ActionLink
 * 
 * A Link wired up to an Action.
 * 
 */
public class ActionLink extends Link {

	private Action action;
	
	public ActionLink(final Composite parent, final Action action) {
		super(parent, action.getName());
		this.action = action;
		
		if (!action.isEnabled()) {
			// The enabled state is read once here; later changes to isEnabled are not reflected on
			// the label.
			label.setEnabled(false);
		}
		
		addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {
				// Runs through getAction, so a subclass override of getAction decides what
				// executes.
				getAction().execute();
			}
			
		});
	}

	/**
	 * @return the action for this ActionLink
	 */
	public Action getAction() {
		return action;
	}
}
