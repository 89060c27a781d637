package com.jalteza.infrastructure.util;

import java.io.File;

/**
 * Interface that can be used at a very high level that will
 * generate a fatal error report in the system.
 */
public interface FatalErrorReport {

    /**
     * send the most appropriate report to the user.
     */
    public void sendReport();

    /**
     * return a text file that contains a summary of the error
     * that would be sent up.
     */
    public File createTextFileFromLog();

    /**
     * return a text summary of the error.
     */
    public String getMiniReport();
}
