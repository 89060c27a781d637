/*
 * Implements FileCache; both methods return null.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.FileEntity;

public class FileCacheImpl
    implements FileCache
{
    public FileEntity create()
    {
        return null;
    }

    public FileEntity find()
    {
        return null;
    }
}
