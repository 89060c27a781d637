package com.jalteza.domain.document;

import com.jalteza.exception.ApplicationException;

import java.io.File;

/**
 * File entity backed by a java.io.File. The archived category flag marks the file as a document's
 * archive version.
 */
public interface OsFileEntity extends FileEntity
{
    public File getFile();

    /**
     * Specifies whether the file is the archive version of a document.
     *
     * @return Whether the file is the archive version of a document.
     */
    public boolean isCategoryArchived();

    /**
     * Specifies the file as an archive version of a document.
     */
    public void setCategoryArchived();

    /**
     * Specifies the file is no longer an archive version of a document.
     */
    public void setCategoryUnArchived();

    /**
     * Failure is reported by ApplicationException, not by returning false.
     */
    public boolean isAssociatedFileModified() throws ApplicationException;

}
