/*
 * Declares file lookups by URI, as a String or a URI, by version, by owning document, and by
 * version plus category string, each returning a raw List.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityRepository;

import java.net.URI;
import java.util.List;

public interface FileEntityRepository extends EntityRepository {
	
    public List findByUri(String uri) ;
    
    public List findByUri(URI uri) ;
    	
    public List find(VersionEntity version) ;

    
    public List find(DocumentEntity parent) ;
    
    public List findByCategory(VersionEntity version, String category) ;


}
