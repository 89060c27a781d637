/*
 * Declares the document record as a fixed set of static field descriptors, plus the accessors that
 * a document DTO adds to a category DTO. DocumentDTOImpl marshals with FIELD_DESCRIPTORS and, by
 * default, unmarshals with it, so this array decides which fields travel and in what order. Two
 * fingerprint constants give fixed meanings to chosen values of the edit-key fingerprint.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

public interface DocumentDTO extends CategoryDTO {
    public static final PrimaryKeyFieldDescriptor ID = new PrimaryKeyFieldDescriptor();
    public static final SequenceFieldDescriptor SEQUENCE_NUMBER = new SequenceFieldDescriptor();
    public static final IntFieldDescriptor ORIGIN_REASON = new IntFieldDescriptor();
    /**
     * Both identity foreign keys use the one-argument constructor, unlike the version, edit-key
     * and master keys below, which pass false.
     */
    public static final ForeignKeyFieldDescriptor CREATED_IDENTITY_ID = new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final ForeignKeyFieldDescriptor CHANGED_IDENTITY_ID = new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final LongFieldDescriptor CREATED_TIMESTAMP = new LongFieldDescriptor();
    public static final LongFieldDescriptor CHANGED_TIMESTAMP = new LongFieldDescriptor();
    /**
     * STATUS and CATEGORY are built with 20 and LABEL with 256, so the three string fields differ
     * only in that argument.
     */
    public static final StringFieldDescriptor STATUS = new StringFieldDescriptor(20);
    public static final StringFieldDescriptor CATEGORY = new StringFieldDescriptor(20);
    public static final StringFieldDescriptor LABEL = new StringFieldDescriptor(256);
    public static final ForeignKeyFieldDescriptor SERVER_RATIFIED_VERSION_ID = new ForeignKeyFieldDescriptor(VersionDTO.class, false);
	/**
	 * This is the only descriptor here built with an index argument, and that argument is
	 * non-unique, so many documents may share a fingerprint value.
	 */
	public static final IntFieldDescriptor EDIT_KEY_FINGERPRINT = new IntFieldDescriptor(IndexDescriptor.NON_UNIQUE);
	public static final ForeignKeyFieldDescriptor EDIT_KEY = new ForeignKeyFieldDescriptor(IdentityDTO.class, false);
	public static final ForeignKeyFieldDescriptor EXPECTED_EDIT_KEY = new ForeignKeyFieldDescriptor(IdentityDTO.class, false);
	/**
	 * MASTER_ID refers back to DocumentDTO itself. DocumentDTOImpl fills it with the document's
	 * own id unless the document is created as an alternate of another.
	 */
	public static final ForeignKeyFieldDescriptor MASTER_ID = new ForeignKeyFieldDescriptor(DocumentDTO.class, false);
	public static final LongFieldDescriptor LAST_RATIFIED_TIMESTAMP = new LongFieldDescriptor();
	public static final IntFieldDescriptor ACTIVITY_GENERATION_NUMBER = new IntFieldDescriptor();
    /**
     * The marshaling side and the default unmarshaling side both walk this array, so adding,
     * removing or moving an entry changes the layout of every marshaled document.
     */
    public static final FieldDescriptor[] FIELD_DESCRIPTORS = {
        ID,
        SEQUENCE_NUMBER,
        ORIGIN_REASON,
        CREATED_IDENTITY_ID,
        CHANGED_IDENTITY_ID,
        CREATED_TIMESTAMP,
        CHANGED_TIMESTAMP,
        STATUS,
        CATEGORY,
        LABEL,
        SERVER_RATIFIED_VERSION_ID,
        EDIT_KEY_FINGERPRINT,
 		EDIT_KEY,
 		EXPECTED_EDIT_KEY,
 		MASTER_ID,
 		LAST_RATIFIED_TIMESTAMP,
 		ACTIVITY_GENERATION_NUMBER
        
    };
    
    /** Fingerprint value marking a dirty document */
    public static final int DIRTY_FINGERPRINT = ~0;
    
    /** Fingerprint value used when the fingerprint is unknown */
    public static final int UNKNOWN_FINGERPRINT = ~1;

    /**
     * Obtain the document's origin reason
     * @return the origin reason
     */
    public int getOriginReason();

    /**
     * Set the origin reason
     * @param reason the origin reason
     */
    public void setOriginReason(int reason);
  
    /**
     * Backed by the SERVER_RATIFIED_VERSION_ID descriptor, whose foreign key targets VersionDTO.
     */
    public Identifier getServerRatifiedVersionId();

    public void setServerRatifiedVersionId(Identifier serverRatifiedVersionId);
    
    /**
     * Compare the value against DIRTY_FINGERPRINT and UNKNOWN_FINGERPRINT to tell these states
     * apart.
     */
    public int getEditKeyFingerprint();

    public void setEditKeyFingerprint(final int fingerprint);

    public Identifier getEditKey();

    public void setEditKey(final Identifier editKey);

	/**
	 * Kept as a field of its own beside the edit key; nothing shown here compares the two.
	 */
	public Identifier getExpectedEditKey();
	
	public void setExpectedEditKey(Identifier expectedEditKey);
	
	/**
	 * For a document that is not an alternate, this equals the document's own id.
	 */
	public void setMasterId(Identifier masterId);

	public Identifier getMasterId();
	
	public void setLastRatifiedTimestamp(long lastRatifiedTimestamp);
	
	public long getLastRatifiedTimestamp();
	
	/**
	 * The id constructor starts this at -1.
	 */
	public void setActivityGenerationNumber(int generationNumber);
	
	public int getActivityGenerationNumber();

}
