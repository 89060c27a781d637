/*
 * Holds one machine's data in memory and moves it across the wire. The static FACTORY rebuilds
 * instances from an Unmarshaler using either the full MachineDTO.FIELD_DESCRIPTORS or a given
 * subset, while marshal writes the full list, so both directions use the same descriptor list.
 * Construction either starts from an identifier and fills fields through the setters, or reads
 * fields through the inherited unmarshaling constructor. The public key is the one field whose
 * constructors and setter reject null.
 */
package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.domain.dto.Fingerprintable;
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

public class MachineDTOImpl extends CategoryDTOImpl
    implements MachineDTO, Fingerprintable
{    

    /** 
        Factory that unmarshals MachineDTO instances.
    */
    public static final RemotableDTOFactory FACTORY =
        new RemotableDTOFactoryImpl(RemotableTypes.MACHINE_DTO) {
            
            // Used when a whole record arrives, so it reads the complete
            // MachineDTO.FIELD_DESCRIPTORS list.
            public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
                return new MachineDTOImpl(unmarshaler, MachineDTO.FIELD_DESCRIPTORS);
            }
            
            // Lets a caller read only the listed descriptors, for a partial record.
            public DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors) throws IOException {
                return new MachineDTOImpl(unmarshaler, fieldDescriptors);
            }
        };
     
    /**
     * Leaves the public key null; only the other constructors and setPublicKey enforce a non-null
     * key.
     */
    public MachineDTOImpl(Identifier id) {
        super(id);
    }

    /**
     * Reached through FACTORY; the inherited constructor reads the listed fields from the stream.
     */
    protected MachineDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fieldDescriptors)
        throws IOException
    {
        super(unmarshaler, fieldDescriptors);
    }
    
    public MachineDTOImpl(Identifier id, byte[] publicKey, String label) {
        this(id);
        // Checked before assignment, so a failed check leaves publicKey unset; the array reference
        // is stored as given.
        Verify.argument(publicKey != null, "Cannot assign a null public key");
        this.publicKey = publicKey;
        // The label is kept through the inherited setLabel rather than a field of this class.
        setLabel(label);
    }
    
    public MachineDTOImpl(Identifier id, byte[] publicKey, String label,
                          String schemaMajorVersion,
                          String schemaMinorVersion,
                          String schemaPatchVersion,
                          boolean isLocal)
    {
        // Delegating first means the null-key check runs before any schema field is set.
        this(id, publicKey, label);
        setSchemaMajorVersion(schemaMajorVersion);
        setSchemaMinorVersion(schemaMinorVersion);
        setSchemaPatchVersion(schemaPatchVersion);
        setLocal(isLocal);        
    }

    /**
       Marshal this instance.
    */
    public void marshal(Marshaler marshaler) throws IOException
    {
        // Writes the full descriptor list, matching the single-argument unmarshal in FACTORY.
        marshal(marshaler, FIELD_DESCRIPTORS);
    }

    public int getMarshalingType() {
        // The type tag comes from FACTORY, so writer and reader agree on
        // RemotableTypes.MACHINE_DTO.
        return FACTORY.getMarshalingType();
    }

    
    private boolean isLocal;
    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }
    
    private String schemaMajorVersion;
    public String getSchemaMajorVersion() {
        return schemaMajorVersion;
    }

    public void setSchemaMajorVersion(String version) {
        this.schemaMajorVersion = version;
    }
    
    private String schemaMinorVersion;
    public String getSchemaMinorVersion() {
        return schemaMinorVersion;
    }

    public void setSchemaMinorVersion(String version) {
        this.schemaMinorVersion = version;
    }
    
    private String schemaPatchVersion;
    public String getSchemaPatchVersion() {
        return schemaPatchVersion;
    }

    public void setSchemaPatchVersion(String version) {
        this.schemaPatchVersion = version;
    }
    
    private Identifier identityId;
    public Identifier getIdentityId() {
        return identityId;
    }
    
    public void setIdentityId(Identifier identityId) {
        this.identityId = identityId;
    }
    
    private byte[] publicKey;
    public byte[] getPublicKey() {
        // Returns the stored array itself, so changes made by the caller alter this machine's key.
        return publicKey;
    }
    
    public void setPublicKey(byte[] publicKey) {
        Verify.argument(publicKey != null, "Cannot assign a null public key");
        this.publicKey = publicKey;
    }
    
    private String emailChallengeKey;
    public String getEmailChallengeKey() {
        return emailChallengeKey;
    }

    public void setEmailChallengeKey(String challengeKey) { this.emailChallengeKey = challengeKey; }

    /**
     * Fingerprint stays 0 until set; nothing in this class computes it.
     */
    private int fingerprint;
    public int getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }
}
