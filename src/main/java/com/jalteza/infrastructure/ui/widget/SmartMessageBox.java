package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This class wraps a dialog that gives the user the ability to easily display
 * an message with an icon, a title and a message.
 */
public class SmartMessageBox extends NDialog {
	/** This message box's width */
	public static int WIDTH = 350;

	private StyledTextWithLink message;

	private Button okButton;

	private Button cancelButton;

	private Button dontShowAgainCheck;

	private PreferenceManager prefManager;

	private String prefKey;

	private boolean dialogOptional;

	private Icon icon;

	private ResourceString title;

	private ResourceString messageText;

	private String dontShowText;

	private int selectedButton;

	private static final String TRUE = "True";

	/**
	 * Creates a smart message box with the given arguments.
	 * @param icon The icon to use for the message box.
	 * @param title The title for the message box.
	 * @param messageText The text body for the message.
	 */
	public SmartMessageBox(Icon icon, ResourceString title,
			ResourceString messageText) {
		this(null, SWT.DIALOG_TRIM,
				icon, title, messageText, false, null, null, null);
	}

	/**
	 * Creates a smart message box with the given arguments.
	 * @param style The SWT style for this message box.
	 * @param icon The icon to use for the message box.
	 * @param title The title for the message box.
	 * @param message The text body for the message.
	 */
	public SmartMessageBox(int style, Icon icon, ResourceString title,
			ResourceString message) {
		this(null, style, icon, title, message, false, null, null, null);
	}

	/**
	 * Creates a smart message box with the given arguments.
	 * @param style The SWT style for this message box.
	 * @param icon The icon to use for the message box.
	 * @param title The title for the message box.
	 * @param message The text body for the message.
	 * @param dialogOptional True if the dialog is optional.
	 * @param dontShowText The text to be displayed in the button is dialog is
	 *  optional.
	 * @param prefManager The preferences manager to use to save istructions
	 *  for dialog showing or hiding.
	 * @param prefKey The preference key to use for this dialog is optional.
	 */
	public SmartMessageBox(int style, Icon icon, ResourceString title,
			ResourceString message, boolean dialogOptional,
			String dontShowText, PreferenceManager prefManager, String prefKey) {
		this(null, style, icon, title, message, dialogOptional, dontShowText,
				prefManager, prefKey);
	}

	/**
	 * Creates a smart message box with the given arguments.
	 * @param parent The parent component.
	 * @param style The SWT style for this message box.
	 * @param icon The icon to use for the message box.
	 * @param title The title for the message box.
	 * @param messageText The text body for the message.
	 * @param dialogOptional True if the dialog is optional.
	 * @param dontShowText The text to be displayed in the button is dialog is
	 *  optional.
	 * @param prefManager The preferences manager to use to save istructions
	 *  for dialog showing or hiding.
	 * @param prefKey The preference key to use for this dialog is optional.
	 */
	public SmartMessageBox(Composite parent, int style, Icon icon,
			ResourceString title, ResourceString messageText,
			boolean dialogOptional, String dontShowText,
			PreferenceManager prefManager, String prefKey) {
		super(parent, style);
		// The width is fixed here; the height is left to the pack() call at the end of
		// createComponents, which sizes the dialog to its contents.
		this.setSize(SmartMessageBox.WIDTH, 0);

		this.icon = icon;
		this.title = title;
		this.messageText = messageText;
		this.dialogOptional = dialogOptional;
		// An optional dialog reads prefKey from prefManager in open() and writes it when OK is
		// pressed, so all three values must be non-null.
		if (dialogOptional) {
			Verify.argument(dontShowText != null);
			Verify.argument(prefManager != null);
			Verify.argument(prefKey != null);
		}
		this.dontShowText = dontShowText;
		this.prefManager = prefManager;
		this.prefKey = prefKey;

		// This runs inside the constructor, so a subclass override of createComponents runs before
		// the subclass's own field initializers.
		createComponents();
	}

	/**
	 * Creates and configures the componentes for this dialog.
	 */
	protected void createComponents() {
		if (this.title != null)
			this.setText(this.title.toString());
		if (this.icon != null)
			this.setImage(this.icon);

		GridData data;
		this.message = new StyledTextWithLink(this, SWT.CENTER | SWT.WRAP);
		this.message.setText(this.messageText);
		data = new GridData(GridData.FILL_HORIZONTAL);
		// This width hint matches WIDTH above, so the wrapped message sets the dialog width.
		data.widthHint = WIDTH;
		message.setLayoutData(data);

		okButton = new Button(this, SWT.NONE);
		okButton.setText(InfrastructureResources.getString("global.button.ok")); //$NON-NLS-1$
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		// The hint comes from the current "OK" text; setButtonText does not recompute it later.
		data.widthHint = getButtonSize(okButton);
		okButton.setLayoutData(data);
		okButton.setFocus();

		this.okButton.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				selectedButton = SWT.OK;

				// The checkbox exists only for optional dialogs, so the preference is never
				// written for a non-optional box.
				boolean hide = dontShowAgainCheck != null
						&& dontShowAgainCheck.getSelection();
				if (hide) {
					// open() compares this value ignoring case, so any casing of "true" stored
					// under prefKey suppresses the dialog.
					prefManager.put(prefKey, TRUE);
					prefManager.save();
				}

				close();
			}
		});

		if (this.dialogOptional) {
			dontShowAgainCheck = new Button(this, SWT.CHECK);
			dontShowAgainCheck.setText(dontShowText);
			dontShowAgainCheck.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		}

		this.pack();
	}

	/**
	 * Closes this dialog.
	 */
	public void close() {
		super.close();
	}

	/**
	 * Displays this message box.
	 */
	public void show() {
		this.open();
	}

	/**
	 * Opens the message box.
	 */
	public void open() {
		this.setBlockOnOpen(true);

		if (this.dialogOptional) {
			// A null value means the key was never saved, so the dialog is shown. Any value other
			// than "True" (ignoring case) also shows it.
			String value = this.prefManager.getString(prefKey);
			if ((value == null)
					|| (!value
							.equalsIgnoreCase(SmartMessageBox.TRUE)))
				super.open();
		} else {

			super.open();
		}
	}

	/**
	 * Sets the text for the alert button.
	 * @param buttonText The text to display.
	 */
	public void setButtonText(String buttonText) {
		// The width hint set in createComponents stays as it was, so longer text is not given more
		// room.
		this.okButton.setText(buttonText);
	}

	/**
	 * Computes the alert button's width.
	 * @param button The alert button.
	 * @return The button's preferred width.
	 */
	private int getButtonSize(Button button) {
		Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// This keeps buttons at least 70 pixels wide. A preferred width of 52 gives 70, and 90
		// stays 90.
		return size.x < SWTUtils.MINIMUM_BUTTON_WIDTH ? SWTUtils.MINIMUM_BUTTON_WIDTH : size.x;
	}

	/**
	 * Adds a listener to listen for user interaction with special links
	 * embedded in the alert message.
	 * For more information check the StyledTextWithLink class.
	 * @param listener The listener to add.
	 */
	public void addMessageListener(SelectionListener listener) {
		Verify.argument(listener != null, "Listener cannot be null.");
		// message is created in the constructor, so this holds for every constructed instance.
		Verify.state(message != null);

		this.message.addSelectionListener(listener);
	}

	/**
	 * Removes a selection listener that was previously added to the alert message.
	 * @param listener The listener to remove.
	 */
	public void removeMessageListener(SelectionListener listener) {
		Verify.argument(listener != null, "Listener cannot be null.");
		Verify.state(message != null);

		this.message.removeSelectionListener(listener);
	}
}
