package com.jalteza.infrastructure.filearchive;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Each id maps to one file named id.getFileName() under the application directory's "archive"
 * folder, and staged copies go to its "temp" folder. Both directories stay null until doStart has
 * run.
 */
public class FileArchiveImpl extends ManagedLifeCycleImpl implements FileArchive
{
    private static final Logger logger = 
        Logger.getLogger( FileArchiveImpl.class );

    private static final String ARCHIVE_DIR = "archive";
    private static final String TEMP_DIR = "temp";

    private InfrastructureContext context;

    private File archiveDir;
    private File tempDir;

    /**
     * Creates new FileArchiveImpl
     * 
     * @param context infrastructure context
     */
    public FileArchiveImpl( InfrastructureContext context )
    {
        this.context = context;
    }

    /**
     * Needs the RootDirectory service from the context, so it can only run once the context
     * provides it, which is why it is called from doStart.
     */
    private void init()
    {
        assert context != null;

        archiveDir = initDirectory( ARCHIVE_DIR );
        tempDir = initDirectory( TEMP_DIR );
    }

    private File initDirectory( String directory )
    {
        RootDirectory rootDirService = (RootDirectory) 
            context.getService( RootDirectory.class );
        
        File appDir = rootDirService.getApplicationDirectory();

        File result = new File( appDir, directory );

        // An existing directory is reused, so files from earlier runs remain archived and visible
        // to isArchived.
        if ( !result.exists() )
        {
            result.mkdirs();
        }

        assert result.exists();

        return result;
    }

    protected void doStart()
    {
        // The parent lifecycle start runs before the directories are resolved.
        super.doStart();
        init();
    }


    /**
     * Hashes the stored file, so in CompressedFileArchive the hash covers compressed bytes. It
     * matches the value returned by archive for the same id.
     */
    public long computeHash( Identifier id )
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.state( isArchived( id ), 
                "A File does not exist for this id " + id );

        // retrieve the raw archived file
        File archiveFile = getArchivedFileRaw( id );

