/*
 * Replaces the generic delete so that a file entity is detached from its owning version through
 * removeFile, instead of being marked through registerForDelete. Lookup goes through the file
 * repository registered under a class key. A missing entity, or one with no version, leaves
 * everything unchanged, and execute returns null.
 */
package com.jalteza.domain.entity.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.FileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

/**
 * Removes a FileEntity from the version it belongs to.
 */
public class DeleteFileEntityCommand extends DeleteEntityCommand
{
    public DeleteFileEntityCommand( Context context, FileEntity entity )
    {
        super(context, entity);
    }

    public DeleteFileEntityCommand( Context context, Identifier id, Class repositoryRegistrationKey)
    {
        super(context, id, repositoryRegistrationKey);
        // Keeps the cast to FileEntityRepository in execute consistent with the key type; a key
        // for a non-file repository fails here, with a message that names it.
        Verify.argument(FileEntityRepository.class.isAssignableFrom(repositoryRegistrationKey),
                        new StringBuffer("must be a file repository instead of ").append(repositoryRegistrationKey).toString());
    }

    public Object execute ()
        throws ApplicationException
    {
        final FileEntityRepository  repository;
        final FileEntity            entity;
        final VersionEntity         version;

        repository = (FileEntityRepository) context.getService(repositoryRegistrationKey);
        entity = (FileEntity) repository.findById(id);
        if (entity == null)
        {
            return null;
        }

        version = entity.getVersion();
        if (version != null)
        {
            version.removeFile(entity);
        }
        
        return null;
    }
}
