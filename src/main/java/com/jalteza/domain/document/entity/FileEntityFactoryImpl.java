/*
 * Abstract base for file entity factories that only passes the entity context on to
 * EntityFactoryImpl.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.FileEntityFactory;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;

public abstract class FileEntityFactoryImpl extends EntityFactoryImpl implements FileEntityFactory {

	public FileEntityFactoryImpl(EntityContext context) {
		super(context);
	}
}
