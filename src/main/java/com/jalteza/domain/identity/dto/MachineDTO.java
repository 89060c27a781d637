package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.ByteArrayFieldDescriptor;
import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

/**
   Every daemon instance is associated with one or more devices.
   Each device carries a public key and a label. Devices marked as local
   are distinguished from other devices.
   Each device has an IdentityID corresponding to the Identity to which
   the device belongs.
*/
public interface MachineDTO extends CategoryDTO
{
    /*
      This status represents a machine which is not yet associated
      with any identity
    */
    public static final String STATUS_UNCONFIRMED    = "UNCONFIRMED";
    /*
      The machine has been confirmed as belonging to an identity
    */
    public static final String STATUS_CONFIRMED      = "CONFIRMED";
    /*
      The machine is not allowed to participate in the system
    */
    public static final String STATUS_REJECTED       = "REJECTED";

    /**
     * The field descriptors below are listed again, in the same order, in FIELD_DESCRIPTORS.
     */
    public static final PrimaryKeyFieldDescriptor    ID                      = new PrimaryKeyFieldDescriptor();
    public static final SequenceFieldDescriptor      SEQUENCE_NUMBER         = new SequenceFieldDescriptor();
    public static final IntFieldDescriptor           FINGERPRINT             = new IntFieldDescriptor();
    public static final ForeignKeyFieldDescriptor IDENTITY_ID =
        new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final ForeignKeyFieldDescriptor CREATED_IDENTITY_ID =
        new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final ForeignKeyFieldDescriptor CHANGED_IDENTITY_ID =
        new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final LongFieldDescriptor CREATED_TIMESTAMP        = new LongFieldDescriptor();
    public static final LongFieldDescriptor CHANGED_TIMESTAMP        = new LongFieldDescriptor();
    /**
     * The three status constants are at most 11 characters ("UNCONFIRMED"), which is under the 20
     * passed here.
     */
    public static final StringFieldDescriptor        STATUS                  = new StringFieldDescriptor(20);
    public static final StringFieldDescriptor CATEGORY = new StringFieldDescriptor(20);
    /**
     * The index is NON_UNIQUE, so two machines may carry the same label.
     */
    public static final StringFieldDescriptor        LABEL                   = 
        new StringFieldDescriptor(IndexDescriptor.NON_UNIQUE, false, 100);
    public static final BooleanFieldDescriptor IS_LOCAL = new BooleanFieldDescriptor();
        
    public static final StringFieldDescriptor SCHEMA_MAJOR_VERSION = new StringFieldDescriptor(8);
    public static final StringFieldDescriptor SCHEMA_MINOR_VERSION = new StringFieldDescriptor(8);
    public static final StringFieldDescriptor SCHEMA_PATCH_VERSION = new StringFieldDescriptor(8);
    /**
     * MachineDTOImpl only rejects a null key. It does not compare the array length with the 2048
     * given here.
     */
    public static final ByteArrayFieldDescriptor PUBLIC_KEY = new ByteArrayFieldDescriptor(2048);
    public static final StringFieldDescriptor EMAIL_CHALLENGE_KEY = new StringFieldDescriptor(256);

    /**
     * MachineDTOImpl.marshal and the one-argument FACTORY unmarshal both pass this array. A change
     * here therefore affects writing and reading alike, and a field left out is skipped by both.
     */
    public static final FieldDescriptor[] FIELD_DESCRIPTORS =
        { ID, SEQUENCE_NUMBER, FINGERPRINT, IDENTITY_ID, CREATED_IDENTITY_ID,
          CHANGED_IDENTITY_ID, CREATED_TIMESTAMP, CHANGED_TIMESTAMP, STATUS,
          CATEGORY, LABEL, IS_LOCAL, SCHEMA_MAJOR_VERSION, SCHEMA_MINOR_VERSION,
          SCHEMA_PATCH_VERSION, PUBLIC_KEY, EMAIL_CHALLENGE_KEY
        };

    /**
     * The local flag marks this daemon's own device apart from other devices.
     */
    public boolean isLocal();
    public void setLocal(boolean isLocal);
    
    public String getSchemaMajorVersion();
    public void setSchemaMajorVersion(String major);
    public String getSchemaMinorVersion();
    public void setSchemaMinorVersion(String minor);
    public String getSchemaPatchVersion();
    public void setSchemaPatchVersion(String patch);
    
    /**
     * This is the Identity the device belongs to. It may stay null while the machine is
     * unconfirmed.
     */
    public Identifier getIdentityId();
    public void setIdentityId(Identifier identityId);
    public byte[] getPublicKey();
    public void setPublicKey(byte[] publicKey);
    
    public String getEmailChallengeKey();
    public void setEmailChallengeKey(String key);
    
    /**
     * MachineDTOImpl also implements Fingerprintable. The value is 0 until it is set.
     */
    public int getFingerprint();
    public void setFingerprint(int fingerprint);
}
