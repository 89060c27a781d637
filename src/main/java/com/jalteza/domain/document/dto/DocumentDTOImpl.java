/*
 * Holds a document's field values in memory and ties them to a marshaling type through FACTORY. An
 * instance is built from an id, from an id plus label and edit-key data (optionally with a master
 * id), or from an unmarshaler. Construction from an id makes the document its own master and sets
 * the activity generation number to -1. Construction from an unmarshaler leaves every field to the
 * superclass reading the given descriptors. Marshaling always writes the full
 * DocumentDTO.FIELD_DESCRIPTORS list, and getMarshalingType reports the factory's type so that
 * readers can find FACTORY again.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class DocumentDTOImpl extends CategoryDTOImpl implements DocumentDTO {

	/**
	 * -135 is handed to the factory as its marshaling type. getMarshalingType below returns
	 * whatever this factory reports, so the written type and the reader stay paired.
	 */
	public static final RemotableDTOFactory FACTORY = new RemotableDTOFactoryImpl(
			-135) {
		// The one-argument form always reads with the full DocumentDTO descriptor list.
		public Remotable unmarshal(Unmarshaler unmarshaler) throws IOException {
			return new DocumentDTOImpl(unmarshaler, DocumentDTO.FIELD_DESCRIPTORS);
		}
	
		// This form reads only the caller's descriptors, such as a shortened list; fields it
		// leaves out keep their Java defaults.
		public DataTransferObject unmarshal(Unmarshaler unmarshaler, FieldDescriptor[] fields) throws IOException {
            return new DocumentDTOImpl(unmarshaler, fields);
	    }
	};
	
	/**
	 * No entry in DocumentDTO.FIELD_DESCRIPTORS corresponds to this field; only its accessors set
	 * or read it.
	 */
	private Identifier latestKnownVersionId;

    /** The origin reason */
    private int originReason;

    /** The server-ratified version */
    private Identifier serverRatifiedVersionId;

	private int editKeyFingerprint;

	private Identifier editKey;
	
	private Identifier expectedEditKey;
	
	private Identifier masterId;
	
	private long lastRatifiedTimestamp;
	
	/**
	 * Set to -1 by the id constructor; the unmarshaling constructor keeps the value filled by the
	 * superclass.
	 */
	private int activityGenerationNumber;
	
	/**
	 * With masterId = id, a document built here is its own master until setMasterId or the
	 * alternate constructor changes it.
	 */
	public DocumentDTOImpl(Identifier id) {
		super(id);
		masterId = id;
		activityGenerationNumber = -1;
	}

	/**
	 * Chains to this(id), so the activity generation number is -1, and masterId ends up equal to
	 * id.
	 */
	DocumentDTOImpl(Identifier id, String label, Identifier editKey, int editKeyFingerprint,
			int originReason) {
		this(id);
		setLabel(label);
		this.editKey = editKey;
		this.editKeyFingerprint = editKeyFingerprint;
		this.originReason = originReason;
		this.masterId = id;
	}

	/**
	 * this(id) first sets masterId to id; the final assignment then replaces it with the given
	 * master.
	 */
	DocumentDTOImpl(Identifier id, Identifier masterId, String label, Identifier editKey, int editKeyFingerprint,
            int originReason) {
        this(id);
        setLabel(label);
        this.editKey = editKey;
        this.editKeyFingerprint = editKeyFingerprint;
        this.originReason = originReason;
        this.masterId = masterId;
	}

	/**
	 * Neither masterId nor activityGenerationNumber gets a default here, so both hold only what
	 * the superclass reads.
	 */
	protected DocumentDTOImpl(final Unmarshaler unmarshaler,
			final FieldDescriptor[] fieldDescriptors) throws IOException {
		super(unmarshaler, fieldDescriptors);
	}

	public Identifier getLatestKnownVersionId() {
		return latestKnownVersionId;
	}

	public void setLatestKnownVersionId(final Identifier availableVersionId) {
		this.latestKnownVersionId = availableVersionId;
	}

	 public int getOriginReason() {
		 return this.originReason;
	 }

	 public void setOriginReason(final int reason) {
			this.originReason = reason;
	 }

	public Identifier getServerRatifiedVersionId() {
        return serverRatifiedVersionId;
    }

	public void setServerRatifiedVersionId(final Identifier serverRatifiedVersionId) {
        this.serverRatifiedVersionId = serverRatifiedVersionId;
    }

	/**
     * Get the edit key fingerprint
     * 
     * @return the edit key fingerprint
     */
    public int getEditKeyFingerprint() {
        return editKeyFingerprint;
    }

    /**
     * Set the edit key fingerprint
     * 
     * @param fingerprint
     *            the edit key fingerprint
     */
    public void setEditKeyFingerprint(final int fingerprint) {
        editKeyFingerprint = fingerprint;
    }

    /**
     * Get the document's edit key
     * 
     * @return the document's edit key
     */
    public Identifier getEditKey() {
        return editKey;
    }

    /**
     * Set the document's edit key
     * 
     * @param editKey
     *            the document's edit key
     */
    public void setEditKey(final Identifier editKey) {
        this.editKey = editKey;
    }

    public Identifier getExpectedEditKey() {
		return expectedEditKey;
	}

	public void setExpectedEditKey(Identifier expectedEditKey) {
		this.expectedEditKey = expectedEditKey;
	}
	
	/**
	 * Any value is stored without a check, including null.
	 */
	public void setMasterId(Identifier masterId) {
		this.masterId = masterId;		
	}

	public Identifier getMasterId() {
		return masterId;
	}
	
	public void setLastRatifiedTimestamp(long lastRatifiedTimestamp) {
		this.lastRatifiedTimestamp = lastRatifiedTimestamp;		
	}

	public long getLastRatifiedTimestamp() {
		return lastRatifiedTimestamp;
	}

	public void setActivityGenerationNumber(int generationNumber) {
		this.activityGenerationNumber = generationNumber;		
	}

	public int getActivityGenerationNumber() {
		return activityGenerationNumber;
	}
	
	public int getMarshalingType() {
		return FACTORY.getMarshalingType();
	}

	/**
	 * Always writes the full descriptor list, even for an instance read through a shorter list;
	 * fields that were not read are written with their current values.
	 */
	public void marshal(final Marshaler marshaler) throws IOException {
		marshal(marshaler, FIELD_DESCRIPTORS);
	}

}
