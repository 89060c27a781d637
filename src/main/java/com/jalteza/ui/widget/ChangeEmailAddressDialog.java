package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.EmailValidator;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.util.Validator;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to change the email address of the current user.
 */
public class ChangeEmailAddressDialog extends NDialog
{
	/**********************
	 * Static constants   *
	 **********************/
	private static final Point DIALOG_SIZE = new Point(400, 200);
	
	/**********************
	 * Instance variables *
	 **********************/
	private String currentEmailAddress;
	/**
	 * This holds the initial proposal until OK succeeds, and it may be null. After cancel or a
	 * title-bar close, it still returns that initial value, so check wasCanceled() first.
	 */
	private String newEmailAddress;
	private Validator validator;
	private MessageBox errorMessageBox;
	
	private Button okButton;
	private Button cancelButton;
	private Text proposedEmailAddress;
	/**
	 * Only the Cancel button sets this. Closing with the window's close box leaves it false.
	 */
	private boolean wasCanceled = false;
	
	
	/**
	 * Constructor.
	 * @param parent The parent
	 * @param currentEmailAddress The current email address. Can not be null.
	 * @param newEmailAddress The initially proposed new email address. May be null.
	 */
	public ChangeEmailAddressDialog(Composite parent, String currentEmailAddress, String newEmailAddress)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		Verify.argument(currentEmailAddress != null, "Current Email address cannot be null.");
		this.currentEmailAddress = currentEmailAddress;
		this.newEmailAddress = newEmailAddress;
		setText(Resources.getString("changeemail.dialog.title"));
		// The dialog size is fixed at 400 x 200 rather than computed from the contents.
		setSize(DIALOG_SIZE);
        setBlockOnOpen(true);
		
		// Configure the default validator
		validator = new EmailValidator();
		
		// Create.
		errorMessageBox = createErrorMessageBox();
		// The contents are built in the constructor. The OK listener reads validator and
		// errorMessageBox only at click time, so the setters still take effect when called after
		// construction.
		createContents();
	}
	
	public String getNewEmailAddress() {
		return newEmailAddress;
	}
	
	
	/**
	 * Sets up the dialog
	 */
	private void createContents() {
		Composite canvas;
		
		// Control for the current email address
		canvas = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		canvas.setLayout(layout);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label currentEmailTitle = new Label(canvas, SWT.NONE);
		currentEmailTitle.setText(Resources.getString("changeemail.dialog.current.label"));
		Label emailAddress = new Label(canvas, SWT.BORDER);
		emailAddress.setText(currentEmailAddress);
		emailAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Control for the new email address
		canvas = new Composite(this, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		canvas.setLayout(layout);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label newEmailTitle = new Label(canvas, SWT.NONE);
		newEmailTitle.setText(Resources.getString("changeemail.dialog.new.label"));
		proposedEmailAddress = new Text(canvas, SWT.BORDER);
		if (newEmailAddress != null) {
			proposedEmailAddress.setText(newEmailAddress);
		}
		proposedEmailAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Control for the buttons
		canvas = new Composite(this, SWT.NONE);
		GridLayout gLayout = new GridLayout(2, false);
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		canvas.setLayout(gLayout);
		canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		okButton = new Button(canvas, SWT.NONE);
		okButton.setText(Resources.getString("changeemail.dialog.button.ok"));
		GridData okButtonData = new GridData();
		okButtonData.widthHint = SWTUtils.getButtonWidth(okButton);
		okButton.setLayoutData(okButtonData);
		okButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// On invalid input the dialog stays open, and newEmailAddress is left unchanged.
				if (validator.isValid(proposedEmailAddress.getText()) == false) {
					errorMessageBox.open();
				}
				else {
					// mark success and close
					newEmailAddress = proposedEmailAddress.getText();
					close();
				}
			}
		});
		cancelButton = new Button(canvas, SWT.NONE);
		cancelButton.setText(Resources.getString("changeemail.dialog.button.cancel"));
		GridData cancelButtonData = new GridData();
		cancelButtonData.widthHint = SWTUtils.getButtonWidth(cancelButton);
		cancelButton.setLayoutData(cancelButtonData);
		cancelButton.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					wasCanceled = true;
					close();
				}
			});
		
		// Pressing Enter goes through the same validation as clicking OK.
		setDefaultButton(okButton);
	}
	
	/**
	 * Returns a popup error message box for an email validation error.
	 * @return The message box
	 */
	private MessageBox createErrorMessageBox() {
		MessageBox msgBox = new MessageBox(this.getShell(),  SWT.OK | SWT.ICON_ERROR);
		msgBox.setText(Resources.getString("changeemail.errorbademail.title"));
		msgBox.setMessage(Resources.getString("changeemail.errorbademail.message"));
		return msgBox;
	}
	
	/**
	 * Use this method to set a different validator. The default validator is the email validator.
	 * @param validator The validator to use.
	 */
	public void setValidator(Validator validator) {
		this.validator = validator;
	}
	
	/**
	 * Use this method to change the validation error message popup title and message. Sets the error popup message box.
	 * @param errorMessageBox The error message box to use.
	 */
	public void setValidationFailedMessageBox(MessageBox errorMessageBox) {
		this.errorMessageBox = errorMessageBox;
	}
	
	/**
	 * Indicates whether the user canceled or clicked ok.
	 * @return true if the user pressed cancel.
	 */
	public boolean wasCanceled() {
		return wasCanceled;
	}
		
}
