/*
 * Implements DocumentCache with methods that each return null without reading the identifier they
 * are given.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public class DocumentCacheImpl
    implements DocumentCache
{
    public DocumentEntity create(Identifier documentEntityId)
    {
        return null;
    }

    public DocumentEntity find(Identifier documentEntityId)
    {
        return null;
    }
    
    public List getVersions(Identifier documentEntityId){
    	return null;
    }
}
