/*
 * Builds an entity query that selects documents, their versions and their OS files together,
 * joining each version to its document and each file to its version by identifier.
 */
package com.jalteza.domain.entity.query;

import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.OsFileDTO;
import com.jalteza.domain.document.dto.VersionDTO;
import com.jalteza.domain.entity.EntityContext;

public class DocumentJoinQuery extends EntityQuery
{
    public DocumentJoinQuery ( EntityContext context )
    {
        super( context, new Class[] {
             DocumentDTO.class,
             VersionDTO.class,
             OsFileDTO.class } );
        pushJoinTerm( DocumentDTO.ID, "=", VersionDTO.DOCUMENT_ID );
        pushJoinTerm( VersionDTO.ID,  "=", OsFileDTO.VERSION_ID   );
    }
}
