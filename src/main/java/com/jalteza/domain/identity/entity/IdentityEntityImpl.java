package com.jalteza.domain.identity.entity;

import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.License;
import com.jalteza.domain.identity.LicenseImpl;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.Verify;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Identity entity over an IdentityDTO. Getters read getDTO() and setters write getModifiedDTO(),
 * so a set value shows in the getters only as far as those two DTOs allow. The display name is
 * stored as the category label. Status is limited to CONFIRMED, REJECTED, UNCONFIRMED or null.
 */
public class IdentityEntityImpl extends CategoryEntityImpl
    implements IdentityEntity, Fingerprintable {

    private static final Logger logger =
        Logger.getLogger(IdentityEntityImpl.class);

    // lazily created license view of this identity
    private License license;

    /**
     * Tri-state cache for isLocalIdentity(). It starts UNKNOWN and is set to LOCAL or NOT_LOCAL
     * after the first lookup.
     */
    private static int UNKNOWN_LOCAL_IDENTITY = 0;
    private static int NOT_LOCAL_IDENTITY = 1;
    private static int LOCAL_IDENTITY = 2;
    private int isLocalIdentity = UNKNOWN_LOCAL_IDENTITY;

    ////////////// PUBLIC CONSTRUCTOR //////////////

    public IdentityEntityImpl(EntityContext context, DataTransferObject dto,
            boolean isPersistent) {
        super(context, dto, isPersistent);
    }

    //////// REPOSITORY ACCESSOR /////////

    public Class getRepositoryClass() {

        return IdentityEntityRepository.class;
    }

    private IdentityDTO getIdentityDTO() {
        return (IdentityDTO) getDTO();
    }

    private IdentityDTO getModifiedIdentityDTO() {
        return (IdentityDTO) getModifiedDTO();
    }

    protected MachineEntityRepository getMachineRepository() {
        return (MachineEntityRepository) getRelatedRepository(
            MachineEntityRepository.class);
    }

    ////////// LOCATE MACHINE //////////

    public MachineEntity getMachineByAlias(String machineAlias) {
        return getMachineRepository().find(this, machineAlias);
    }

    //////// LOCAL IDENTITY ////////////

    public boolean isLocalIdentity() {

        // First check for known values
        if (isLocalIdentity == LOCAL_IDENTITY) {
            return true;
        } else if (isLocalIdentity == NOT_LOCAL_IDENTITY) {
            return false;
        }

        // The repository is consulted only while the cache is UNKNOWN. The cached answer is never
        // reset, not even by clearRelatedEntities(), so it lasts for the life of this instance. A
        // missing local identity fails Verify.state.
        IdentityEntityRepository repository =
            (IdentityEntityRepository) getRepository();

        // We will need to find the local identity
        IdentityEntity localIdentity = repository.findLocalIdentity();

        // The local identity should exist.
        Verify.state(localIdentity != null);

        // Compare local identity to this instance
        if (this.equals(localIdentity)) {
            isLocalIdentity = LOCAL_IDENTITY;
            return true;
        } else {
            isLocalIdentity = NOT_LOCAL_IDENTITY;
            return false;
        }
    }

    ////////// MACHINE METHODS //////////////

    public List getMachines() {
        return getMachineRepository().find(this);
    }

    public void addMachine(MachineEntity machine) {
        // The identity keeps no machine list. Adding only sets the machine's back-reference, and
        // getMachines() queries the repository each time.
        machine.setIdentity(this);
    }

    public void removeMachine(MachineEntity machine) {
        // Removal registers the machine itself for deletion rather than unlinking it from this
        // identity.
        machine.registerForDelete();
    }

    ///////// FINGERPRINT /////////

    public int getFingerprint() {

        return (getIdentityDTO()).getFingerprint();
    }

    public void setFingerprint(int fingerprint) {

        (getModifiedIdentityDTO()).setFingerprint(fingerprint);
    }

    ////////// EMAIL ADDRESS ////////////

    public String getEmail() {

        return getIdentityDTO().getEmail();
    }

    /**
     * Set the primary email address. If the supplied value is null or empty,
     * then a warning will be logged.
     */
    public void setEmail(String email) {

        // we allow null and empty email address values, but it's obviously not
        // a desired situation
        if (email == null || email.trim().equals("")) {
            logger.warn("email is null or empty!");
        }

        getModifiedIdentityDTO().setEmail(email);
    }

    /**
     * This method returns the current proposed email address. If the
     * current proposed email is not null, then the primary email address is
     * still not verified. It can be verified by checking to see if the proposed
     * email is null. If it is null, then the primary email is verified.
     */
    public String getProposedEmail() {

        return getIdentityDTO().getProposedEmail();
    }

    /**
     * This method sets the current proposed email address. A proposed email is
     * set when the primary email is changing. Once the proposed address is
     * validated, it should be set to null so that the primary email will be
     * viewed as validated.
     */
    public void setProposedEmail(String proposedEmail) {

        // we allow null and empty email address values, but it's obviously not
        // a desired situation
        if (proposedEmail == null || proposedEmail.trim().equals("")) {
            logger.warn("proposed email is null or empty!");
        }

        getModifiedIdentityDTO().setProposedEmail(proposedEmail);
    }

    ///////// LICENSE METHODS /////////////

    public void setLicenseKey(String licenseKey) {

        (getModifiedIdentityDTO()).setLicenseKey(licenseKey);
    }

    public String getLicenseKey() {

        return getIdentityDTO().getLicenseKey();
    }

    /**
     * A stored 0 means no expiration date and comes back as null. For example, 0 gives null and
     * 86400000 gives a Date one day after the epoch.
     */
    public Date getLicenseExpirationDate() {
        long expirationDate =
            getIdentityDTO().getLicenseExpirationDate();

        if (expirationDate == 0) {
            return null;
        } else {
            return new Date(expirationDate);
        }
    }

    public void setLicenseExpirationDate(Date licenseExpirationDate) {

        // A null Date is stored as 0 to match the getter. A Date at exactly the epoch therefore
        // reads back as null.
        long expirationDate = 0;

        if (licenseExpirationDate != null) {
            expirationDate = licenseExpirationDate.getTime();
        }

        setLicenseExpirationDate(expirationDate);
    }

    public void setLicenseExpirationDate(long expirationDate) {

        getModifiedIdentityDTO().setLicenseExpirationDate(expirationDate);
    }

    ////////// DISPLAY NAME OF IDENTITY/LICENSEE /////////////

    /**
     * The identity's display name is equivalent to the label of the entity.
     */
    public String getDisplayName() {
        return getLabel();
    }

    /**
     * The identity's display name is equivalent to the label of the entity.
     */
    public boolean hasDisplayName() {

        String displayName = getDisplayName();
        // No trim here, so a display name of "  " counts as present even though setDisplayName
        // warns about it.
        return (displayName != null && displayName.length() > 0);
    }

    /**
     * The identity's display name is equivalent to the label of the entity.
     */
    public void setDisplayName(String displayName) {
        if (displayName == null || displayName.trim().equals("")) {
            logger.warn("display name is null or empty!");
        }

        setLabel(displayName);
    }

    //////////// SHORT NAME OF LICENSEE /////////////////

    public String getShortName() {

        return getIdentityDTO().getShortName();
    }

    public License getLicense() {
        // One license view is built and reused until clearRelatedEntities() drops it.
        if (license == null) {
            license = new LicenseImpl(this);
        }
        return license;
    }

    public void setShortName(String shortName) {

        getModifiedIdentityDTO().setShortName(shortName);
    }

    ///////////// LICENSE METHODS //////////////

    public boolean hasLicense() {

        // An empty key counts as no license.
        return (getLicenseKey() != null && getLicenseKey().length() > 0);
    }

    /////////// STATUS ///////////

    public void setStatus(String s) {
        // Only these three exact, case-sensitive strings or null are accepted. Anything else fails
        // Verify.argument before the superclass sees it.
        Verify.argument(
            s == null ||
            "CONFIRMED".equals(s) ||
            "REJECTED".equals(s) ||
            "UNCONFIRMED".equals(s),
            "unknown status value: " + s);
        super.setStatus(s);
    }

    public boolean isStatusUnknown() {
        // This is also true for REJECTED and for a null status.
        return !isStatusConfirmed() && !isStatusUnconfirmed();
    }

    public boolean isStatusConfirmed() {
        return "CONFIRMED".equals(getStatus());
    }

    public boolean isStatusRejected() {
        return "REJECTED".equals(getStatus());
    }

    public boolean isStatusUnconfirmed() {
        return "UNCONFIRMED".equals(getStatus());
    }

    public void setStatusConfirmed() {
        setStatus("CONFIRMED");
    }

    public void setStatusRejected() {
        setStatus("REJECTED");
    }

    public void setStatusUnconfirmed() {
        setStatus("UNCONFIRMED");
    }

    ///////////////// SEQUENCE COUNTER /////////////

    public int getSequenceNumber() {
        return getIdentityDTO().getSequenceNumber();
    }

    ///////////////// CONVENIENCE //////////////

    public boolean isProposedEmailVerified() {
        // Only null counts as verified. An empty proposed email still reads as unverified.
        return (getProposedEmail() == null);
    }

    //////////// license trial /////////////

    public boolean isLicenseTrial() {
        return getIdentityDTO().isLicenseTrial();
    }

    public void setIsLicenseTrial(boolean isTrial) {
        getModifiedIdentityDTO().setIsLicenseTrial(isTrial);
    }

    ////// RELATED ENTITIES /////

    protected void clearRelatedEntities() {
        // The cached license is dropped so the next getLicense() builds a fresh view.
        license = null;
        super.clearRelatedEntities();
    }
}