        // and return the hash of its stored content
        return IoUtils.computeHash( archiveFile );
    }




    /**
     * archive the given file
     * 
     * @param id id
     * @param srcFile source file
     * @assumes arguments are not null
     * @participates
     */
    public long  archive( Identifier id, File srcFile ) throws IOException
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.argument( srcFile != null, "Source file cannot be null" );
        Verify.argument( srcFile.exists(), "Source file must exist" );

        // The base copyIntoArchive asserts the target does not exist yet, so an id is expected to
        // be archived once, or deleted first.
        File archiveFile = getArchiveFile( id );

        copyIntoArchive( srcFile, archiveFile );

        assert archiveFile.exists();

        return IoUtils.computeHash( archiveFile );
    }

    /**
     * archive the given stream
     * 
     * @param id id
     * @param inStream inputstream
     * @assumes arguments are not null
     * @participates
     */
    public long archive( Identifier id, InputStream inStream ) throws IOException
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.argument( inStream != null, "InputStream cannot be null" );

        File archiveFile = getArchiveFile( id );

        copyIntoArchive( inStream, archiveFile );

        assert archiveFile.exists();

        return IoUtils.computeHash( archiveFile );
    }

    /**
     * archive the given file fragment
     * 
     * @param fragment
     * @assumes arguments are not null
     * @participates
     */
    public void archive( FileFragment fragment )
    {
        Verify.argument( fragment != null, "FileFragment cannot be null" );
        Verify.argument( fragment.getId() != null, "FileFragment Identifier cannot be null" );

    }
    /**
     * Restore the given file identifier
     * 
     * @param id          id
     * @param dstFile     Destination File
     * @return            the destination file
     *
     * @pre
     *  * parameter id cannot be null
     *  * parameter dstFile cannot be null
     *
     * @assumes
     * @participates
     */
    public File restore( Identifier id, File dstFile ) throws IOException
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.argument( dstFile != null, "Destination file cannot be null" );

        File archiveFile = getArchiveFile( id );

        // touch the file
        dstFile.createNewFile();

        copyOutOfArchive( archiveFile, dstFile );

        return dstFile;
    }

    /**
     * Deletes the given file identifier
     * 
     * @param id          The archived file to delete
     *
     * @pre parameter id cannot be null
     *
     * @assumes
     * @participates
     */
    public void delete( Identifier id ) throws IOException
    {
        Verify.argument( id != null );

        File archiveFile = getArchiveFile( id );

        // A missing entry fails this state check; a file the file system refuses to delete raises
        // IOException instead.
        Verify.state( archiveFile.exists() );

        if ( !archiveFile.delete() )
        {
            throw new IOException( "unable to delete file" );
        }

        assert !archiveFile.exists();
    }

    /**
     * copy an inputstream into the master archive
     * 
     * @param inStream is the input stream to copy
     * @param archiveFile is the master archive file
     */
    protected void copyIntoArchive( InputStream inStream, File archiveFile ) throws IOException
    {
        assert inStream != null;
        assert archiveFile != null;
        assert !archiveFile.exists();

        IoUtils.copyStream( inStream, archiveFile );

        assert archiveFile.exists();
    }

    /**
     * copy a file into the master archive
     * 
     * @param src source file to copy from
     * @param archiveFile master archive file to copy to
     */
    protected void copyIntoArchive( File src, File archiveFile ) throws IOException
    {
        assert src != null;
        assert src.exists();

        copyIntoArchive( new FileInputStream( src ), archiveFile );
    }

    /**
     * copy a file out of the master archive
     * 
     * @param archiveFile archived file to restore
     * @param dst destination file to copy to
     */
    protected void copyOutOfArchive( File archiveFile, File dst ) throws IOException
    {
        assert archiveFile != null;
        assert archiveFile.exists();
        assert dst != null;

        IoUtils.copyFile( archiveFile, dst );
    }

    /**
     * is the file already in the master archive
     * 
     * @param id
     */
    public boolean isArchived( Identifier id )
    {
        Verify.argument( id != null, "File id cannot be null" );

        File archiveFile = getArchiveFile( id );

        return archiveFile.exists();
    }

    /**
     * Retrieve the master archive file for the given identifier
     * 
     * @param id
     */
    protected File getArchiveFile( Identifier id )
    {
        assert id != null;

        // The entry is found only by id.getFileName(), so ids giving the same file name share one
        // archive file.
        return new File( archiveDir, id.getFileName() );
    }

    /**
     * Get the master archive file associated with the id
     * Caution: this will return the raw archived file, be careful when using as a File
     * In most cases use the Stream, as it is compressed/encrypted/safe
     * 
     * @param id
     * @return File the actual archive file
     * @assumes argument is not null
     */
    public File getArchivedFileRaw( Identifier id )
    {
        // No existence check: the returned File may point to nothing.
        Verify.argument( id != null, "File id cannot be null" );

        return getArchiveFile( id );
    }

    /**
     * This will return an inputStream to the archived file raw data
     * 
     * @param id
     * @return InputStream stream to the archived file
     * @throws IOException
     * @assumes arguments are not null
     */
    public InputStream getArchivedFileStream( Identifier id ) throws IOException
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.state( isArchived( id ), 
            "A File does not exist for this id " + id );

        // retrieve the file as usual
        return getArchivedFileStreamRaw( id );
    }

    /**
     * This will just stream out the data as it is and will not unencrypt or decompress it.
     * To decode return the uri back to  the archive
     * 
     * @param id
     * @return InputStream stream to the archived file
     * @throws IOException
     * @assumes arguments are not null
     */
    public InputStream getArchivedFileStreamRaw( Identifier id ) throws IOException
    {
        Verify.argument( id != null, "File id cannot be null" );
        Verify.state( isArchived( id ), 
            "A File does not exist for this id " + id );

        File archiveFile = getArchiveFile( id );
        // The caller owns the stream and must close it.
        return new FileInputStream( archiveFile );
    }

    /**
     * Return a file archive uri reference based upon the given identifier
     * 
     * @param id
     * @return
     */
    public String getUri( Identifier id, String ext )
    {
        Verify.argument( id != null );

        // "pdf" and ".pdf" both give "archive:<base64>.pdf"; a null or empty ext adds nothing.
        String result = ARCHIVE_SCHEME + id.toBase64String();

        if ( ext != null && ext.length() > 0 )
        {
            if ( ext.charAt( 0 ) != '.' )
            {
                result += '.' + ext;
            }
            else
            {
                result += ext;
            }
        }

        return result;
    }

    /**
     * stage the file into a temp directory using the given extension.
     */
    public File stageArchivedFile( Identifier id, String ext ) throws IOException
    {
        // Staged into a new temp file, made read-only.
        return stageArchivedFile( id, ext, null, true );
    }


    /**
     * stage the file into a given File. The file will be made readonly, if
     * readonly flag is set to true.
     */
    public File stageArchivedFile( Identifier id, String ext, File destFile, boolean readOnly   )
                                     throws IOException
    {

        // for one-time processing we use the temp directory
        if ( destFile == null ){

          // ext is used verbatim as the suffix, so ".doc" gives a name like "nxp-123.doc", "doc"
          // gives "nxp-123doc", and null gives a ".tmp" suffix.
          destFile = File.createTempFile( "nxp-", ext, tempDir );
          // Only generated temp files are removed at JVM exit; a caller-supplied destFile is kept.
          destFile.deleteOnExit();
        }

        // These checks come after the temp file is created, so a failure leaves an empty temp file
        // until exit.
        Verify.argument( id != null );
        Verify.state( isArchived( id ), 
            "A file does not exist for this id " + id );

        File file = getArchiveFile( id );

        copyOutOfArchive( file, destFile );

        // make this file readonly
        if (readOnly)
            destFile.setReadOnly();

        assert destFile.exists();
        return destFile;
    }


    /**
     * check if the file is a staging file
     */
    public boolean isStagedArchiveFile( File f )
    {
        Verify.argument( f != null );

        try {
            // See if this file's parent is a temp staging dir

            File parentDir = f.getParentFile();
            // A bare name with no parent component is never treated as staged.
            if ( parentDir == null )
              return false;

            // Canonical paths resolve relative paths and links. Only direct children of tempDir
            // count; files in subfolders do not.
            return ( parentDir.getCanonicalPath().equals( tempDir.getCanonicalPath() ));
            
        } catch ( IOException ex) {
            // A path that cannot be resolved is reported as not staged rather than failing.
            return false;
           
        }

    }

    /**
     * copy the source file to the destination file
     */
    public File copyFile( File srcFile, File destFile ) throws IOException
    {
      IoUtils.copyFile( srcFile, destFile );
      return destFile;
    }

    /**
     * create a unique file in the temp directory
     */
    public File createStageFileForCompare( String fileName ) throws IOException
    {
        Verify.argument( fileName != null );
        final int MAXLOOPCOUNT = 10000;

        MessageFormat f = new MessageFormat( "" );
        // In the append pattern {0} is replaced by the loop index
        // and {1} by the file name
        String sPattern = InfrastructureResources.getString( 
               "compare.result.filename-append" );

        f.applyPattern( sPattern );

        // create atleast one unique file
        int c = 1;
        File uniqueFile = null;
        // The update clause runs createNewFile after each name is built. If indexes 1 to 3 exist,
        // index 4 is created and c ends at 5.
        for ( boolean res = false; (res == false) && ( c < MAXLOOPCOUNT ); res = uniqueFile.createNewFile() ) {

            String[] methodArgs = { Integer.toString( c++ ), fileName };
            String compareResult = f.format( methodArgs );
            uniqueFile = new File( tempDir, compareResult );

         }

         Verify.state( c < MAXLOOPCOUNT, 
            "Attempted to create a temp file but failed after " + c + " times." );

         return uniqueFile;
    }

    /**
     * create a unique file in the temp directory
     */
    public File createStageFile( String fileName ) throws IOException
    {
        Verify.argument( fileName != null );

        String origFileName = fileName;
        final int MAXLOOPCOUNT = 10000;

        // create atleast one unique file
        int c = 2;
        File uniqueFile = null;

        for ( boolean res = false; (res == false) && ( c < MAXLOOPCOUNT ); ) {
             uniqueFile = new File( tempDir, fileName );
             res = uniqueFile.createNewFile();

             if (res == false) {
                 // If the creation was unsuccessful, try again,
                 // appending the number of loops
                 fileName = origFileName + " (" + c++ + ")";
             }
         }

         Verify.state( c < MAXLOOPCOUNT, 
            "Attempted to create a temp file but failed after " + c + " times." );

         return uniqueFile;
    }

    /** IoC registration key. */
    public Class getRegistrationKey()
    {
        // Registered under the interface, so subclasses such as CompressedFileArchive are also
        // looked up as FileArchive.
        return FileArchive.class;
    }

}
