/*
 * Third identity-wizard page: it collects a display name and a short name and saves them to the
 * local identity through an update command. The command also gets the email address and license
 * key that the earlier pages put in the wizard's shared map. One listener watches both fields and
 * enables Next only when both hold text, and text limits come from the identity field lengths. On
 * success getNextPage records this page under "previous page" and moves to "completion". On a
 * command failure it shows an error and stays on "newAccount". Going back is disabled.
 */
package com.jalteza.ui.identitywizard;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.wizard.Wizard;
import com.jalteza.ui.wizard.WizardPage;

import org.apache.log4j.Logger;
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

public class NewAccountPage extends WizardPage {
	private static final Logger logger = Logger.getLogger(NewAccountPage.class);
	/**
	 * These IdentityDTO field lengths cap the text boxes through setTextLimit in createContent, so
	 * the user cannot type more than the identity field holds.
	 */
	private static final int MAX_DISPLAY_NAME_LENGTH = IdentityDTO.LABEL.getLength();
	private static final int MAX_SHORT_NAME_LENGTH = IdentityDTO.SHORT_NAME.getLength();
	private Text displayName;
	private Text shortName;
	private boolean hasDisplayName = false;
	private boolean hasShortName = false;
	/**
	 * A single listener instance is shared by both text boxes, so any edit re-evaluates both
	 * flags.
	 */
	private ModifyListener listener = new MyModifyListener();
	private CommandLibrary library;

	public NewAccountPage(final Wizard parent, final Image infoImage, final CommandLibrary library) {
		super(parent, SWT.NONE, infoImage);
		this.library = library;
	}

	public String getNextPage() {
		// The names go into the shared map before the command runs, so they are stored even if the
		// update fails and the page stays open.
		wizard.put("display name", displayName.getText());
		wizard.put("short name", shortName.getText());
		// These values come from WelcomePage and LicenseKeyPage; this page relies on those pages
		// having stored them first.
		final String emailAddress = (String) wizard.get("email address");
		final String licenseKey = (String) wizard.get("license");
		final CommandExecutor updateLocalIdentity = this.library.getUpdateLocalIdentityCommand(emailAddress, licenseKey, displayName.getText(),
				shortName.getText());
		try {
			updateLocalIdentity.execute();
		} catch (final ApplicationException e) {
			logger.error("", e);
			final MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText(Resources.getString("license.error.unknown.title"));
			box.setMessage(Resources.getString("license.error.unknown.message"));
			box.open();
			// Returning this page's own id keeps the user here with the names still entered, so
			// Next can be tried again.
			return "newAccount";
		}
		// Written only after the update succeeds; it records for the completion step which page
		// led there.
		wizard.put("previous page", "newAccount");
		return "completion";
	}

	public String getPreviousPage() {
		// Together with canFlipToPrevious returning false, this leaves no Back step from this
		// page.
		return null;
	}

	protected String getTitle() {
		return Resources.getString("nextpagesetup.new.title");
	}

	public ResourceString getMessage() {
		return new ResourceString(Resources.getString("nextpagesetup.new.info"));
	}

	public boolean canFlipToNext() {
		return hasDisplayName && hasShortName;
	}

	public boolean canFlipToPrevious() {
		return false;
	}

