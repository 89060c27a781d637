/*
 * Second identity-wizard page: it takes a license key, then registers this machine and the local
 * identity with the service. It uses the email address and machine name that the welcome page left
 * in the wizard's shared map. getNextPage runs up to four commands in order (update client
 * machine, register identity, ask whether the machine is confirmed, update local machine) and
 * turns the outcome into the id of the next page. An unconfirmed machine or an email challenge
 * leads to "emailVerification" and full success to "newAccount". Every other caught error shows a
 * message box and returns "license", so the user stays here. The Next button tracks whether the
 * key field holds any text.
 */
package com.jalteza.ui.identitywizard;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.identity.LocalIdentityException;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.network.remotable.exception.EmailChallengeException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseEmailHashMismatchException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseInvalidException;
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

public class LicenseKeyPage extends WizardPage {
	private static final Logger logger = Logger.getLogger(LicenseKeyPage.class);
	private static final String LINK_ID = "IdentityLicensePage";
	/**
	 * Supplies every command executor that getNextPage runs; it is set once in the constructor.
	 */
	private CommandLibrary library;
	private Text license;
	/**
	 * True while the key field is non-empty; the modify listener in createContent keeps it current
	 * and canFlipToNext returns it.
	 */
	private boolean hasLicense = false;

	public LicenseKeyPage(final Wizard parent, final Image infoImage, final CommandLibrary library) {
		super(parent, SWT.NONE, infoImage);
		this.library = library;
	}

	public String getNextPage() {
		final String _emailAddress = (String) wizard.get("email address");
		try {
			// Stored before any command runs so NewAccountPage can read "license" later; it is
			// written even when registration then fails.
			wizard.put("license", this.license.getText());
			final String machineName = (String) wizard.get("machine name");
			// The client machine is updated with the welcome page's name before the identity is
			// registered, while the local machine update waits until confirmation comes back true.
			final CommandExecutor updateClientMachine = this.library.getUpdateClientMachineCommand(machineName);
			updateClientMachine.execute();
			final CommandExecutor registerLocalIdentity = this.library.getRegisterLocalIdentityCommand(_emailAddress, this.license.getText());
			registerLocalIdentity.execute();
			final CommandExecutor isLocalMachineConfirmedCommand = this.library.getIsLocalMachineConfirmedCommand();
			final Boolean isLocalMachineConfirmed = (Boolean) isLocalMachineConfirmedCommand.execute();
			// An unconfirmed machine skips updateLocalMachine and goes to email verification;
			// "newAccount" is reached only when confirmation is true and no command threw.
			if (isLocalMachineConfirmed.booleanValue() == false) {
				return "emailVerification";
			}
			final CommandExecutor updateLocalMachine = this.library.getUpdateLocalMachineCommand(machineName);
			updateLocalMachine.execute();
		} catch (final ServiceCommunicationException e) {
			// Can't reach the intenret
			logger.debug("", e);
			final MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msg.setText(Resources.getString("license.error.cantconnect.title"));
			msg.setMessage(Resources.getString("license.error.cantconnect.message"));
			msg.open();
			return "license";
		} catch (final LicenseInvalidException e) {
			logger.debug("", e);
			final MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msg.setText(Resources.getString("license.error.badkey.title"));
			msg.setMessage(Resources.getString("license.error.badkey.message"));
			msg.open();
			return "license";
		} catch (final LicenseExpiredException e) {
			logger.debug("", e);
			final MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msg.setText(Resources.getString("license.error.expired.title"));
			msg.setMessage(Resources.getString("license.error.expired.message"));
			msg.open();
			return "license";
		} catch (final LicenseEmailHashMismatchException e) {
			logger.debug("", e);
			final MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msg.setText(Resources.getString("license.error.wrongemail.title"));
			// The address is passed as a format argument so the message can show which address the
			// key did not match.
			msg.setMessage(Resources.getString("license.error.wrongemail.message", _emailAddress));
			msg.open();
			return "license";
		} catch (final EmailChallengeException e) {
			// An email challenge is routed like an unconfirmed machine, to the verification page
			// with no message box, though it is logged at error level.
			logger.error("", e);
			return "emailVerification";
		} catch (final LocalIdentityException e) {
			logger.debug("", e);
			final MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msg.setText(Resources.getString("license.error.wrongserver.title"));
			msg.setMessage(Resources.getString("license.error.wrongserver.message"));
			msg.open();
			return "license";
		} catch (final ApplicationException e) {
			// Java takes the first catch that matches, so this handler gets only
			// ApplicationExceptions not caught by the specific handlers above; a new specific
			// handler must go above it.
			logger.error("Failed to register identity.", e);
			final MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			msg.setText(Resources.getString("license.error.unknown.title"));
			msg.setMessage(Resources.getString("license.error.unknown.message"));
			msg.open();
			return "license";
		}
		return "newAccount";
	}
	
	public String getPreviousPage() {
		return "welcome";
	}

	protected String getTitle() {
		return Resources.getString("nextpagesetup.key.title");
	}

	public ResourceString getMessage() {
		return Resources.get("nextpagesetup.key.info");
	}

	public boolean canFlipToNext() {
		return hasLicense;
	}

	public boolean forceFocus() {
		// license is assigned only in createContent, so before the page exists there is nothing to
		// focus and true is returned.
		if (isPageCreated()) {
			return license.forceFocus();
		}
		return true;
	}

	protected void createContent(final Composite parent) {
		final Canvas detailsCanvas = new Canvas(parent, SWT.NONE);
		detailsCanvas.setBackground(getBackground());
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		detailsCanvas.setLayout(layout);
		detailsCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Label key = new Label(detailsCanvas, SWT.NONE);
		key.setText(Resources.getString("nextpagesetup.key.label"));
		key.setBackground(getBackground());
		key.setFont(wizard.getBoldTextFont());
		final GridData keyData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		key.setLayoutData(keyData);
		license = new Text(detailsCanvas, SWT.BORDER | SWT.SINGLE);
		final GridData data = new GridData();
		data.widthHint = 230;
		license.setLayoutData(data);
		license.setBackground(getBackground());
		license.setFont(wizard.getTextFont());
		license.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				// Any non-empty text, even a single space, enables Next; no local format check is
				// made, and updateButtons makes the wizard re-read canFlipToNext.
				hasLicense = license.getText().length() > 0;
				wizard.updateButtons();
			}
		});
		// Set up the tab order.
		detailsCanvas.setTabList(new Control[] { license });
		parent.setTabList(new Control[] { detailsCanvas });
	}
}
