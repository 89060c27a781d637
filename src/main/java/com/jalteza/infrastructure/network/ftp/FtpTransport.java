/*
 * Client-side FTP contract: connect with credentials, upload local files, download remote paths
 * with byte-count callbacks, then close.
 */
package com.jalteza.infrastructure.network.ftp;

import java.io.File;
import java.io.IOException;

public interface FtpTransport
{
    void connect(String hostname, String username, String password)
      throws IOException;
    void close();
    /**
     * Store a file on the server.
     */
    void put(File file) throws IOException;
    /**
     * Copies remotePath into localFile and reports transferred byte counts to the observer.
     */
    void get(String remotePath, File localFile, FtpObserver observer) throws IOException;
}
