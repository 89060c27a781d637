package com.jalteza.infrastructure.filearchive;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FileArchive stores and manages instances of files.
 * 
 */
public interface FileArchive extends ManagedLifeCycle
{
    /**
     * Prefix of every URI built by getUri, e.g. "archive:" followed by the Base64 form of the id
     * and an optional extension.
     */
    final String ARCHIVE_SCHEME = "archive:";

    /**
     * Add the file to the master archive
     * 
     * Will copy the file into the archive directory, any further changes to the
     * original file will not be reflected here.
     * 
     * @param id
     * @param file
     * @throws IOException
     */
    long archive( Identifier id, File file ) throws IOException;

    /**
     * Add the file to the master archive
     * 
     * Will copy the inputstream into the archive directory, any further changes
     * to the original inputstream will not be reflected here.
     * 
     * @param id
     * @param file
     * @throws IOException
     */
    long archive( Identifier id, InputStream file ) throws IOException;

    /**
     * add a file fragment to the master archive
     * 
     * @param fragment
     */
    public void archive( FileFragment fragment );

    /**
     * Restore the file from the master archive
     * 
     * @param id
     * @param dstFile
     * @throws IOException
     */
    File restore( Identifier id, File dstFile ) throws IOException;

    /**
     * Delete a file from the master archive
     * 
     * @param id
     */
    void delete( Identifier id ) throws IOException;

    /**
     * Is the file already present in the master archive
     * 
     * @param id
     * @return
     */
    boolean isArchived( Identifier id );

    /**
     * stage the file into a temp directory using the given extension, instead
     * of just using the filename in a temporary directory, to avoid file name
     * conflicts at the destination application. Extension is needed to open
     * the file.
     * 
     * @param id
     * @param ext
     */
    File stageArchivedFile( Identifier id, String ext ) throws IOException;

    /**
     * stage the file into the given target file or a file in a temp directory
     * if the target file is null. Targetfile is given when the file is being
     * persisted by the client app. tempfile is given for one-time/one-session
     * operations.
     * 
     * @param id
     * @param ext
     * @param targetFile
     * @param setReadOnly
     */
    File stageArchivedFile( Identifier id, String ext, File targetFile, boolean setReadOnly ) throws IOException;

   /**
    * Returns TRUE if the File is a file staged through this module.
    *
    * @param  file the file to test
    * @returns is this a staged file?
    */
   boolean isStagedArchiveFile( File file );

   /**
    * Returns the File which points to the physical location of the file. Use
    * this method only if you are just going to be using the file for your
    * calculations, and not going to try writing on the File object directly,
    * in which case the file which you will write on will be lost.
    *
    * @param id
    * @returns File
    */
   public File getArchivedFileRaw( Identifier id );
    /**
     * copy the source file to the destination file
     * 
     * @param srcFile
     * @param destFile
     */
    public File copyFile( File srcFile, File destFile ) throws IOException;

    /**
     * Creates a new empty file in the staging directory named after fileName. If that name is
     * taken, " (2)", " (3)" and so on are appended after the whole name, e.g. "a.doc (2)".
     */
    public File createStageFile( String fileName ) throws IOException;
    /**
     * Creates a new empty file in the staging directory whose name comes from the
     * "compare.result.filename-append" resource pattern. The pattern is filled with a counter
     * starting at 1 and fileName.
     */
    public File createStageFileForCompare( String fileName ) throws IOException;

    /**
     * Get file-archive URI
     * 
     * @param id
     * @return
     */
    String getUri( Identifier id, String ext );

    /**
     * This will just stream out the data as it is and will not unencrypt or decompress it.
     * To decode return the uri back to  the archive
     * 
     * @param id
     * @return InputStream stream to the archived file
     * @throws IOException
     * @assumes arguments are not null
     */
    java.io.InputStream getArchivedFileStreamRaw( Identifier id ) throws IOException;

    /**
     * This gives the stream in unencrypted, uncompressed form
     */
    java.io.InputStream getArchivedFileStream( Identifier id ) throws IOException;

    /**
     * Hash of the archived file for the id, computed over the bytes as stored. In FileArchiveImpl
     * it equals the value archive returned for that id and fails if nothing is archived.
     */
    long computeHash( Identifier id );
}
