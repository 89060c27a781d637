/*
 * Declares creation and lookup of related version entities; find takes no key.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.RelatedVersionEntity;

public interface RelatedVersionCache
{

	public abstract RelatedVersionEntity create();

	public abstract RelatedVersionEntity find();

}
