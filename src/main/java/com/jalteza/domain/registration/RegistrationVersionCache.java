/*
 * Implements VersionCache with a find that returns null for any identifier and a create that
 * returns null.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;

public class RegistrationVersionCache implements VersionCache
{

	public RegistrationVersionCache()
	{
		super();
	}

	public VersionEntity find(Identifier versionId)
	{
		return null;
	}

	public VersionEntity create()
	{
		return null;
	}

}
