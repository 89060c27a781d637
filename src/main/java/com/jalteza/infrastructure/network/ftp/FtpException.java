package com.jalteza.infrastructure.network.ftp;

/**
 * A failed FTP command or transfer, carrying the server's reply text.
 */
public class FtpException extends Exception
{
    public FtpException (final String message)
    {
        super (message);
    }
}
