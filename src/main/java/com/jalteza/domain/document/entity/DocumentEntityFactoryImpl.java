package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityFactory;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.DocumentDTOFactory;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * This class creates Document Entities for the application.
 * It also has DTO specific methods for creating Document DTOs
 * and Entities from the DTOs (for reflective DTO creation).
 * 
 * 
 */
public class DocumentEntityFactoryImpl extends EntityFactoryImpl
	implements DocumentEntityFactory {
	private static final Logger logger = Logger.getLogger(DocumentEntityFactoryImpl.class);
	
	private DocumentDTOFactory dtoFactory;
	
	/**
	 * Construct and initialize the factory.
	 * 
	 * @param context The Entity Context
	 */
	public DocumentEntityFactoryImpl(final EntityContext context)
	{
		super(context);
	}

	
	// 
	// Implement EntityFactory
	//
	
	/**
	 * Documents cannot be created without arguments.
	 * 
	 * @return Entity Always null
	 */
	public Entity create()
	{
		// Every call returns null, so callers of the no-argument form get no entity. A document
		// needs a name, an origin and an envelope key.
		return null;
	}
	
	/**
	 * Create a new document with a name, origin and edit key
	 * 
     * @param docName the name of a document
     * @param originReason the reason for the document's creation
     * @param envelopeKey the proposed envelope key
	 * 
	 * @return The new DocumentEntity with an Attached DocumentDTO
	 */
	public DocumentEntity create(final String docName, final DocumentOrigin originReason, final Identifier envelopeKey)
	{
		// Passes DIRTY_FINGERPRINT as the fingerprint. Every overload without a fingerprint argument uses this
		// same value.
		return this.create(docName, originReason, envelopeKey, DocumentDTO.DIRTY_FINGERPRINT);
	}

	/**
	 * originReason must not be null, because getOriginReason is called on it. The DTO factory
	 * receives only the int code, not the DocumentOrigin.
	 */
	public DocumentEntity create(final String docName, final DocumentOrigin originReason, final Identifier envelopeKey, final int correctKeyFingerprint)
	{
		// The false flag marks the entity as not yet persisted. It is the same flag that
		// create(dto, isPersistent) takes from its caller.
		return new DocumentEntityImpl( 
				this.getContext(), 
				this.getDocumentDTOFactory().create(docName, originReason.getOriginReason(), envelopeKey, correctKeyFingerprint),
				false);
	}
	
	/**
	 * Create a new document with a given id, name, origin and edit key
	 * 
     * @param id the identifier of the document
     * @param docName the name of a document
     * @param originReason the reason for the document's creation
     * @param envelopeKey the proposed envelope key
	 * 
	 * @return The new DocumentEntity with an Attached DocumentDTO
	 */
	public DocumentEntity create(final Identifier id, final String docName, final DocumentOrigin originReason, final Identifier envelopeKey)
	{
		return this.create(id, docName, originReason, envelopeKey, DocumentDTO.DIRTY_FINGERPRINT);
	}

	/**
	 * Same as the four-argument form, except the caller supplies the identifier instead of the DTO
	 * factory choosing one.
	 */
	public DocumentEntity create(final Identifier id, final String docName, final DocumentOrigin originReason, final Identifier envelopeKey, final int correctKeyFingerprint)
	{
		return new DocumentEntityImpl( 
				this.getContext(), 
				this.getDocumentDTOFactory().create(id, docName, originReason.getOriginReason(), envelopeKey, correctKeyFingerprint),
				false);
	}
	
	/**
	 * Verify.argument rejects a null master id before any DTO is created. An alternate document
	 * needs a master.
	 */
	public DocumentEntity createAlternate(final Identifier masterDocId, final String docName, final DocumentOrigin originReason, final Identifier envelopeKey)
	{
		Verify.argument(masterDocId != null);
		return new DocumentEntityImpl( 
				this.getContext(), 
				this.getDocumentDTOFactory().createAlternate(masterDocId, docName, originReason.getOriginReason(), envelopeKey, DocumentDTO.DIRTY_FINGERPRINT),
				false);
		
	}
	
	public DocumentEntity createAlternate(final Identifier id, final Identifier masterDocId, final String docName, final DocumentOrigin originReason, final Identifier envelopeKey)
	{
		Verify.argument(masterDocId != null);
		return new DocumentEntityImpl( 
				this.getContext(), 
				this.getDocumentDTOFactory().createAlternate(id, masterDocId, docName, originReason.getOriginReason(), envelopeKey, DocumentDTO.DIRTY_FINGERPRINT),
				false);
	}	
	
	public DocumentEntity createAlternate(final Identifier masterDocId, final String docName, final DocumentOrigin originReason, final Identifier envelopeKey, final int correctKeyFingerprint)
	{
		return new DocumentEntityImpl( 
				this.getContext(), 
				this.getDocumentDTOFactory().createAlternate(masterDocId, docName, originReason.getOriginReason(), envelopeKey, correctKeyFingerprint),
				false);
		
	}

	public DocumentEntity createAlternate(final Identifier id, final Identifier masterDocId, final String docName, final DocumentOrigin originReason, final Identifier envelopeKey, final int correctKeyFingerprint)
	{
		Verify.argument(masterDocId != null);
		return new DocumentEntityImpl( 
				this.getContext(), 
				this.getDocumentDTOFactory().createAlternate(id, masterDocId, docName, originReason.getOriginReason(), envelopeKey, correctKeyFingerprint),
				false);
		
	}
	

	/**
     * Create a DocumentEntity from an existing DocumentDTO
     *
     * NOTE: This method actually returns Entity (not DocumentEntity)
     * as this is the interface's requirement.
     * 
	 * @param dto A DocumentDTO
	 * @param isPersistent Whether the DTO is already persisted
	 * @return An EntityInterface based on the given DocumentDTO
	 */
	public Entity create(final DataTransferObject dto, final boolean isPersistent)
	{
		// The persistence flag is passed through as given. This lets DTOs loaded from storage
		// become entities already marked persistent.
		return new DocumentEntityImpl( 
				this.getContext(), dto, isPersistent);
	}
	
	/**
	 * Gets the DocumentDTO Factory for the repository. 
	 *
	 * @return Class The Document DTO Factory class
	 */
	public Class getDTOFactoryClass()
	{
		return DocumentDTOFactory.class;
	}

	/**
	 * Get the Entity class for the repository.
	 * 
	 * @return Class Document Entity Class
	 */
	public Class getEntityClass()
	{
		return DocumentEntity.class;
	}

	/**
	 * Get the Repository class for the repository.
	 * 
	 * @return Class The class of the repository.
	 */
	public Class getRepositoryClass()
	{
		return DocumentEntityRepository.class;
	}
	
	/**
	 * Return the class under which this factory wishes to be registered.
	 * 
	 * @return Class The class under which this factory should be registered
	 */
	public Class getRegistrationKey()
	{
		return DocumentEntityFactory.class;
	}


	//  
	//  Helpers 
	//  
	
	/**
	 * Returns the Document DTO Factory, looked up once and cached.
	 * 
	 * @return DocumentDTOFactory The Document DTO Factory
	 */
	protected DocumentDTOFactory getDocumentDTOFactory()
	{
		// The factory is looked up on first use and kept for later calls. The cast assumes
		// getDTOFactory resolves to a DocumentDTOFactory; any other type throws ClassCastException
		// here.
		if (dtoFactory == null)
		{
			dtoFactory = (DocumentDTOFactory) this.getDTOFactory();
		}
		return dtoFactory;
	}

}
