/*
 * Builds a modal dialog that shows a license's status and accepts a new registration key. The
 * constructor checks its arguments and creates a wait cursor and a bold font, which a dispose
 * listener releases. It then lays out the widgets. Both status texts are chosen from the license
 * state, and link selections in them become actions built by the menu factory. Typing a key
 * enables Register, which runs the library's update command through updateLicense, shows one
 * message box per outcome and closes the dialog only on success.
 */
package com.jalteza.ui.widget;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.identity.License;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseEmailHashMismatchException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseInvalidException;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Provides a modal dialog to display license error information and the ability to save license updates.
 */
public class LicenseRegistrationDialog extends NDialog {

	private static final Logger logger = Logger.getLogger(LicenseRegistrationDialog.class);

	/**
	 * Threshold in days to expiry: below it the ordinary trial or non-trial text is shown, at or
	 * above it the "LimitExceeded" text, so 30 days gives the ordinary text and 90 gives the limit
	 * text.
	 */
	private static final int DAYS_REMAINING_LIMIT = 90;
	/**
	 * Width hint in pixels shared by both status texts, so they wrap at the same width.
	 */
	private static final int TEXT_WIDTH = 400;
	
	private StyledTextWithLink daysRemainingLabel;
	private StyledTextWithLink message;
	private Label registrationKeyTitle;
	private Text registrationKey;
	private Button registerButton;
	private Button cancelButton;
	
	private License license;
	private CommandLibrary library;
	/**
	 * The dialog owns this cursor and boldFont: both are created in the constructor and disposed
	 * only by the dispose listener.
	 */
	private Cursor hourGlassCursor;
	private MenuFactory menuFactory;
	private Font boldFont;

