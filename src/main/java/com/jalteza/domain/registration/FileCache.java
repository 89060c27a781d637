package com.jalteza.domain.registration;

import com.jalteza.domain.document.FileEntity;

/**
 * Interface FileCache is the central component for creating or retrieving file entity caches to use during domain
 * model object registration.
 *
 */
public interface FileCache
{
    /**
     * Neither method takes an identifier.
     */
    FileEntity create();

    FileEntity find();
}
