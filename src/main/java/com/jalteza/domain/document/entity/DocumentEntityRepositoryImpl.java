package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityFactory;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.DocumentDTORepository;
import com.jalteza.domain.document.event.DocumentEntityChangedEvent;
import com.jalteza.domain.document.event.DocumentEntityCreatedEvent;
import com.jalteza.domain.document.event.DocumentEntityDeletedEvent;
import com.jalteza.domain.document.event.DocumentRepositoryModifiedEvent;
import com.jalteza.domain.document.event.FileActivityRepositoryModifiedEvent;
import com.jalteza.domain.document.event.VersionRepositoryModifiedEvent;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This Repository implementation handles Document Entities.
 * 
 * 
 */
public class DocumentEntityRepositoryImpl extends EntityRepositoryImpl 
	implements DocumentEntityRepository, EventConsumer
{
	private static final Logger logger = Logger.getLogger(DocumentEntityRepositoryImpl.class);
	
	private final EntityContext context;
	private VersionEntityRepository versionEntityRepository;
	
	
	/**
	 * Construct and initialize the repository
	 * 
	 * @param context Entity context
	 */
	public DocumentEntityRepositoryImpl(final EntityContext context)
	{
		super(context);
		// A reference is kept here as well, because queries and dispatched events are built with
		// this context.
		this.context = context;
	}
	
	/**
     * Given an id returns the document associated with that id.
	 * 
	 * @param dId The document id
	 */
	public DocumentEntity find(final Identifier dId) 
	{
		Verify.argument(dId != null, "Attempt to find a document with a null id.");
		return (DocumentEntity)this.findById(dId);
	}

	/**
	 * Given a particular file, find the document that is associated with that file. 
	 * Returns null if the file has no document id.
	 * 
	 * @param file A File Entity related to the document to be found
	 */
	public DocumentEntity find(final FileEntity file)
	{
		Verify.argument(file != null, "Attempt to find a document with a null file.");
		// A file with no document id yields null instead of reaching find(Identifier), which
		// rejects null ids.
		Identifier id = file.getDocumentId();
		if (id == null)
		{
			return null;
		}
		return this.find(id);
	}
		
	/**
	 * Given a particular version, find the document that is associated with that version. 
	 * Returns null if the version has no document id.
	 * 
	 * @param version A Version Entity 
	 */
	public DocumentEntity find(final VersionEntity version)
	{
		Verify.argument(version != null, "Attempt to find a document with a null version.");
		// A version with no document id yields null, the same way as the file lookup.
		Identifier id = version.getDocumentId();
		if (id == null)
		{
			return null;
		}
		return this.find(id);
	}
		
	/**
	 * Return the master document given any document. If the given document is a
	 * master document it returns the same document.
	 * 
	 * @param document An alternate document.
	 * @return the master document.
	 */
	public DocumentEntity findMaster(final DocumentEntity document)
	{
		Verify.argument(document != null, "Attempt to find a master document with a null alternate document.");
		
		// A master returns the very instance passed in. An alternate's master id goes to
		// find(Identifier), so it must not be null.
		if ( document.isMaster() )
		{
			return document;
		}
		else
		{
			// Find the alternate document's master.
			return this.find(document.getMasterId());
		}
	}

	/**
	 * Return all the alternate documents for a given master document.
	 *
	 * @param document A master document.
	 * @return List of DocumentEntity
	 */
	public List findAlternates(final DocumentEntity document)
	{
		Verify.argument(document != null, "Attempt to find alternate documents for a null document.");
		
		// Matches every document whose MASTER_ID equals this document's id. The query runs at once
		// instead of being deferred.
		Query query = new EntityQuery( context, DocumentDTO.MASTER_ID, "=", document.getId());
		return query.executeImmediate();
	}	

	/**
	 * Return the DTO Repository for this repository
	 * 
	 * @return The DTO Repository for this repository 
	 */
	public Class getDTORepositoryClass()
	{
		return DocumentDTORepository.class;
	}
	
	/**
	 * Return the factory for this repository
	 * 
	 * @return Document Entity Factory 
	 */
	public Class getFactoryClass()
	{
		return DocumentEntityFactory.class;
	}

	/**
	 * Return the class under which this repository wishes to be registered.
	 * We want to act as the implementation of DocumentEntityRepository so
	 * entities can call for this repository by that name.
	 * 
	 * @return Class The class under which this repository should be registered
	 */
	public Class getRegistrationKey()
	{
		return DocumentEntityRepository.class;
	}
		
	/**
	 * Performs startup operations:
	 *    - registers itself with the event bus
	 */
	protected void doStart()
	{
		// The base start-up runs first, then the registration. This repository only receives bus
		// events after its own start-up has finished.
		super.doStart();	
		// The document repository must register itself so it can 
		// listen for modify events from other repositories.
		this.getEventBus().register(this);	
	}
		
	//  
	//  Implement EventConsumer 
	//  
	
	/**
	 * Handle a VersionRepositoryModifiedEvent event.
	 * 
	 * @param event
	 */ 
	public void handleVersionRepositoryModifiedEvent(final VersionRepositoryModifiedEvent event) throws ApplicationException
	{
		VersionEntity version = event.getVersion();
		
		// A version with no document is ignored. Otherwise the owning document is reported
		// changed, so document listeners see version changes.
		DocumentEntity document = version.getDocument();
		if (document != null)
		{
			this.workableChanged(document);
		}
	}
	
	/**
	 * Handle a FileActivityRepositoryModifiedEvent event.
	 * 
	 * @param event
	 */ 
	public void handleFileActivityRepositoryModifiedEvent(final FileActivityRepositoryModifiedEvent event) throws ApplicationException
	{
		// File activity with no document is ignored. Otherwise the change is reported against the
		// owning document.
		DocumentEntity document = event.getFileActivity().getDocument();
		if (document != null)
		{
			this.workableChanged(document);
		}
	}	
	
	/**
	 * Do what is necessary when a document is created.
	 * 
	 * Dispatch the DocumentEntityCreatedEvent
	 *
	 * @param obj An object that this repository refers to, here defined as an Entity
	 */
	protected void fireEntityCreatedEvent(final Workable obj) 
	{
		// Only DocumentEntity workables are expected here; anything else throws
		// ClassCastException.
		DocumentEntity document = (DocumentEntity) obj;
		// Dispatch the creation event
		DocumentEntityCreatedEvent createEvent = new DocumentEntityCreatedEvent(context, document);
		// Dispatched asynchronously, so the caller does not wait for listeners.
		createEvent.dispatchAsynchronously();
	}
	
	/**
	 * Do what is necessary when a document changes.
	 * 
	 * Dispatch the DocumentEntityChangedEvent
	 *
	 * @param obj An object that this repository refers to
	 */
	protected void fireEntityChangedEvent (final Workable obj)
	{
		DocumentEntity document = (DocumentEntity) obj;
		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled())
		{
			logger.debug("fire DocumentEntityChangedEvent for " + document.getId() + " " + document.getName());
		}
		DocumentEntityChangedEvent entityEvent = new DocumentEntityChangedEvent(context, document);
		entityEvent.dispatchAsynchronously();
	}

	/**
	 * Do what is necessary when a document is deleted.
	 * 
	 * Dispatch the DocumentEntityDeletedEvent
	 * 
	 * @param obj The document that was deleted
	 */
	protected void fireEntityDeletedEvent (final Workable obj)
	{
		DocumentEntity document = (DocumentEntity) obj;

		DocumentEntityDeletedEvent deleteEvent = new DocumentEntityDeletedEvent(context, document);
		deleteEvent.dispatchAsynchronously();
	}
	
	/**
	 * Do what is necessary when a repository contained by a document changes
	 * 
	 * @param obj The object that was contained
	 */
	protected void fireRepositoryModifiedEvent (final Workable obj) throws CompositeException
	{
		DocumentEntity document = (DocumentEntity) obj;

		// Dispatch the change to other repositories
		DocumentRepositoryModifiedEvent entityEventRepo = new DocumentRepositoryModifiedEvent(context, document);
		// Unlike the entity events, this one is dispatched immediately. Listeners run before the
		// method returns, and their failures can surface through the declared CompositeException.
		entityEventRepo.dispatchImmediately();
	}
}
