package com.jalteza.domain.document;

import com.jalteza.domain.document.entity.DocumentOrigin;
import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Creates documents and alternates. Each comes seeded with an edit key, and optionally with that
 * edit key's fingerprint.
 */
public interface DocumentEntityFactory extends EntityFactory {

	
	public DocumentEntity create(String name, DocumentOrigin origin, Identifier editKey) ;
	
	public DocumentEntity create(String name, DocumentOrigin origin, Identifier editKey, int editKeyFingerprint) ;
	
	
	/**
	 * These forms take the document id from the caller. The forms above take none.
	 */
	public DocumentEntity create(Identifier id, String name, DocumentOrigin origin, Identifier editKey) ;
	
	public DocumentEntity create(Identifier id, String name, DocumentOrigin origin, Identifier editKey, int editKeyFingerprint) ;
	
	
	/**
	 * Alternate creators take the master document's id, optionally the document id, and an edit
	 * key with an optional fingerprint.
	 */
	public DocumentEntity createAlternate(Identifier masterDocId, String name, DocumentOrigin origin,  Identifier editKey) ;
	
	public DocumentEntity createAlternate(Identifier id, Identifier masterDocId, String name, DocumentOrigin origin,  Identifier editKey) ;
	
	public DocumentEntity createAlternate(Identifier masterDocId, String name, DocumentOrigin origin
			, Identifier editKey, int editKeyFingerprint) ;

	public DocumentEntity createAlternate(Identifier id, Identifier masterDocId, String name, DocumentOrigin origin
			, Identifier editKey, int editKeyFingerprint) ;
	
}
