/*
 * Keeps an editable in-memory copy of user preferences and the identity's names, loaded once when
 * the object is built from a UserPreferenceManager and from the local identity found through
 * CommandLibrary commands. Getters and setters touch only the fields. Nothing reaches storage
 * until save() writes every preference back and, if a name changed, updates the local identity.
 * The email operations run their command at once and then reload the cached identity, which also
 * answers the email getters. The machine list is fetched fresh from a re-read identity on each
 * call.
 */
package com.jalteza.ui.widget.model;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.widget.list.DefaultListModel;
import com.jalteza.infrastructure.ui.widget.list.ListModel;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Implementation of <code>PreferencesModel</code> that uses a real UserPreferenceManager and application commands to
 * get preferences information.
 */
public class PreferencesModelImpl implements PreferencesModel {
	private static final Logger logger = Logger.getLogger(PreferencesModelImpl.class);

	private UserPreferenceManager prefManager;

	private CommandLibrary commands;

	private boolean trackFiles;

	private boolean showDashboardAtStartup;

	private boolean iHaveControl;

	/**
	 * Cached local identity. It is replaced after the email change and cancel commands so the
	 * email getters show the latest state, and save() uses it as the baseline for spotting name
	 * changes.
	 */
	private IdentityEntity identity;

	/**
	 * Edited copy of the identity's display name, seeded from the identity and compared against it
	 * in save(). identityShortName below works the same way.
	 */
	private String identityDisplayName;

	private String identityShortName;

	private Image machineImage;

	private boolean notifyImmediately;

	private int emailFooter;
	
	private boolean useAdornment;
	
	private boolean disableURI;

	/**
	 * Constructs a PreferencesModelImpl.
	 * 
	 * @param prefManager
	 *            The preference manager.
	 * @param commands
	 *            Application commands.
	 * @param machineImage
	 *            An image representing a machine.
	 * 
	 * @throws ApplicationException
	 *             if an error occurs initializing preferences.
	 */
	public PreferencesModelImpl(UserPreferenceManager prefManager, CommandLibrary commands, Image machineImage)
			throws ApplicationException {
		// All three arguments are checked before assignment. prefManager and commands must be set
		// before initialPreferences() runs, because it reads through both.
		Verify.argument(prefManager != null, "Preference manager cannot be null.");
		Verify.argument(commands != null, "Command library cannot be null.");
		Verify.argument(machineImage != null, "Machine image cannot be null.");
		this.prefManager = prefManager;
		this.commands = commands;
		this.machineImage = machineImage;
		initialPreferences();
	}

	/**
	 * Calls with an explicit default fall back to true for file tracking, dashboard and adornment,
	 * false for the URI key, and the prompt state for the email footer. iHaveControl and
	 * notifyImmediately rely on whatever the one-argument getBoolean returns for a missing key.
	 */
	private void initialPreferences() throws ApplicationException {
		trackFiles = prefManager.getBoolean("track_files_on_first_save", true);
		showDashboardAtStartup = prefManager.getBoolean("dashboard.show.on.startup", true);
		iHaveControl = prefManager.getBoolean("iHaveEditControlByDefault");
		notifyImmediately = prefManager.getBoolean("notification.proactive.delivery.on");
		emailFooter = prefManager.getInt("email.footer", UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT);
		useAdornment = prefManager.getBoolean("explorer.adornment", true);
		disableURI = prefManager.getBoolean("prefsdialog.general.process-uris", false);

		// If the identity cannot be found, construction fails with ApplicationException. A failed
		// refresh does not stop it.
		identity = getIdentity();
		identityDisplayName = identity.getDisplayName();
		identityShortName = identity.getShortName();

	}

	/**
	 * Tries to refresh the local identity first, logging and ignoring any failure so the existing
	 * copy can still be read. It then returns the result of the find command, and an exception
	 * from the find propagates to the caller.
	 */
	private IdentityEntity getIdentity() throws ApplicationException {
		try {
			commands.getRefreshLocalIdentityCommand().execute();
		} catch (ApplicationException e) {
			logger.debug("Could not refresh identity.", e);
		}
		IdentityEntity localIdentity = (IdentityEntity) commands.getFindLocalIdentityCommand().execute();
		// Checked only when assertions are enabled. Otherwise a null identity shows up later as a
		// NullPointerException in callers such as initialPreferences().
		assert localIdentity != null : "Local identity should never be null.";
		return localIdentity;
	}

	public boolean showDashboardAtStartup() {
		return this.showDashboardAtStartup;
	}

	public void setShowDashboardAtStartup(boolean show) {
		this.showDashboardAtStartup = show;
	}

	public boolean trackFiles() {
		return this.trackFiles;
	}

	public boolean isIHaveControl() {
		return this.iHaveControl;
	}

	public void setTrackFiles(boolean tag) {
		this.trackFiles = tag;
	}

	public void setIhaveControl(boolean control) {
		this.iHaveControl = control;
	}

	public String getIdentityDisplayName() {
		return this.identityDisplayName;
	}

	public void setIdentityDisplayName(String name) {
		this.identityDisplayName = name;
	}

	public String getIdentityShortName() {
		return this.identityShortName;
	}

	public void setIdentityShortName(String name) {
		this.identityShortName = name;
	}

	public String getProposedEmailAddress() {
		return identity.getProposedEmail();
	}
	
