/*
 * Implements RelatedVersionCache with create and find, each of which returns null on every call.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.RelatedVersionEntity;

public class RelatedVersionCacheImpl implements RelatedVersionCache
{

	public RelatedVersionEntity create()
	{
		return null;
	}

	public RelatedVersionEntity find()
	{
		return null;
	}

}