	/**
	 * License registration dialog.
	 * @param license		license containing resolution message
	 * @param library	command library to perform commands
	 * @param menuFactory	action factory
	 */
	public LicenseRegistrationDialog(License license, CommandLibrary library, MenuFactory menuFactory) {
		// Application-modal style blocks input to the application's other windows while the dialog
		// is open.
		super(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		Verify.argument(license != null, "License cannot be null.");
		Verify.argument(library != null, "Command library cannot be null.");
		Verify.argument(menuFactory != null, "menuFactory cannot be null.");
		
		this.license = license;
		this.library = library;
		this.menuFactory = menuFactory;
		// The cursor and bold font must exist before createContents runs, since it applies
		// boldFont to the days-remaining text.
		this.hourGlassCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
		this.boldFont = SWTUtils.createBoldFont(getFont());
		
		setSize(450, 300);
		setText(Resources.getString("requestlicense.title"));

		createContents();
		// SWT cursors and fonts hold operating-system resources that garbage collection does not
		// free, so they are released when the dialog is disposed.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (hourGlassCursor != null) {
					hourGlassCursor.dispose();
				}
				if (boldFont != null) {
					boldFont.dispose();
				}
			}
		});
	}

	private void createContents() {
		// Casts the layout inherited from NDialog, so that layout must be a GridLayout or this
		// throws ClassCastException.
		GridLayout layout = (GridLayout) getLayout();
		layout.verticalSpacing = 10;
		
		// create the text control for days remaining text
		daysRemainingLabel = new StyledTextWithLink(this);
		daysRemainingLabel.setBackground(getBackground());
		GridData daysRemainingData = new GridData();
		daysRemainingData.widthHint = TEXT_WIDTH;
		daysRemainingLabel.setLayoutData(daysRemainingData);
		daysRemainingLabel.setFont(boldFont);
		daysRemainingLabel.setText(getDaysRemainingText());
		// Link selections in the text are handed to executeAction, which ignores any event that
		// carries no action.
		daysRemainingLabel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				executeAction(e);
			}
		});

		// create the label for the detailed message
		message = new StyledTextWithLink(this);
		// FILL_VERTICAL lets the detailed message take up the spare height of the dialog.
		GridData data = new GridData(GridData.FILL_VERTICAL);
		data.widthHint = TEXT_WIDTH;
		message.setLayoutData(data);
		message.setText(getMessageText());
		message.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				executeAction(e);
			}
		});

		// A nested canvas with zero margins keeps the key title and field aligned with the texts
		// above.
		Canvas registrationCanvas = new Canvas(this, SWT.NONE);
		GridLayout regLayout = new GridLayout();
		regLayout.marginHeight = 0;
		regLayout.marginWidth = 0;
		registrationCanvas.setLayout(regLayout);
		registrationCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		registrationKeyTitle = new Label(registrationCanvas, SWT.NONE);
		registrationKeyTitle.setBackground(getBackground());
		registrationKeyTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		registrationKeyTitle.setText(Resources.getString("requestlicense.title.registrationKey"));
		
		// text input
		registrationKey = new Text(registrationCanvas, SWT.BORDER | SWT.SINGLE);
		registrationKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Gives the key field focus so the user can type at once.
		registrationKey.forceFocus();
		// Register is enabled exactly when the field is non-empty. The null and disposal checks
		// cover edits made before registerButton exists, since it is created below, and edits made
		// during teardown.
		registrationKey.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (null != registrationKey &&
					!registrationKey.isDisposed() &&
					null != registerButton &&
					!registerButton.isDisposed()
					) {
					if (registrationKey.getText().length() > 0) {
						registerButton.setEnabled(true);
					} else {
						registerButton.setEnabled(false);
					}
				}
			}
		});

		Canvas buttonCanvas = new Canvas(this, SWT.NONE);
		buttonCanvas.setLayout(new GridLayout(2, false));
		buttonCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));
		buttonCanvas.setBackground(getBackground());
		
		// create the buttons
		registerButton = new Button(buttonCanvas, SWT.NONE);
		registerButton.setText(Resources.getString("requestlicense.button.registerText"));
		// Starts disabled because the key field starts empty.
		registerButton.setEnabled(false);
		registerButton.setSize(SWTUtils.getButtonWidth(registerButton), registerButton.getSize().y);
		// The dialog closes only when updateLicense returns true; after a failure it stays open so
		// the key can be corrected.
		registerButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (null != registrationKey &&
					!registrationKey.isDisposed() &&
					updateLicense(registrationKey.getText()))
					close();
			}
		});
		
		cancelButton = new Button(buttonCanvas, SWT.NONE);
		cancelButton.setText(Resources.getString("requestlicense.button.cancelText"));
		// Takes its height from registerButton so the two buttons match.
		cancelButton.setSize(SWTUtils.getButtonWidth(cancelButton), registerButton.getSize().y);

		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		
		// Makes Register the shell's default button, so Enter in the key field triggers it.
		setDefaultButton(registerButton);
		pack();
	}

	/**
	 * Only an NSelectionEvent carries an action id and argument. Other selection events, and
	 * events whose id is null, do nothing; otherwise the menu factory builds the action and it
	 * runs at once.
	 */
	private void executeAction(SelectionEvent e) {
		if (!(e instanceof NSelectionEvent)) return;
		
		NSelectionEvent event = (NSelectionEvent) e;
		if (event.getActionId() != null) {
			Action action = menuFactory.createAction(event.getActionId(), event.getActionArg());
			action.execute();
		}
	}
	
	/**
	 * Runs the update command under a wait cursor and returns true only when execute completes
	 * without throwing. Each recognised failure type gets its own error box. The specific catches
	 * come before ApplicationException so they are matched first, and only the general case is
	 * logged at error level.
	 */
	private boolean updateLicense(String licenseKey) {
		boolean success = false;
		try {
			setCursor(hourGlassCursor);
			library.getUpdateLocalIdentityCommand(licenseKey).execute();
			// Set right after execute and before the message box, so success depends only on the
			// command.
			success = true;
		
			// Notify the user
			MessageBox box = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			box.setText(Resources.getString("requestlicense.success.title"));
			box.setMessage(Resources.getString("requestlicense.success.message"));
			box.open();
		} catch (ServiceCommunicationException e) {
			logger.debug("", e);
			MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText(Resources.getString("requestlicense.error.title.cannotConnect"));
			box.setMessage(Resources.getString("requestlicense.error.message.cannotConnect"));
			box.open();
		} catch (LicenseInvalidException e) {
			logger.debug("", e);
			MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText(Resources.getString("requestlicense.error.title.invalidKey"));
			box.setMessage(Resources.getString("requestlicense.error.message.invalidKey"));
			box.open();
		} catch (LicenseExpiredException e) {
			logger.debug("", e);
			MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText(Resources.getString("requestlicense.error.title.licenseExpired"));
			box.setMessage(Resources.getString("requestlicense.error.message.licenseExpired"));
			box.open();
		} catch (LicenseEmailHashMismatchException e) {
			logger.debug("", e);
			MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText(Resources.getString("requestlicense.error.title.mismatch"));
			box.setMessage(Resources.getString("requestlicense.error.message.mismatch"));
			box.open();
		} catch (ApplicationException e) {
			logger.error("Failed to register identity.", e);
			MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText(Resources.getString("requestlicense.error.title.general"));
			box.setMessage(Resources.getString("requestlicense.error.message.general"));
			box.open();
		} finally {
			// Restores the default cursor on every path, including after an error box.
			setCursor(null);
		}
		return success;
	}
	
	/**
	 * Chooses the detailed message key from whether the license has expired.
	 */
	private ResourceString getMessageText() {
		if (license.isExpired()) {
			return Resources.get("requestlicense.expired.message");
		}
		return Resources.get("requestlicense.error.message.notExpired");
	}
	
	/**
	 * Checks expiry first, then splits trial from non-trial licenses. Each branch picks the
	 * "today" text at 0 days, the ordinary text below DAYS_REMAINING_LIMIT and the limit text
	 * otherwise; for example, a trial with 45 days gives daysRemainingText.trial.
	 */
	private ResourceString getDaysRemainingText() {
		if (license.isExpired()) {
			return Resources.get("requestlicense.daysRemainingText.expired");
		} else if (license.isTrial()) {
			if (license.getDaysToExpire() == 0) {
				return Resources.get("requestlicense.daysRemainingText.trialExpiresToday");
			} else if (license.getDaysToExpire() < DAYS_REMAINING_LIMIT ) {
				return Resources.get("requestlicense.daysRemainingText.trial");
			} else {
				return Resources.get("requestlicense.daysRemainingText.trialLimitExceeded");
			}
		} else {
			if (license.getDaysToExpire() == 0) {
				return Resources.get("requestlicense.daysRemainingText.expiresToday");
			} else if (license.getDaysToExpire() < DAYS_REMAINING_LIMIT ) {
				return Resources.get("requestlicense.daysRemainingText.nonTrial");
			} else {
				return Resources.get("requestlicense.daysRemainingText.nonTrialLimitExceeded");
			}
		}
	}
}
