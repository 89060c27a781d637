/*
 * Shows a fixed-size titled dialog with a read-only, wrapping message and two buttons side by
 * side. Both buttons react the same way to a normal selection and to a default selection. The
 * first button creates a new ChromeErrorReportImpl, sends it and then closes the dialog. The
 * second button only closes the dialog.
 */
package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.util.ChromeErrorReportImpl;
import com.jalteza.infrastructure.util.FatalErrorReport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ErrorDialogWithReport extends NDialog {

	private Button btnSend = null;
	private Button btnNoSend = null;
	
	public ErrorDialogWithReport(String title, String message) {
		super(SWT.DIALOG_TRIM);
		setBlockOnOpen(true);
		// pack is never called, so the dialog stays at 360 by 200 pixels, and a long message has
		// to wrap inside the text area.
		setSize(360, 200);
		setText(title);
		createContents(message);
	}
	
	private void createContents(String message) {
		Text text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		text.setEditable(false);
		text.setText(message);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// A blank label gives a one-line vertical gap between the message and the buttons.
		Label spacer = new Label(this, SWT.NONE);
		spacer.setText(" ");
		spacer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Canvas btnCanvas = new Canvas(this, SWT.NONE);
		// Two columns put the send and no-send buttons on the same row.
		btnCanvas.setLayout(new GridLayout(2, false));
		btnCanvas.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		btnSend = new Button(btnCanvas, SWT.NONE);
		btnSend.setText(Resources.getString("vg.actions.saveasmaster.failure.btnsend"));
		btnSend.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				generateErrorReport();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				generateErrorReport();
			}
			
		});
		
		btnNoSend = new Button(btnCanvas, SWT.NONE);
		btnNoSend.setText(Resources.getString("vg.actions.saveasmaster.failure.btnnosend"));
		btnNoSend.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				close();
			}
			
		});
	}
	
	/**
	 * A new report object is built on each click, and close runs only after sendReport returns, so
	 * an exception from sendReport leaves the dialog open.
	 */
	private void generateErrorReport() {
		FatalErrorReport report = new ChromeErrorReportImpl();
		report.sendReport();
		close();
	}
}
