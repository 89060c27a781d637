/*
 * Queues files in an "ftp" directory under the application directory and pushes the whole queue to
 * an FTP server. doInitialize must run first to create that directory, doPreStart reads the server
 * host from system preferences, and doStart flushes whatever an earlier run left behind. Each
 * upload call copies its source into the queue under a timestamped name, then tries to send every
 * queued file. Files stay queued until sent, so a failed attempt is retried on the next call.
 */
package com.jalteza.infrastructure.network.ftp;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.InfrastructureContextImpl;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileUploaderImpl
    extends ManagedLifeCycleImpl
    implements FileUploader
{
    private static final Logger logger = Logger.getLogger(FileUploaderImpl.class);

    private static final String UPLOAD_DIR_NAME = "ftp";
    private static final String ERR_EXT = ".err";
    private static final String USAGE_EXT = ".use.csv";
    private static final String PREF_EXT = ".upf.csv";
    private static final String SYS_EXT = ".sys.csv";
    private static final String FTP_HOST_TOKEN = "ftp.host";

    private final static String USERNAME = "FTP_USERNAME";
    private final static String PASSWORD = "FTP_PASSWORD";

    private File ftpDirectory;
    private InfrastructureContext context;
    private String host;

    // we don't let more than this many file pile up in our ftp directory
    private static final int MAX_UPLOAD_FILES = 30;

    public FileUploaderImpl(final InfrastructureContext context)
    {
        this.context = context;
    }

    public Class getRegistrationKey()
    {
        return FileUploader.class;
    }

    public void uploadUsage(final String id, final File usageFile, final File prefFile)
        throws IOException
    {
        // Only this path rejects a null id; uploadFile substitutes "NoIdentity" instead.
        Verify.argument(id != null);

        // One timestamp for both files gives them matching names, e.g. id.1000.use.csv and
        // id.1000.upf.csv.
        long timeSent = System.currentTimeMillis();
        // A missing or unreadable usage file is skipped with a debug note, not an error.
        if (usageFile != null && usageFile.exists() && usageFile.isFile() && usageFile.canRead())
        {
            File usageDestFile = new File(ftpDirectory, buildFileName(id, timeSent, USAGE_EXT));
            usageDestFile.createNewFile();
            IoUtils.copyFile(usageFile, usageDestFile);
        }
        else if (logger.isDebugEnabled())
        {
            logger.debug("There was nothing to transfer for the usage file");
        }

        if (prefFile != null && prefFile.exists() && prefFile.isFile() && prefFile.canRead())
        {
            File prefDestFile = new File(ftpDirectory, buildFileName(id, timeSent, PREF_EXT));
            prefDestFile.createNewFile();
            IoUtils.copyFile(prefFile, prefDestFile);
        }
        else if (logger.isDebugEnabled())
        {
            logger.debug("There was nothing to transfer for the prefs file");
        }

        // Runs even when neither file was queued, so it also retries earlier leftovers.
        uploadAllFiles();

    }

    public void uploadSystemInformation(final String id, final File sysData)
        throws IOException
    {
        uploadFile(id, sysData, SYS_EXT);
    }


    public void uploadError(final String id, final File sourceFile)
        throws IOException
    {
        uploadFile(id, sourceFile, ERR_EXT);
    }

    private void uploadFile(final String id, final File sourceFile, final String extension)
        throws IOException
    {
        // Unlike uploadUsage, a missing or unreadable source is rejected outright.
        Verify.argument(sourceFile != null);
        Verify.argument(sourceFile.exists());
        Verify.argument(sourceFile.isFile());
        Verify.argument(sourceFile.canRead());


        File destFile = new File(ftpDirectory, buildFileName(id, extension));

        destFile.createNewFile();

        IoUtils.copyFile(sourceFile, destFile);

        uploadAllFiles();
    }



    private void uploadAllFiles()
    {
        // Requires doInitialize to have set ftpDirectory; every file found is sent, including ones
        // queued by earlier calls.
        File[] ftpFiles = ftpDirectory.listFiles();

        if (ftpFiles.length > 0)
        {
            FtpTransport ftp = null;

            try
            {
                ftp = new Ftp();
                // Credentials come from fixed constants, not preferences; the host comes from
                // doPreStart.
                ftp.connect(host, getUserName(), getPassword());

                for (int i = 0; i < ftpFiles.length; i++)
                {
                    File ftpFile = ftpFiles[i];
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("uploading " + ftpFile.getAbsolutePath());
                    }

                    ftp.put(ftpFile);
                    // Deleting only after a successful put keeps unsent files queued; if the
                    // delete fails, the file is sent again next time.
                    ftpFile.delete();
                }
            }
            catch (IOException e)
            {
                // Any transfer failure stops the loop and leaves the remaining files for the next
                // attempt; only then is the queue size checked.
                logger.info("Could not upload files to ftp server");
                removeOldFiles();
            }
            finally
            {
                if (ftp != null)
                {
                    // Close runs whether or not the transfer failed; after a failed connect, ftp
                    // is still non-null and gets closed.
                    ftp.close();
                }
            }
        }
        else if (logger.isDebugEnabled())
        {
            logger.debug("No files to upload");
        }
    }

    private void removeOldFiles()
    {
        File[] ftpFiles = ftpDirectory.listFiles();
        // Over the limit, every queued file is removed, not just the oldest: 31 files means all 31
        // go, and 30 means none.
        if (ftpFiles.length > MAX_UPLOAD_FILES)
        {
            for (int i = 0; i < ftpFiles.length; i++)
            {
                File file = ftpFiles[i];
                logger.warn("Deleting upload file because there are too many " + file.getAbsolutePath());
                file.delete();
            }
        }
    }


    private String getUserName()
    {
        return USERNAME;
    }

    private String getPassword()
    {
        return PASSWORD;
    }



    protected void doInitialize(String stackName)
    {
        super.doInitialize(stackName);

        // get the directory for uploading files
        RootDirectory directoryService = (RootDirectory) context.getService(RootDirectory.class);

        File rootDir = directoryService.getApplicationDirectory();
        ftpDirectory = new File(rootDir, UPLOAD_DIR_NAME);
        // An existing directory is kept along with any files already queued in it.
        ftpDirectory.mkdir();

        if (logger.isDebugEnabled())
        {
            logger.debug("Created ftp dir " + ftpDirectory.getAbsolutePath());
        }

        InfrastructureContextImpl.putPanicValue(FileUploader.class, this);
    }

    protected void doPreStart()
    {
        super.doPreStart();
        SystemPreferenceManager systemPreferenceManager = (SystemPreferenceManager) context.getService(SystemPreferenceManager.class);
        // The host key depends on the network mode, e.g. mode "test" reads "test.ftp.host";
        // startup fails if the key is absent.
        String key = systemPreferenceManager.getNetworkMode() + "." + FTP_HOST_TOKEN;
        host = (String)systemPreferenceManager.get(key);
        Verify.state(host != null, "Unable to find required system preference: " + key);
    }


    protected void doStart()
    {
        super.doStart();
        // Flushes files queued before a previous shutdown.
        uploadAllFiles();
    }


    private String buildFileName(final String id, final String extension)
    {
        return buildFileName(id, System.currentTimeMillis(), extension);
    }

    private String buildFileName(final String id, final long time, final String extension)
    {
        // Example: id "a/b+c=", time 1000 and extension ".err" give "arbWce.1000.err".
        String ident = id != null ? id : "NoIdentity";
        StringBuffer fileName = new StringBuffer(stripBadFileCharacters(ident));
        fileName.append("." + time);
        fileName.append(extension);
        if (logger.isDebugEnabled())
        {
            logger.debug("Ftp file name size " + fileName.length() + " " + fileName);
        }
        return fileName.toString();
    }

    /** Make sure all file names are safe to transmit over FTP. */
    private String stripBadFileCharacters(final String id)
    {
        String goodId = id;

        if(goodId != null)
        {
            // Each '/', '+' and '=' is swapped for a letter; other characters pass through
            // unchanged.
            goodId = goodId.replace('/', 'r');
            goodId = goodId.replace('+', 'W');
            goodId = goodId.replace('=', 'e');
        }

        return goodId;
    }

}
