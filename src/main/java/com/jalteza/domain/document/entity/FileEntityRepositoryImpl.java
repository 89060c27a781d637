/*
 * Abstract repository base for file entities: it hands its entity context to the generic
 * repository superclass and also keeps its own reference to it, adding no operations of its own.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.FileEntityRepository;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;

import org.apache.log4j.Logger;

/**
 * Repository for FileEntities
 */
public abstract class FileEntityRepositoryImpl extends EntityRepositoryImpl implements FileEntityRepository {
  private static final Logger logger = Logger.getLogger(FileEntityRepositoryImpl.class);

  private final EntityContext context;


  public FileEntityRepositoryImpl(final EntityContext context) {
    super(context);
    this.context = context;
  }

}
