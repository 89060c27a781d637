package com.jalteza.infrastructure.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * <p/>
 * A report of the information needed to diagnose a fatal error.  Sending
 * the report runs a script that sends the logs.
 */
public class ChromeErrorReportImpl implements FatalErrorReport {
    private static final Logger logger = Logger.getLogger(ChromeErrorReportImpl.class);

    /**
     * Every section of the report ends its lines with the platform separator, so the file reads
     * correctly on the host system.
     */
    private static String newLine = System.getProperty("line.separator");
    private static String titleUnderline = "----------------------------------------------------";
    private Throwable e = null;
    private String miniReport = null;
    private File reportFile = null;
    private File firstLogFile = null;
    private File secondLogFile = null;
    private String productVersionInfo = null;
    /**
     * Default tail size is 10 * 1024 = 10240 bytes per log file.
     */
    private long amountOfDataToRetrieve = 10 * 1024;

    public ChromeErrorReportImpl() {
    }

    public ChromeErrorReportImpl(Throwable e,
                                 String productVersionInfo,
                                 File firstLogFile,
                                 File secondLogFile,
                                 long logFileAmountToRetrieve) {
        this.e = e;
        this.firstLogFile = firstLogFile;
        this.secondLogFile = secondLogFile;
        this.productVersionInfo = productVersionInfo;

        // A zero or negative amount keeps the 10240-byte default rather than reading nothing.
        if (logFileAmountToRetrieve > 0) {
            this.amountOfDataToRetrieve = logFileAmountToRetrieve;
        }
    }

    /*
     * @see com.jalteza.infrastructure.util.FatalErrorReport#sendReport()
     */
    public void sendReport() {
        try {
            // Only a script found on the classpath as a plain file is run; the call returns
            // without waiting for the script to finish.
            URL vbUrl = getClass().getResource("/send_logs.vbs");
            File vbFile;
            if (vbUrl != null && (vbFile = new File(new URI(vbUrl.toString()))).exists()) {
                String[] cmd = {"cscript", vbFile.getAbsolutePath()};
                Runtime.getRuntime().exec(cmd);
                // Returning here keeps the error below for the case where the script was not
                // found.
                return;
            }
            logger.error("Error trying to find/execute send_logs.vbs");
        } catch (URISyntaxException e1) {
            logger.error("Error trying to send log files", e1);
        } catch (IOException e1) {
            logger.error("Error trying to send log files", e1);
        }
    }

    /*
     * @see com.jalteza.infrastructure.util.FatalErrorReport#createTextFileFromLog()
     */
    public File createTextFileFromLog() {
        // The report file is built once and then reused; a failed write leaves it null, so the
        // next call tries again.
        if (reportFile != null) {
            return reportFile;
        }
        String errorFileName = "NextPageErrorReport";
        String errorFileExtension = ".txt";
        try {


            String logString = getMiniReport();

            // With a first log file, the report sits beside it under a fixed name, replacing any
            // earlier report there.
            if (firstLogFile == null) {
                // without a log file, the report goes into a temp file.

                reportFile = File.createTempFile(errorFileName, errorFileExtension);
                // The temp copy is removed when the JVM exits.
                reportFile.deleteOnExit();
            } else {
                reportFile = new File(firstLogFile.getParentFile(), errorFileName +
                        errorFileExtension);
            }

            /////////////////////////////////////////////////
            // create a file writer to write to the report
            /////////////////////////////////////////////////

            FileWriter fw = new FileWriter(reportFile);

            PrintWriter pw = new PrintWriter(fw);

            pw.write(logString);

            ////////////////////////////////////////////////////
            // String has been output.  Now just close things up.
            ////////////////////////////////////////////////////

            pw.flush();
            pw.close();

        } catch (Exception e) {
            // if we fail to write the file, then there isn't one. just ignore.
            reportFile = null;
        }
        return reportFile;

    }

    /*
     * @see com.jalteza.infrastructure.util.FatalErrorReport#getMiniReport()
     */
    public String getMiniReport() {
        // The summary is computed once and cached; later changes to the log files do not show up
        // in it.
        if (miniReport != null) {
            return miniReport;
        }
        StringBuffer buffer = new StringBuffer();

        buffer.append(getProductVersionData());
        buffer.append(getLogFileData(firstLogFile, 1));
        buffer.append(getLogFileData(secondLogFile, 2));
        // The stack trace is added only when there is no first log file; otherwise the report
        // holds just the version and the log tails.
        if (firstLogFile == null) {
            buffer.append(getExceptionData(e));
        }

        miniReport = buffer.toString();
        return miniReport;
    }

    /**
     * get the text representation of the stack trace at the time of the crash
     */
    private String getExceptionData(Throwable e) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(outStream);
        e.printStackTrace(writer);
        writer.close();
        return "EXCEPTION:" +
                newLine +
                titleUnderline +
                newLine +
                outStream.toString() +
                newLine;
    }

    /**
     * this method reads the end of a log file (10k by default) and returns
     * that text in a String.
     *
     * @param file  the log file you want the text for.
     * @param index the number of the log file shown in the title
     * @return the String of text from the log file.
     */
    private String getLogFileData(File file, int index) {

        // Always returns a titled section; a missing or unreadable file yields a message in place
        // of the text, never an exception.
        String returnValue = null;

        if (file != null && file.exists()) {

            try {

                returnValue = "From '" + file.getPath() + "'" + newLine;

                RandomAccessFile randomFile = new RandomAccessFile(file, "r");
                try {
                    // get the length of the file so that we know how far to seek in.
                    long length = randomFile.length();

                    // Reads only the last amountOfDataToRetrieve bytes, e.g. a 25000-byte file
                    // with the 10240 default seeks to 14760 and reads 10240, while a 4000-byte
                    // file is read whole from offset 0.
                    long amountToRead = length > this.amountOfDataToRetrieve ? this.amountOfDataToRetrieve : length;
                    long startingPoint = length - amountToRead;

                    byte[] data = new byte[(int) amountToRead];

                    // jump to the part of the file to read instead of reading it line by line.
                    randomFile.seek(startingPoint);

                    // read the data into the byte array
                    randomFile.read(data);

                    // Bytes are decoded with the platform default charset.
                    returnValue += new String(data);
                } finally {
                    randomFile.close();
                }

            } catch (Exception e) {
                returnValue = "Unable to read log File: " + file + newLine;
            }

        } else {
            returnValue = "No log file specified." + newLine;
        }
        return "LOG FILE " + index +
                newLine +
                titleUnderline +
                newLine +
                returnValue +
                newLine;
    }

    /**
     * returns the text for the current information regarding the product versions.
     */
    private String getProductVersionData() {

        return "PRODUCT VERSION" +
                newLine +
                titleUnderline +
                newLine +
                productVersionInfo +
                newLine;
    }
}
