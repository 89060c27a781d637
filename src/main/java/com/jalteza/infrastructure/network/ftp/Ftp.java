/*
 * Adapts FtpBean to the FtpTransport interface, turning its failures into IOException with the
 * original message but no cause attached.
 */
package com.jalteza.infrastructure.network.ftp;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Ftp implements FtpTransport
{
    private static final Logger logger = Logger.getLogger (Ftp.class);
    private final FtpBean ftpClient = new FtpBean();

    /**
     * {@inheritDoc}
     */
    public void connect (final String server, final String userName, final String password)
        throws IOException
    {
        try
        {
            // Any exception from connecting is rethrown as IOException, so callers handle a single
            // type.
            ftpClient.ftpConnect (server, userName, password);
        }
        catch (Exception e)
        {
            throw new IOException (e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close()
    {
        try {
            // Close errors are printed to standard output and swallowed, so close never throws.
            ftpClient.close();
        } catch (Exception e) {
            // failed disconnecting
            System.out.println(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void put (final File file)
        throws IOException
    {
        try
        {
            // FtpException is logged with its stack trace before the message-only IOException is
            // thrown.
            ftpClient.putBinaryFile (file);
        }
        catch (FtpException e)
        {
            logger.warn ("Exception ftping file", e);
            throw new IOException (e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void get(
        final String remoteFile,
        final File localFile,
        final FtpObserver ftpObserver)
        throws IOException
    {
        try
        {
            // getCanonicalPath can throw IOException itself, which passes through unwrapped.
            ftpClient.getBinaryFile (remoteFile, localFile.getCanonicalPath(), ftpObserver);
        }
        catch (FtpException exception)
        {
            logger.warn ("Exception ftping file", exception);
            throw new IOException (exception.getMessage());
        }
    }
}
