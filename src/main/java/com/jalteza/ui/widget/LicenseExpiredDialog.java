/*
 * Shows a modeless, always-on-top license-expired notice with a title and message from Resources
 * and an OK button. Clicking OK sets okBtnClicked and then closes the dialog. When the dialog is
 * disposed, the listener gets that flag on a new thread. The flag is false when the dialog is
 * dismissed some other way, such as the title-bar close. main builds the dialog with a console
 * listener and opens it in blocking mode.
 */
package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.ui.event.LicenseExpiredDialogListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.MessageForwardingDisplay;

public class LicenseExpiredDialog extends NDialog {
	LicenseExpiredDialogListener listener;
	/**
	 * Stays false unless OK is pressed, and the dispose listener reads it.
	 */
	boolean okBtnClicked = false;
	
	public LicenseExpiredDialog(LicenseExpiredDialogListener listener) {
		super(SWT.MODELESS | SWT.DIALOG_TRIM | SWT.ON_TOP);
		this.listener = listener;
		setBlockOnOpen(false);
		createContents();
	}
	
	private void createContents() {
		setText(Resources.getString("license.expired.title"));
		
		StyledTextWithLink message = new StyledTextWithLink(this, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// With word wrap on, a width hint of 400 makes the message wrap at 400 pixels.
		data.widthHint = 400;
		message.setLayoutData(data);
		message.setWordWrap(true);
		message.setText(Resources.getString("license.expired.message"));
		
		Canvas spacer = new Canvas(this, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 24;
		spacer.setLayoutData(data);

		Button btnOk = new Button(this, SWT.NONE);
		btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		btnOk.setText("OK");
		btnOk.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Set before close so that the dispose listener reports true.
				okBtnClicked = true;
				close();
			}
		});
		// Notify the listener off the UI thread once the dialog is gone
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if(null != listener) {
					// dialogDismissed runs on a new thread, not the SWT UI thread, so it cannot
					// touch widgets directly.
					new Thread(new Runnable() {
						public void run() {
							listener.dialogDismissed(okBtnClicked);
						}
					}).start();
				}
			}
		});

		// The dialog is sized to its children's preferred sizes, so the width follows the
		// message's 400-pixel hint.
		pack();
	}
	
	public static void main(String[] args) {
		new MessageForwardingDisplay();
		LicenseExpiredDialog dlg = new LicenseExpiredDialog(new LicenseExpiredDialogListener() {
			public void dialogDismissed(boolean okSelected) {
				System.err.println("The dialog was dismissed! okSelected: " + okSelected);
			}
		});
		// The stand-alone run switches to blocking mode instead of the constructor's non-blocking
		// setting.
		dlg.setBlockOnOpen(true);
		dlg.open();
	}
}
