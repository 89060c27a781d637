/*
 * Holds the outcome of an update check: when the license expires, in epoch milliseconds, whether
 * the local identity needs updating, and which contacts do. The fields are package-private so that
 * the reply subclass can fill them while unmarshaling.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.util.LicenseUtils;

import java.util.Date;
import java.util.List;

public class IsIdentityServerUpdateRequiredResult {

	long licenseExpireTime;
	boolean localUpdateRequired;

	// could be null
	List contactsRequiringUpdate;

	/**
	 * Used only by subclasses in this package, which set the fields themselves.
	 */
	IsIdentityServerUpdateRequiredResult() {
	}

	public IsIdentityServerUpdateRequiredResult(final long licenseExpireTime,
			final boolean localUpdateRequired, final List contactsRequiringUpdate) {
		this.licenseExpireTime = licenseExpireTime;
		this.localUpdateRequired = localUpdateRequired;
		this.contactsRequiringUpdate = contactsRequiringUpdate;
	}

	/**
	 * Shares the source's contact list reference instead of copying it, so both results see later
	 * changes to that list.
	 */
	public IsIdentityServerUpdateRequiredResult(
			final IsIdentityServerUpdateRequiredResult result) {
		this.licenseExpireTime = result.licenseExpireTime;
		this.localUpdateRequired = result.localUpdateRequired;
		this.contactsRequiringUpdate = result.getContactsRequiringUpdate();
	}

	public boolean isLocalUpdateRequired() {
		return localUpdateRequired;
	}

	public List getContactsRequiringUpdate() {
		return contactsRequiringUpdate;
	}

	/**
	 * Builds a new Date on each call; for example, a stored value of 0 gives the start of the
	 * epoch.
	 */
	public Date getLicenseExpireTime() {
		return new Date(licenseExpireTime);
	}

	public String toString() {

		// Prints the number of contacts, or 0 when the list is null, instead of the contacts
		// themselves; days to expiry are computed by LicenseUtils from the same Date.
		return new StringBuffer(
				"IsIdentityServerUpdateRequiredResult:\n\tLicense Expires: ")
				.append(getLicenseExpireTime()).append(
						"\n\tDays to Expire: ").append(
						LicenseUtils
								.getDaysToLicenseExpire(getLicenseExpireTime()))
				.append("\n\tLocal Update Required: ").append(
						localUpdateRequired).append(
						"\n\tContacts to Update: ").append(
						contactsRequiringUpdate == null ? 0
								: contactsRequiringUpdate.size()).toString();
	}
}
