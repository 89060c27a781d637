package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;

/**
 * <p>Implementation of the IdentityDTO.</p>
 */
public class IdentityDTOImpl extends CategoryDTOImpl implements IdentityDTO, Fingerprintable 
{
    // Set up the marshaling factory.
    public static final RemotableDTOFactory FACTORY = new RemotableDTOFactoryImpl(RemotableTypes.IDENTITY_DTO)
    {
        // This reads the full FIELD_DESCRIPTORS set, which matches what marshal(Marshaler) writes.
        public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
            return new IdentityDTOImpl(unmarshaler, FIELD_DESCRIPTORS);
        }
        // This reads only the caller's descriptor set, which must match the set the data was
        // marshaled with.
        public DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException {
            return new IdentityDTOImpl(unmarshaler, fieldDescriptors);
        }
    };
    
    /**
     * <p>Create an IdentityDTO with the given identifier.</p>
     */
    public IdentityDTOImpl(Identifier identifier)
    {
        super(identifier);
    }
    
    /**
     * <p>Unmarshal an IdentityDTO.</p>
     * 
     * @param unmarshaler
     * @throws IOException
     */
    protected IdentityDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors)
        throws IOException
    {
        // All state comes from the stream. No email check, label default or short-name derivation
        // is applied.
        super(unmarshaler, fieldDescriptors);
    }
    
    /**
     * <p>Construct an instance.</p>
     * 
     * <p>The email is required. It is used as the label if no display name is provided, and
     * the short name is derived from it if no short name is provided.</p>
     * 
     * @param id
     * @throws ApplicationException 
     */
    public IdentityDTOImpl(Identifier id, String email)
        throws ApplicationException
    {
        // The shorter constructors all delegate down to the five-argument one, passing null for
        // each missing argument.
        this(id, email, null);
    }
    
    /**
     * <p>Construct an instance.</p>
     * 
     * <p>The email is required. It is used as the label if no display name is provided, and
     * the short name is derived from it if no short name is provided.</p>
     * 
     * @param id
     * @throws ApplicationException 
     */
    public IdentityDTOImpl(Identifier id, String email, String displayName)
        throws ApplicationException
    {
        this(id, email, displayName, null);
    }
    
    /**
     * <p>Construct an instance.</p>
     * 
     * <p>The email is required. It is used as the label if no display name is provided, and
     * the short name is derived from it if no short name is provided.</p>
     * 
     * @param id
     * @throws ApplicationException 
     */
    public IdentityDTOImpl(Identifier id, String email, String displayName, String shortName)
        throws ApplicationException
    {
        this(id, email, displayName, shortName, null);
    }
    
    /**
     * <p>Construct an instance.</p>
     * 
     * <p>The email is required. It is used as the label if no display name is provided, and
     * the short name is derived from it if no short name is provided.</p>
     * 
     * @param id
     * @throws ApplicationException 
     */
    public IdentityDTOImpl(Identifier id, String email, String displayName, String shortName, String status)
        throws ApplicationException
    {
        super(id);
        
        // This check must come before the derivation below, which calls indexOf on the email.
        Verify.argument(email != null, "Cannot create an identity with a null email address.");
        setEmail(email);
        
        if (displayName == null || displayName.length() < 1) {
            setDisplayName(email);
        } else {
            setDisplayName(displayName);
        }
        
        if (shortName == null || shortName.length() < 1) {
            int at_index = email.indexOf('@');
            String derivedShortName = (at_index < 1 ? email : email.substring(0, at_index));
            if (derivedShortName.length() > IdentityDTO.SHORT_NAME.getLength()) {
                derivedShortName = derivedShortName.substring(0, IdentityDTO.SHORT_NAME.getLength());
            }
            setShortName(derivedShortName);
        } else {
            // An explicit short name is stored as given, even if it is longer than SHORT_NAME.
            setShortName(shortName);
        }
        
        // The status may be null. The shorter constructors always pass null.
        setStatus(status);
    }
    
    /**
     * <p>Construct an instance.</p>
     * 
     * @param fingerprint
     * @param email
     * @param displayName
     * @param shortName
     * @throws ApplicationException 
     */
    public IdentityDTOImpl(Identifier id, int fingerprint, String email, String displayName, String shortName, String status)
        throws ApplicationException
    {
        this(id, email, displayName, shortName, status);
        // The fingerprint is assigned after the this(...) call, because that call has to come
        // first in the constructor.
        this.fingerprint = fingerprint;
    }
    
    /**
     * Marshal's the DTO into the state represented by a stream of bytes.
     * 
     * @param marshaler the marshaler for this DTO.
     * @throws IOException 
     */
    public void marshal(Marshaler marshaler)
            throws IOException
    {
        // The full FIELD_DESCRIPTORS set is written, which pairs with FACTORY's one-argument
        // unmarshal.
        marshal(marshaler, FIELD_DESCRIPTORS);
    }
    
    /**
     * <p>Return the marshaling type.</p>
     * 
     * @return Returns the marshaling type.
     */
    public int getMarshalingType()
    {
        // This is the -142 the FACTORY was built with, which ties marshaled data to this class's
        // unmarshal.
        return FACTORY.getMarshalingType();
    }
    
    /**
     * @inheritDoc
     */
    public String getEmail()
    {
        return email;
    }
    
    /**
     * @inheritDoc
     */
    public void setEmail(String email)
    {
        this.email = email;
    }
    
    /**
     * @inheritDoc
     */
    public String getProposedEmail()
    {
        return proposedEmail;
    }
    
    /**
     * @inheritDoc
     */
    public void setProposedEmail(String proposedEmail)
    {
        this.proposedEmail = proposedEmail;
    }

    /**
     * @inheritDoc
     */
    public String getDisplayName()
    {
        // Display name and label are a single stored value, so setting either one changes both.
        return getLabel();
    }

    /**
     * @inheritDoc
     */
    public void setDisplayName(String displayName)
    {
        setLabel(displayName);
    }
    
    /**
     * @inheritDoc
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * @inheritDoc
     */
    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }
    
    /**
     * @inheritDoc
     */
    public String getLicenseKey()
    {
        return licenseKey;
    }
    
    /**
     * @inheritDoc
     */
    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }
    
    /**
     * @inheritDoc
     */
    public long getLicenseExpirationDate()
    {
        return licenseExpirationDate;
    }
    
    /**
     * @inheritDoc
     */
    public void setLicenseExpirationDate(long l_timestamp)
    {
        licenseExpirationDate = l_timestamp;
    }
    
    /**
     * @inheritDoc
     */
    public int getFingerprint()
    {
        return fingerprint;
    }
    
    /**
     * @inheritDoc
     */
    public void setFingerprint(int fingerprint)
    {
        this.fingerprint = fingerprint;
    }
    
    /**
     * @inheritDoc
     */
    public boolean isLicenseTrial()
    {
        return isLicenseTrial;
    }
    
    /**
     * @inheritDoc
     */
    public void setIsLicenseTrial(boolean isTrial)
    {
        isLicenseTrial = isTrial;
    }
    
    private String email;
    private String proposedEmail;
    private String shortName;
    private String licenseKey;
    /**
     * This defaults to 0, not FINGERPRINT_UNKNOWN.
     */
    private int fingerprint;
    private long licenseExpirationDate;
    private boolean isLicenseTrial;
}
