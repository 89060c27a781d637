package com.jalteza.domain.document;

import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;

public interface OsFileEntityFactory extends FileEntityFactory
{

    /**
     * The File and uri overloads take the same document id, version id and timestamp.
     */
    public OsFileEntity create(Identifier documentId, Identifier versionId, File file, long timestamp);

    public OsFileEntity create(Identifier documentId, Identifier versionId, String uri, long timestamp);

    /**
     * Untracked files take a timestamp instead of document and version ids.
     */
    public OsFileEntity createUntrackedFile(File archiveFile, long timestamp);

    OsFileEntity createArchiveFile(Identifier documentId, Identifier versionId, String uri, long timestamp);
}
