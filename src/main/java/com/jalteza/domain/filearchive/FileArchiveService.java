/*
 * Declares how OS file entities are archived: a file's content is copied into an archive keyed by
 * its version, and archived content can be checked for, deleted or restored to a chosen file.
 */
package com.jalteza.domain.filearchive;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;

import java.io.File;
import java.io.IOException;

public interface FileArchiveService
{
    FileEntity autoArchiveFile(OsFileEntity file) throws IOException;
    
    OsFileEntity archiveFile(OsFileEntity file) throws IOException;
    OsFileEntity archiveFile(VersionEntity version, File file) throws IOException;

    void removeFile(OsFileEntity file) throws IOException;
    void restoreFile(OsFileEntity archive, File file) throws IOException;
    
    boolean isArchived(OsFileEntity file);
}
