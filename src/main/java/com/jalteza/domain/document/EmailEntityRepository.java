/*
 * Adds a lookup of one EmailEntity by its Identifier.
 */
package com.jalteza.domain.document;

import com.jalteza.infrastructure.identifier.Identifier;

public interface EmailEntityRepository extends FileEntityRepository {
	
	public EmailEntity find(Identifier emailId) ;

}
