/*
 * Creates DocumentDTOImpl instances and links the document DTO type to its repository interface.
 * The overloads without an id get one from the inherited createId(). The plain create leaves the
 * master id equal to the new id, while createAlternate stores the given master id. Every overload
 * passes its arguments in the order the DocumentDTOImpl constructors expect.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.infrastructure.identifier.Identifier;

public class DocumentDTOFactoryImpl extends DTOFactoryImpl implements
		DocumentDTOFactory {

	public DocumentDTOFactoryImpl(final DTOContext context) {
		super(context);
	}

	/**
	 * Registered under the interface, so lookups by DocumentDTOFactory reach this class; the
	 * Document81 subclass replaces this key.
	 */
	public Class getRegistrationKey() {
		return DocumentDTOFactory.class;
	}

	public Class getDTOClass() {
		return DocumentDTO.class;
	}

	/**
	 * Must agree with DocumentDTORepositoryImpl.getFactoryClass, which points back at
	 * DocumentDTOFactory.
	 */
	public Class getRepositoryClass() {
		return DocumentDTORepository.class;
	}

	public DocumentDTO create(Identifier docId, String label,
			int originReason, Identifier editKey,
			int editKeyFingerprint) {
		// The constructor takes label, editKey, fingerprint, originReason, which differs from this
		// method's order. originReason and editKeyFingerprint are both int, so swapping them here
		// would still compile.
		return new DocumentDTOImpl(docId, label, editKey, editKeyFingerprint, originReason);
	}
	
	public DocumentDTO createAlternate(final Identifier docId, final Identifier masterDocId, String label, final int originReason, final Identifier editKey,
            final int editKeyFingerprint) {
        // The master id goes second, so the constructor overrides the self-master value set by
        // DocumentDTOImpl(Identifier).
        return new DocumentDTOImpl(docId, masterDocId, label, editKey, editKeyFingerprint, originReason);
    }

	public DocumentDTO create(String label,
			int originReason, final Identifier editKey, int editKeyFingerprint) {
		return new DocumentDTOImpl(createId(), label, editKey, editKeyFingerprint, originReason);
	}
	
	public DocumentDTO createAlternate(final Identifier masterDocId, String label, final int originReason, final Identifier editKey,
            final int editKeyFingerprint) {
        return new DocumentDTOImpl(createId(), masterDocId, label, editKey, editKeyFingerprint, originReason);
    }
	
}
