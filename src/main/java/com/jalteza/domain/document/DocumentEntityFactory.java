package com.jalteza.domain.document;

import com.jalteza.domain.document.entity.DocumentOrigin;
import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Creates documents and alternates. Each comes seeded either with an identity id or with an
 * initial machine id plus a sequence number.
 */
public interface DocumentEntityFactory extends EntityFactory {

	
	public DocumentEntity create(String name, DocumentOrigin origin, Identifier identityId) ;
	
	public DocumentEntity create(String name, DocumentOrigin origin, Identifier initialMachineId, int initialSequence) ;
	
	
	/**
	 * These forms take the document id from the caller. The forms above take none.
	 */
	public DocumentEntity create(Identifier id, String name, DocumentOrigin origin, Identifier identityId) ;
	
	public DocumentEntity create(Identifier id, String name, DocumentOrigin origin, Identifier initialMachineId, int initialSequence) ;
	
	
	/**
	 * Alternate creators optionally take a version id, and either a master id or a machine id plus
	 * a sequence.
	 */
	public DocumentEntity createAlternate(Identifier id, String name, DocumentOrigin origin,  Identifier masterId) ;
	
	public DocumentEntity createAlternate(Identifier id, Identifier versionId, String name, DocumentOrigin origin,  Identifier masterId) ;
	
	public DocumentEntity createAlternate(Identifier id, String name, DocumentOrigin origin
			, Identifier initialMachineId, int initialSequence) ;

	public DocumentEntity createAlternate(Identifier id, Identifier versionId, String name, DocumentOrigin origin
			, Identifier initialMachineId, int initialSequence) ;
	
}
