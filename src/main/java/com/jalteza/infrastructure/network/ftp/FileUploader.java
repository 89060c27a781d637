/*
 * Contract for sending error reports, usage and preference data, and system information for an
 * identity to a remote FTP server, as a managed lifecycle service.
 */
package com.jalteza.infrastructure.network.ftp;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.io.File;
import java.io.IOException;

public interface FileUploader extends ManagedLifeCycle
{
    public void uploadError(final String id, final File source) throws IOException;
    public void uploadUsage(final String id, final File usageFile, final File prefFile) throws IOException;
    public void uploadSystemInformation(final String id, final File sysData) throws IOException;
}
