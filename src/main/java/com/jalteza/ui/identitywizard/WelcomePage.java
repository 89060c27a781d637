/*
 * First identity-wizard page: it collects the user's email address and a name for this machine,
 * pre-filling the machine name from the constructor argument. Next is enabled as soon as both
 * boxes hold any text. getNextPage then checks the address with EmailValidator and the machine
 * name with StringLengthValidator, and on the first failure it shows an error and stays on
 * "welcome". When both checks pass, the values are written into the wizard's shared map under
 * "email address" and "machine name", which LicenseKeyPage and NewAccountPage later read, and the
 * page moves on to "license". There is no previous page.
 */
package com.jalteza.ui.identitywizard;

import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.identity.dto.MachineDTO;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.util.EmailValidator;
import com.jalteza.infrastructure.ui.util.StringLengthValidator;
import com.jalteza.infrastructure.ui.widget.Line;
import com.jalteza.ui.wizard.Wizard;
import com.jalteza.ui.wizard.WizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class WelcomePage extends WizardPage {
	/**
	 * Minimum length handed to StringLengthValidator when the machine name is checked in
	 * getNextPage.
	 */
	private static final int MINIMUM_MACHINE_NAME_LENGTH = 2;
	private static final String EMTPTY_STRING = "";
	/**
	 * Taken from the identity email and machine label field lengths and applied with setTextLimit,
	 * so neither box accepts more characters than these.
	 */
	private static final int MAX_EMAIL_LENGTH = IdentityDTO.EMAIL.getLength();
	private static final int MAX_MACHINE_NAME_LENGTH = MachineDTO.LABEL.getLength();
	private Text emailAddress;
	private Text machineName;
	private ModifyListener listener;
	private boolean hasEmailAddress = false;
	private boolean hasMachineName = false;
	/**
	 * Put into the machine name box by createContent; a null argument is replaced by the empty
	 * string, so setText there always receives a string.
	 */
	private String defaultMachineName;

	public WelcomePage(final Wizard parent, final Image infoImage, final String machineName) {
		super(parent, SWT.NONE, infoImage);
		// Created in the constructor so it exists before createContent attaches it to both boxes.
		listener = new MyModifyListener();
		this.defaultMachineName = machineName;
		if (defaultMachineName == null) {
			defaultMachineName = EMTPTY_STRING;
		}
	}

	public String getNextPage() {
		final EmailValidator emailValidator = new EmailValidator();
		// The email check runs first, so with both a bad address and a bad machine name only the
		// email error shows; the machine name error appears on the next attempt.
		if (!emailValidator.isValid(emailAddress.getText())) {
			final MessageBox msgBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msgBox.setText(Resources.getString("changeemail.errorbademail.title"));
			msgBox.setMessage(Resources.getString("changeemail.errorbademail.message"));
			msgBox.open();
			return "welcome";
		}
		final StringLengthValidator machineNameValidator = new StringLengthValidator(MINIMUM_MACHINE_NAME_LENGTH);
		if (!machineNameValidator.isValid(machineName.getText())) {
			final MessageBox msgBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msgBox.setText(Resources.getString("nextpagesetup.welcome.computer.tooshort.title"));
			msgBox.setMessage(Resources.getString("nextpagesetup.welcome.computer.tooshort.message"));
			msgBox.open();
			return "welcome";
		}
		// This page writes the values only after both checks pass, so a rejected address or name
		// is never stored from here.
		wizard.put("email address", emailAddress.getText());
		wizard.put("machine name", machineName.getText());
		return "license";
	}

	public String getPreviousPage() {
		// With canFlipToPrevious also returning false, there is no Back step from this page.
		return null;
	}

	protected String getTitle() {
		return Resources.getString("nextpagesetup.welcome.title");
	}

	public ResourceString getMessage() {
		return new ResourceString(Resources.getString("nextpagesetup.welcome.email.info"));
	}

	protected void createContent(final Composite parent) {
		final String addressTitleText = Resources.getString("nextpagesetup.welcome.email.label");
		// The example texts are fixed literals, while the title texts come from Resources.
		final String addressExampleTitleText ="(e.g., jdoe@company.example)";
		final String machineTitleText = Resources.getString("nextpagesetup.welcome.computer.label");
		final String machineExampleTitleText = "(e.g., Work laptop)";

		final String[] textArray = { addressTitleText, addressExampleTitleText, machineTitleText, machineExampleTitleText };

		Canvas canvas;
		Canvas row1Canvas;


		// The outer canvas stacks the two input rows, a divider line and the read-only info text
		// in one column with no margins.
		canvas = new Canvas(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		canvas.setLayout(layout);
        canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		canvas.setBackground(getBackground());

		// Each row is a two-column grid with a title canvas (bold label over example label) on the
		// left and the text box on the right.
		row1Canvas = new Canvas(canvas, SWT.NONE);
		final GridLayout row1CanvasLayout = new GridLayout(2, false);
		row1CanvasLayout.verticalSpacing = 0;
		row1CanvasLayout.marginHeight = 0;
		row1Canvas.setLayout(row1CanvasLayout);
		row1Canvas.setBackground(getBackground());
		row1Canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Canvas row1TitleCanvas = new Canvas(row1Canvas, SWT.NONE);
		row1TitleCanvas.setLayout(new GridLayout());
		final GridData row1TitleCanvasData = new GridData();
		row1TitleCanvas.setLayoutData(row1TitleCanvasData);
		row1TitleCanvas.setBackground(getBackground());
		final Label emailAddressLabel = new Label(row1TitleCanvas, SWT.NONE);
		emailAddressLabel.setText(addressTitleText);
		emailAddressLabel.setBackground(getBackground());
		emailAddressLabel.setFont(wizard.getBoldTextFont());
		final GridData labelData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		emailAddressLabel.setLayoutData(labelData);
		final Label exampleLabel = new Label(row1TitleCanvas, SWT.NONE);
		exampleLabel.setText(addressExampleTitleText);
		exampleLabel.setBackground(getBackground());
		exampleLabel.setFont(wizard.getTextFont());
		final GridData exampleData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		exampleLabel.setLayoutData(exampleData);
		exampleLabel.setFont(wizard.getExampleFont());
		exampleLabel.setForeground(wizard.getExampleColor());
		emailAddress = new Text(row1Canvas, SWT.BORDER | SWT.SINGLE);
		final GridData emailData = new GridData();
		emailData.widthHint = Wizard.INPUT_BOX_WIDTH;
		emailAddress.setLayoutData(emailData);
		emailAddress.addModifyListener(listener);
		emailAddress.setFont(wizard.getTextFont());
		emailAddress.forceFocus();
		emailAddress.setTextLimit(MAX_EMAIL_LENGTH);


		final Canvas row2Canvas = new Canvas(canvas, SWT.NONE);
		final GridLayout row2CanvasLayout = new GridLayout(2, false);
		row2CanvasLayout.verticalSpacing = 0;
		row2CanvasLayout.marginHeight = 0;
		row2Canvas.setLayout(row2CanvasLayout);
		row2Canvas.setBackground(getBackground());
        row2Canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Canvas row2TitleCanvas = new Canvas(row2Canvas, SWT.NONE);
		row2TitleCanvas.setLayout(new GridLayout());
		final GridData row2TitleCanvasData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		row2TitleCanvas.setLayoutData(row2TitleCanvasData);
		row2TitleCanvas.setBackground(getBackground());
		final Label computerLabel = new Label(row2TitleCanvas, SWT.NONE);
		computerLabel.setText(machineTitleText);
		computerLabel.setBackground(getBackground());
		computerLabel.setFont(wizard.getBoldTextFont());
		final GridData computerLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		computerLabel.setLayoutData(computerLabelData);
		final Label computerExampleLabel = new Label(row2TitleCanvas, SWT.NONE);
		computerExampleLabel.setText(machineExampleTitleText);
		computerExampleLabel.setBackground(getBackground());
		computerExampleLabel.setFont(wizard.getTextFont());
		final GridData computerExampleLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		computerExampleLabel.setLayoutData(computerExampleLabelData);
		computerExampleLabel.setFont(wizard.getExampleFont());
		computerExampleLabel.setForeground(wizard.getExampleColor());
		machineName = new Text(row2Canvas, SWT.BORDER | SWT.SINGLE);
		final GridData computerData = new GridData();
		computerData.widthHint = Wizard.INPUT_BOX_WIDTH;
		machineName.setLayoutData(computerData);
		machineName.addModifyListener(listener);
		// setText comes after addModifyListener, and after emailAddress exists, so it fires the
		// listener; with a non-empty default name hasMachineName starts true, and typing an email
		// alone enables Next.
		machineName.setText(this.defaultMachineName);
		machineName.setFont(wizard.getTextFont());
		machineName.setTextLimit(MAX_MACHINE_NAME_LENGTH);

        Line divider = new Line(canvas);
        divider.setBackground(getBackground());
        divider.setMarginHeight(3);

		// Read-only wrapping text about the machine name; the width hint gives it a fixed
		// preferred width so long text wraps onto more lines.
		final Text machineNameInfo = new Text(canvas, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		machineNameInfo.setText(Resources.getString("nextpagesetup.welcome.computer.info"));
		final GridData editData = new GridData(GridData.FILL_BOTH);
		editData.widthHint = 280;
		machineNameInfo.setLayoutData(editData);
		machineNameInfo.setBackground(getBackground());
		machineNameInfo.setFont(wizard.getTextFont());

		// Set up the tab order.
		canvas.setTabList(new Control[] { row1Canvas, row2Canvas });
		emailAddress.forceFocus();
	}

	public boolean canFlipToNext() {
		// Only emptiness is checked here; format and length wait for getNextPage, so Next can be
		// enabled for input that is then rejected.
		return hasEmailAddress && hasMachineName;
	}

	public boolean canFlipToPrevious() {
		return false;
	}

	private class MyModifyListener implements ModifyListener {
		public void modifyText(final ModifyEvent e) {
			// Both flags are recomputed on every edit of either box; for example, clearing the
			// pre-filled machine name sets hasMachineName false and disables Next.
			hasEmailAddress = emailAddress.getText().length() > 0;
			hasMachineName = machineName.getText().length() > 0;
			wizard.updateButtons();
		}
	}
}