	/**
	 * Sets whether the explorer adornment should be used.
	 * 
	 * @param displayAdornment
	 *            True if the explorer adornment should be used, false otherwise.
	 */
	public void setDisplayAdornment(boolean displayAdornment) {
		this.useAdornment = displayAdornment;
	}
	
	public boolean isDisplayAdornment() {
		return this.useAdornment;
	}
	
	/**
	 * Sets whether we should disable URI processing.
	 * 
	 * @param disable
	 *            True if URI processing should be disabled, false otherwise.
	 */
	public void setDisableURI(boolean disable) {
		this.disableURI = disable;
	}
	
	/**
	 * Determines whether we should disable URI processing.
	 */
	public boolean isURIDisabled() {
		return this.disableURI;
	}

	/**
	 * Builds a new model on every call from a newly fetched identity, without replacing the cached
	 * one. If the fetch fails, the error is logged and an empty model is returned.
	 */
	public ListModel getMachinesListModel() {
		DefaultListModel machineModel = new DefaultListModel();
		machineModel.setLabelRenderer(new MachineCellRenderer());

		List machines = null;
		try {
			machines = getIdentity().getMachines();
		} catch (ApplicationException e) {
			PreferencesModelImpl.logger.error("Could not get identity.", e);
		}
		if (machines != null) {
			for (Iterator iterator = machines.iterator(); iterator.hasNext();) {
				Object machine = iterator.next();
				// Each machine object is passed as both arguments, and MachineCellRenderer expects
				// it to be a MachineEntity.
				machineModel.add(machine, machine);
			}
		}

		return machineModel;
	}

	public String getEmailAddress() {
		return identity.getEmail();
	}

	/**
	 * Reads the identity's proposed-email verification flag, so the answer reflects the last
	 * reload done at construction or by an email command.
	 */
	public boolean isEmailAddressVerified() {
		return identity.isProposedEmailVerified();
	}

	public void setProposedEmailAddress(String email) throws ApplicationException {
		Verify.argument(email != null, "Proposed email address cannot be null.");
		// Sends the identity's stored names, not the edited fields, so pending name edits are not
		// applied here. save() still sends them later, because they will differ from the reloaded
		// identity.
		commands.getUpdateLocalIdentityCommand(email, identity.getLicenseKey(), identity.getDisplayName(),
				identity.getShortName()).execute();

		// Reloads so that getProposedEmailAddress() and isEmailAddressVerified() reflect the
		// update.
		identity = getIdentity();
	}

	public void cancelEmailAddressChange() throws ApplicationException {
		// Reloads afterwards for the same reason. resendEmailConfirmation() below does not reload
		// the identity.
		commands.getRejectEmailChallengeCommand(true).execute();
		identity = getIdentity();
	}

	public void resendEmailConfirmation() throws ApplicationException {
		commands.getReissueEmailChallengeCommand().execute();
	}

	public boolean isNotifyImmediately() {
		return notifyImmediately;
	}

	public void setNotifyImmediately(boolean notifyImmediately) {
		this.notifyImmediately = notifyImmediately;
	}

	/**
	 * Writes all seven preference values and persists them before any identity update, so a
	 * failing identity command leaves the preferences already saved.
	 */
	public void save() throws ApplicationException {
		// Save to preference manager.
		prefManager.put("track_files_on_first_save", Boolean.valueOf(trackFiles));
		prefManager.put("dashboard.show.on.startup", Boolean.valueOf(showDashboardAtStartup));
		prefManager.put("iHaveEditControlByDefault", Boolean.valueOf(iHaveControl));
		prefManager.put("notification.proactive.delivery.on", Boolean.valueOf(notifyImmediately));
		prefManager.put("email.footer", new Integer(emailFooter));
		prefManager.put("explorer.adornment", Boolean.valueOf(useAdornment));
		prefManager.put("prefsdialog.general.process-uris", Boolean.valueOf(disableURI));
		prefManager.save(true);

		// Update the local identity if its names changed.
		if (!identityDisplayName.equals(identity.getDisplayName())
				|| !identityShortName.equals(identity.getShortName())) {
			// Runs only when either edited name differs from the cached identity. For example,
			// changing just the short name still sends both names, together with the identity's
			// current email and license key.
			CommandExecutor executor = commands.getUpdateLocalIdentityCommand(identity.getEmail(), identity
					.getLicenseKey(), identityDisplayName, identityShortName);
			executor.execute();
		}

	}

	public int getEmailFooterState() {
		return emailFooter;
	}

	public void setEmailFooterState(int emailFooter) {
		// Only the three STATE_EMAIL_FOOTER_* values are accepted here. The value loaded from preferences is not checked.
		Verify.argument(emailFooter == UserPreferenceManager.STATE_EMAIL_FOOTER_OFF || emailFooter == UserPreferenceManager.STATE_EMAIL_FOOTER_ON || emailFooter == UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT);
		this.emailFooter = emailFooter;
	}

	/**
	 * Renders each machine row by its label with the one shared machine image. A value that is not
	 * a MachineEntity fails the argument check in toString.
	 */
	private class MachineCellRenderer implements CellRenderer {
		public String toString(Object obj) {
			Verify.argument(obj != null);
			Verify.argument(obj instanceof MachineEntity, "Object must be a MachineEntity.");
			return ((MachineEntity) obj).getLabel();
		}

		public Image toImage(Object obj) {
			return machineImage;
		}

		public Point getImageSize(Object obj) {
			// Every row gets no explicit image size and an empty tooltip.
			return null;
		}

		public String getToolTip(Object obj) {
			return "";
		}
	}
}
