package com.jalteza.ui.widget.model;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.list.ListModel;

/**
 * Models a SWT-toolkit-independent view of preferences.
 */
public interface PreferencesModel {

	/**
	 * Determines whether the Webtop should show the dashboard at startup.
	 * 
	 * @return True if the dashboard should be shown at startup, false otherwise.
	 */
	public boolean showDashboardAtStartup();

	/**
	 * Sets whether or not the Webtop shows the dashboard at startup.
	 * 
	 * @param show
	 *            True if the dashboard should be shown at startup, false otherwise.
	 */
	public void setShowDashboardAtStartup(boolean show);

	/**
	 * Determines whether files should be tracked when first saved.
	 * 
	 * @return True if files should be tracked, false otherwise.
	 */
	public boolean trackFiles();

	/**
	 * Determines whether the user has edit control over his or her own files by default.
	 * 
	 * @return True if the user has edit control over his or her own files by default, false otherwise.
	 */
	public boolean isIHaveControl();

	/**
	 * Sets whether files should be tracked when first saved.
	 * 
	 * @param tag
	 *            True if files should be tracked, false otherwise.
	 */
	public void setTrackFiles(boolean tag);

	/**
	 * Sets whether the user has edit control over his or her own files by default.
	 * 
	 * @param control
	 *            True if the user has edit control over his or her own files by default, false otherwise.
	 */
	public void setIhaveControl(boolean control);

	/**
	 * Gets the display name associated with this user.
	 * 
	 * @return The display name associated with this user.
	 */
	public String getIdentityDisplayName();

	/**
	 * Sets the display name associated with this user.
	 * 
	 * @param name
	 *            The display name associated with this user.
	 */
	public void setIdentityDisplayName(String name);

	/**
	 * Gets the short name associated with this user.
	 * 
	 * @return The short name associated with this user.
	 */
	public String getIdentityShortName();

	/**
	 * Sets the short name associated with this user.
	 * 
	 * @param name
	 *            The short name associated with this user.
	 */
	public void setIdentityShortName(String name);

	/**
	 * Returns a ListModel that models the machines associated with the user.
	 * 
	 * @return A ListModel that models the machines associated with the user.
	 */
	public ListModel getMachinesListModel();

	/**
	 * Returns the email address associated with this user.
	 * 
	 * @return The email address associated with this user.
	 */
	public String getEmailAddress();

	/**
	 * Determines whether the email address associated with this user has been verified.
	 * 
	 * @return True if the email address associated with this user has been verified, false otherwise.
	 */
	public boolean isEmailAddressVerified();

	/**
	 * Returns the proposed email address associated with this user.
	 * 
	 * @return The proposed email address associated with this user.
	 */
	public String getProposedEmailAddress();

	/**
	 * Sets the proposed email address associated with this user.
	 * 
	 * @param email
	 *            The proposed email address associated with this user.
	 * 
	 * @throws ApplicationException
	 *             if an error occurs executing the update.
	 */
	public void setProposedEmailAddress(String email) throws ApplicationException;

	/**
	 * Cancels the current email address change.
	 * 
	 * @throws ApplicationException
	 *             if an error occurs executing the cancellation.
	 */
	public void cancelEmailAddressChange() throws ApplicationException;

	/**
	 * Sends the email confirmation again.
	 * 
	 * @throws ApplicationException
	 *             if an error occurs sending the confirmation.
	 */
	public void resendEmailConfirmation() throws ApplicationException;

	/**
	 * Returns true if notifications will be delivered immediately through email.
	 * 
	 * @return True if notifications will be delivered immediately through email, false otherwise.
	 */
	public boolean isNotifyImmediately();

	/**
	 * Sets whether notifications should be delivered immediately through email.
	 * 
	 * @param notifyImmediately
	 *            True if notifications should be delivered immediately through email, false otherwise.
	 */
	public void setNotifyImmediately(boolean notifyImmediately);

	/**
	 * Saves the preferences.
	 * 
	 * @throws ApplicationException
	 *             if a serious error occurs saving the preferences.
	 */
	public void save() throws ApplicationException;

	/**
	 * Retrieves the state of the email footer.
	 * 
	 * @return The state of the email footer. Valid values are 0, 1 and 2.
	 */
	public int getEmailFooterState();

	/**
	 * Sets the state of the email footer.
	 * 
	 * @param emailFooter
	 *            The state of the email footer. Valid values are 0, 1 and 2.
	 */
	public void setEmailFooterState(int emailFooter);
	
	/**
	 * Sets whether the explorer adornment should be used.
	 * 
	 * @param displayAdornment
	 *            True if the explorer adornment should be used, false otherwise.
	 */
	public void setDisplayAdornment(boolean displayAdornment);
	
	/**
	 * Determines whether the explorer adornment should be used.
	 * 
	 * @return True if the explorer adornment should be used, false otherwise.
	 */
	public boolean isDisplayAdornment();
	
	/**
	 * Sets whether we should disable processing of URIs.
	 * 
	 * @param disable
	 *            True if URI processing should be disabled, false otherwise.
	 */
	public void setDisableURI(boolean disable);
	
	/**
	 * Determines whether we should disable processing of URIs.
	 * 
	 * @return True if URI processing should be disabled, false otherwise.
	 */
	public boolean isURIDisabled();
}
