/*
 * Declares lookups that return one DocumentEntity from its id, from one of its files or versions,
 * or as another document's master, plus a raw List of a document's alternates.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface DocumentEntityRepository extends EntityRepository {


	public DocumentEntity find(Identifier documentId) ;
	
	public DocumentEntity find(FileEntity file) ;
	
	public DocumentEntity find(VersionEntity version) ;

	public DocumentEntity findMaster(DocumentEntity documentEntity) ;
	
	public List findAlternates(DocumentEntity documentEntity) ;
	
	
}
