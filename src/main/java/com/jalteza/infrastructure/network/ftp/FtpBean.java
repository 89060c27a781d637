/*
 * Wraps one commons-net FTPClient that all methods share. ftpConnect must succeed before files are
 * stored or fetched, and close ends the session. Each transfer reports a negative server reply as
 * an FtpException carrying the reply text, and closes its local stream whatever the outcome.
 */
package com.jalteza.infrastructure.network.ftp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One FTP session in binary mode, handed on to commons-net's FTPClient.
 */
public class FtpBean
{
    private final FTPClient client = new FTPClient();

    public void ftpConnect (final String server, final String userName, final String password)
        throws IOException, FtpException
    {
        client.connect (server);
        // Checks the server's greeting reply. The connection is dropped before throwing so no
        // socket is left open.
        if (!FTPReply.isPositiveCompletion (client.getReplyCode()))
        {
            String reply = client.getReplyString();
            client.disconnect();
            throw new FtpException (reply);
        }
        // A refused login throws while still connected, so callers still need to call close.
        if (!client.login (userName, password))
        {
            throw new FtpException (client.getReplyString());
        }
        // Passive mode makes the client open each data connection to the server, instead of the
        // server connecting back to the client.
        client.enterLocalPassiveMode();
        // Binary type sends the bytes unchanged, with no line-ending conversion.
        if (!client.setFileType (FTP.BINARY_FILE_TYPE))
        {
            throw new FtpException (client.getReplyString());
        }
    }

    /**
     * Stores the file under its own name in the server's current directory.
     */
    public void putBinaryFile (final File file)
        throws IOException, FtpException
    {
        InputStream in = new BufferedInputStream (new FileInputStream (file));
        try
        {
            if (!client.storeFile (file.getName(), in))
            {
                throw new FtpException (client.getReplyString());
            }
        }
        finally
        {
            in.close();
        }
    }

    public void getBinaryFile (final String remoteFile, final String localFile, final FtpObserver observer)
        throws IOException, FtpException
    {
        // The local file is created or truncated before the transfer, so a failed retrieve leaves
        // a partial or empty file behind.
        OutputStream out = new FileOutputStream (localFile);
        if (observer != null)
        {
            out = new FilterOutputStream (out)
            {
                public void write (byte[] b, int off, int len) throws IOException
                {
                    // Writes the whole chunk to the wrapped stream directly. FilterOutputStream's
                    // own array write calls write(int) once per byte, which would also count every
                    // byte here a second time.
                    super.out.write (b, off, len);
                    observer.byteRead (len);
                }

                public void write (int b) throws IOException
                {
                    super.out.write (b);
                    observer.byteRead (1);
                }
            };
        }
        try
        {
            if (!client.retrieveFile (remoteFile, out))
            {
                throw new FtpException (client.getReplyString());
            }
        }
        finally
        {
            out.close();
        }
    }

    public void close ()
        throws IOException
    {
        // Skipped when the client never connected or has already disconnected, so close can be
        // called more than once.
        if (client.isConnected())
        {
            try
            {
                client.logout();
            }
            finally
            {
                // Disconnects even when logout throws.
                client.disconnect();
            }
        }
    }
}
