/*
 * Keeps archived files compressed on disk by overriding the copy hooks of FileArchiveImpl.
 * Archiving a file or a stream both end in the stream overload, which compresses. Restoring,
 * staging and getArchivedFileStream decompress, while inherited raw accessors and computeHash see
 * the compressed bytes.
 */
package com.jalteza.infrastructure.filearchive;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompressedFileArchive extends FileArchiveImpl
{
    public CompressedFileArchive( InfrastructureContext context )
    {
        super( context );
    }

    @Override
    protected void copyIntoArchive( File src, File archiveFile ) throws IOException
    {
        assert src != null;
        assert src.exists();
        assert archiveFile != null;

        // Hands off to the stream overload, so compression happens in one place only.
        copyIntoArchive( new FileInputStream( src ), archiveFile );
    }

    @Override
    protected void copyOutOfArchive( File archiveFile, File dstFile ) throws IOException
    {
        assert archiveFile != null;
        assert archiveFile.exists();
        assert dstFile != null;

        // The destination receives decompressed content, so restore and stage return the original
        // bytes.
        IoUtils.copyFileAndUnCompress( archiveFile, dstFile );

        assert dstFile.exists();
    }

    @Override
    protected void copyIntoArchive( InputStream inStream, File archiveFile ) throws IOException
    {
        assert inStream != null;
        assert archiveFile != null;

        // Unlike the base version, it does not assert that the archive file is absent beforehand.
        IoUtils.copyStreamAndCompress( inStream, archiveFile );

        assert archiveFile.exists();
    }

    /**
     * Overrides the base behaviour, which returns the raw stored stream, so callers get
     * uncompressed data here.
     */
    public InputStream getArchivedFileStream( Identifier id ) throws IOException
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.state( isArchived( id ), 
            "A File does not exist for this id " + id );

        // retrieve the file as usual
        File archiveFile = getArchiveFile( id );
        // and return an uncompressed stream
        return IoUtils.getUnCompressStream( archiveFile );
    }

}
