/*
 * Contract for creating document DTOs in plain and alternate forms, each with an explicit id or
 * with one the factory generates. The alternate forms also take the id of the master document.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface DocumentDTOFactory extends DTOFactory {
    /**
     * Overloads without an id leave the choice of a new id to the implementation.
     */
    public DocumentDTO create(String label, int originReason, Identifier editKey, int editKeyFingerprint);
    public DocumentDTO create(Identifier id, String label, int originReason, Identifier editKey, int editKeyFingerprint);
	public DocumentDTO createAlternate(Identifier masterDocId, String label,
	        int originReason, Identifier editKey, int editKeyFingerprint);
	public DocumentDTO createAlternate(Identifier id, Identifier masterDocId,
			String label, int originReason, Identifier editKey,
			int editKeyFingerprint);
}
