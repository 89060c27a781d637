/*
 * Describes one row of the identity table: a field descriptor for each stored column, the status
 * and fingerprint constants, and the accessors an identity adds to its category. IdentityDTOImpl
 * implements it, keeps the display name in the inherited label, and marshals through the
 * FIELD_DESCRIPTORS array declared here.
 */
package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;

/**
 * <p>A row in the "identity" table.</p>
 */
public interface IdentityDTO extends CategoryDTO
{
    /**
     * Values for the inherited status; the IdentityDTOImpl constructors pass their status argument
     * straight to setStatus, so overloads without one store null.
     */
    public static final String STATUS_UNCONFIRMED = "UNCONFIRMED";
    public static final String STATUS_CONFIRMED = "CONFIRMED";
    public static final String STATUS_REJECTED = "REJECTED";
    
    /**
     * Only the identifier-only createLocalRepresentation sets this; other constructors without a
     * fingerprint argument leave the int at 0.
     */
    public static final int FINGERPRINT_UNKNOWN = -1;

    // Attributes
    public static final PrimaryKeyFieldDescriptor       ID                  = new PrimaryKeyFieldDescriptor();
    public static final SequenceFieldDescriptor         SEQUENCE_NUMBER     = new SequenceFieldDescriptor();
    public static final IntFieldDescriptor              FINGERPRINT         = new IntFieldDescriptor();
    
    // Attributes
    public static final ForeignKeyFieldDescriptor       CREATED_IDENTITY_ID = new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final ForeignKeyFieldDescriptor       CHANGED_IDENTITY_ID = new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final LongFieldDescriptor             CREATED_TIMESTAMP   = new LongFieldDescriptor();
    public static final LongFieldDescriptor             CHANGED_TIMESTAMP   = new LongFieldDescriptor();
    
    // Category
    public static final StringFieldDescriptor           STATUS              = new StringFieldDescriptor(20);
    public static final StringFieldDescriptor           CATEGORY            = new StringFieldDescriptor(20);
    /**
     * There is no display-name column: getDisplayName and setDisplayName use this label, which the
     * constructor fills with the email when no display name is given.
     */
    public static final StringFieldDescriptor           LABEL               = new StringFieldDescriptor(IndexDescriptor.NON_UNIQUE,
                                                                                                    true,
                                                                                                    50);

    // Identity
    public static final StringFieldDescriptor           EMAIL               = new StringFieldDescriptor(IndexDescriptor.NON_UNIQUE, false, 256);
    /**
     * A missing short name is taken from the email text before '@' (or the whole email when '@' is
     * absent or first) and cut to this length; at 8, 'alexander@host' gives 'alexande'.
     */
    public static final StringFieldDescriptor           SHORT_NAME          = new StringFieldDescriptor(IndexDescriptor.NON_UNIQUE, true, 8);
    public static final StringFieldDescriptor           PROPOSED_EMAIL      = new StringFieldDescriptor(256);
    public static final StringFieldDescriptor           LICENSE_KEY         = new StringFieldDescriptor(256);
    public static final LongFieldDescriptor             LICENSE_EXPIRATION_DATE = new LongFieldDescriptor();
    public static final BooleanFieldDescriptor          IS_LICENSE_TRIAL        = new BooleanFieldDescriptor();
    
    /**
     * IdentityDTOImpl.marshal and its factory's one-argument unmarshal both use this array, so a
     * descriptor declared above is sent or read only once listed here.
     */
    static final FieldDescriptor[]  FIELD_DESCRIPTORS   = {
        ID, SEQUENCE_NUMBER, FINGERPRINT,
        CREATED_IDENTITY_ID, CHANGED_IDENTITY_ID,
        CREATED_TIMESTAMP, CHANGED_TIMESTAMP,
        STATUS, CATEGORY, LABEL,
        EMAIL, SHORT_NAME, PROPOSED_EMAIL,
        LICENSE_KEY, LICENSE_EXPIRATION_DATE, IS_LICENSE_TRIAL
    };
    
    /**
     * The constructors reject a null email, but this setter stores whatever it is given.
     */
    public String getEmail();
    public void setEmail(String email);
    
    public String getProposedEmail();
    public void setProposedEmail(String proposedEmail);
    
    public String getDisplayName();
    public void setDisplayName(String displayName);
    
    public String getShortName();
    public void setShortName(String shortName);
    
    public String getLicenseKey();
    public void setLicenseKey(String licenseKey);
    
    public long getLicenseExpirationDate();
    public void setLicenseExpirationDate(long l_timestamp);
    
    public int getFingerprint();
    public void setFingerprint(int fingerprint);
    
    public boolean isLicenseTrial();
    public void setIsLicenseTrial(boolean isTrial);
}
