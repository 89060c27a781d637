/*
 * Declares lookups of OS file entities by identifier, by file and by archive version, and a move
 * of a whole folder that can fail with an IOException.
 */
package com.jalteza.domain.document;

import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;
import java.io.IOException;

/**
 * Manages persistence operations for OS file entities.
 */
public interface OsFileEntityRepository extends FileEntityRepository
{

    public OsFileEntity find(Identifier id);

    public OsFileEntity findByUri(File uri);

    public OsFileEntity find(File file);

    /**
     * Archive-file lookup comes in two forms, by version id or by version entity.
     */
    public OsFileEntity findArchiveFile(Identifier versionId);

    public OsFileEntity findArchiveFile(VersionEntity version);

    public void moveFolder(File fromDir, File toDir) throws IOException;
}