	protected void createContent(final Composite parent) {
		final Composite detailsCanvas = new Composite(parent, SWT.NONE);
		detailsCanvas.setLayout(new GridLayout());
		detailsCanvas.setBackground(getBackground());
		detailsCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Each row is a two-column grid: a title canvas with the bold label stacked over the grey
		// example label, then the text box to its right.
		final Canvas row1Canvas = new Canvas(detailsCanvas, SWT.NONE);
		final GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		row1Canvas.setLayout(layout);
		row1Canvas.setBackground(getBackground());
		row1Canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Canvas row1TitleCanvas = new Canvas(row1Canvas, SWT.NONE);
		row1TitleCanvas.setLayout(new GridLayout());
		row1TitleCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		row1TitleCanvas.setBackground(getBackground());
		final Label displayNameLabel = new Label(row1TitleCanvas, SWT.NONE);
		displayNameLabel.setText(Resources.getString("nextpagesetup.new.display.label"));
		displayNameLabel.setBackground(getBackground());
		displayNameLabel.setFont(wizard.getBoldTextFont());
		final GridData labelData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		displayNameLabel.setLayoutData(labelData);
		final Label displayNameExampleLabel = new Label(row1TitleCanvas, SWT.NONE);
		displayNameExampleLabel.setText(Resources.getString("nextpagesetup.new.display.example"));
		displayNameExampleLabel.setBackground(getBackground());
		displayNameExampleLabel.setFont(wizard.getExampleFont());
		displayNameExampleLabel.setForeground(wizard.getExampleColor());
		final GridData exampleData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		displayNameExampleLabel.setLayoutData(exampleData);
		displayName = new Text(row1Canvas, SWT.BORDER | SWT.SINGLE);
		displayName.setBackground(getBackground());
		final GridData nameData = new GridData();
		nameData.widthHint = Wizard.INPUT_BOX_WIDTH;
		displayName.setLayoutData(nameData);
		displayName.addModifyListener(listener);
		displayName.setFont(wizard.getTextFont());
		displayName.setTextLimit(MAX_DISPLAY_NAME_LENGTH);

		final Canvas row2Canvas = new Canvas(detailsCanvas, SWT.NONE);
		final GridLayout layout2 = new GridLayout(2, false);
		layout2.verticalSpacing = 0;
		layout2.marginHeight = 0;
		row2Canvas.setLayout(layout2);
		row2Canvas.setBackground(getBackground());
		row2Canvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Canvas row2TitleCanvas = new Canvas(row2Canvas, SWT.NONE);
		row2TitleCanvas.setLayout(new GridLayout());
		row2TitleCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		row2TitleCanvas.setBackground(getBackground());
		final Label shortNameLabel = new Label(row2TitleCanvas, SWT.NONE);
		shortNameLabel.setText(Resources.getString("nextpagesetup.new.alias.label"));
		shortNameLabel.setBackground(getBackground());
		shortNameLabel.setFont(wizard.getBoldTextFont());
		final GridData shortNameLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		shortNameLabel.setLayoutData(shortNameLabelData);
		final Label shortNameExampleLabel = new Label(row2TitleCanvas, SWT.NONE);
		shortNameExampleLabel.setText(Resources.getString("nextpagesetup.new.alias.example"));
		shortNameExampleLabel.setBackground(getBackground());
		shortNameExampleLabel.setFont(wizard.getExampleFont());
		shortNameExampleLabel.setForeground(wizard.getExampleColor());
		final GridData shortNameExampleLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		shortNameExampleLabel.setLayoutData(shortNameExampleLabelData);
		shortName = new Text(row2Canvas, SWT.BORDER | SWT.SINGLE);
		shortName.setBackground(getBackground());
		final GridData shortNameData = new GridData();
		shortNameData.widthHint = Wizard.INPUT_BOX_WIDTH;
		shortName.setLayoutData(shortNameData);
		shortName.addModifyListener(listener);
		shortName.setFont(wizard.getTextFont());
		shortName.setTextLimit(MAX_SHORT_NAME_LENGTH);

		// Set up the tab order.
		detailsCanvas.setTabList(new Control[] { row1Canvas, row2Canvas });
	}


	public boolean forceFocus() {
		// The text boxes exist only after createContent, so an uncreated page reports success
		// without focusing anything.
		if (!isPageCreated()) {
			return true;
		}
		return displayName.forceFocus();
	}

	private class MyModifyListener implements ModifyListener {
		public void modifyText(final ModifyEvent e) {
			// The null checks cover an event from displayName arriving before shortName is
			// assigned, since the listener is attached to displayName first.
			if (displayName != null) {
				hasDisplayName = displayName.getText().length() > 0;
			}
			if (shortName != null) {
				hasShortName = shortName.getText().length() > 0;
			}
			// updateButtons makes the wizard re-read canFlipToNext; for example, typing a display
			// name while the short name is still empty leaves Next disabled.
			wizard.updateButtons();
		}
	}
}
