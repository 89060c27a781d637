/*
 * Declares a cache of version entities that can look one up by identifier or create a new one.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;

public interface VersionCache
{

	public abstract VersionEntity find(Identifier identifier);

	public abstract VersionEntity create();

}
