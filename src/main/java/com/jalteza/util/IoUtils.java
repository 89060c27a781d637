package com.jalteza.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Collection of File and I/O related general utilities.
 */
public abstract class IoUtils {

    private static final Logger logger = Logger.getLogger(IoUtils.class);
    private static final int BUFFER_SIZE = 4096;

    /**
     * This method generates a hash value which is purely based on
     * the size of the file given.
     * @param file The file for which we want to compute the hash.
     * @return Returns a long value which represents this file's hash.
     */
    public static long computeHash(File file) {
        // Files of equal length hash equally whatever their content.
        return (file.length());
    }

    /**
     * Gets the extension of a filename.
     * <p>
     * This method returns the textual part of the filename after the last dot.
     * <pre>
     * foo.txt      --> "txt"
     * a/b/c.jpg    --> "jpg"
     * a/b/c        --> ""
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param file the File to query, null returns null
     * @return the extension of the file or an empty string if none exists or <code>null</code>
     * if the file is null.
     */
    public static String getFileExtension(File file) {
        if (file == null) {
            return null;
        } else {
            return getFileExtension(file.getName());
        }
    }

    /**
     * Gets the extension of a filename excluding the leading dot.
     * <p>
     * This method returns the textual part of the filename after the last dot.
     * <pre>
     * foo.txt      --> "txt"
     * a/b/c.jpg    --> "jpg"
     * a/b/c        --> ""
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename The filename to retrieve the extension.
     */
    public static String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }
        // Only the last dot counts: "a.tar.gz" gives "gz" and "foo." gives "".
        int index = filename.lastIndexOf((int)'.');
        if (index<0) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }

    /**
     * Given a filename, return the file name without the extension
     * @param filename A filename with or without an extension.
     * @return The filename without the extension.
     */
    public static String getFilenameWithoutExtension(String filename) {
        // A null filename throws NullPointerException here, unlike getFileExtension. ".profile"
        // gives "".
        int index = filename.lastIndexOf((int) '.');
        if (index < 0) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }


    public static void copyFileNio(File source, File dest) throws IOException {
        FileChannel srcChannel = new FileInputStream(source).getChannel();
        try {
            FileChannel dstChannel = new FileOutputStream(dest).getChannel();
            try {
                long size = srcChannel.size();
                long position = 0;
                while (position < size) {
                    long transferred = srcChannel.transferTo(position, size - position, dstChannel);
                    if (transferred <= 0) {
                        break;
                    }
                    position += transferred;
                }
            } finally {
                dstChannel.close();
            }
        } finally {
            srcChannel.close();
        }

    }

    /**
     * Copies the contents of one file into the another.  No compression is involved.
     * @param source The source file to copy.
     * @param out The target output file.
     * @throws IOException Operation could not be completed.
     */
    public static void copyFile(File source, File out) throws IOException {
        copyStream(new FileInputStream(source), out);
    }

    /**
     * Copies the contents of one stream into a file.   No compression is involved.
     * @param source The source stream to copy.
     * @param out The target output file.
     * @throws IOException Operation could not be completed.
     */
    public static void copyStream(InputStream source, File out) throws IOException {
        copyStream(source, openOutput(source, out));
    }

    /**
     * Opens the output file, closing the source stream when the file cannot be opened.
     */
    private static FileOutputStream openOutput(InputStream source, File out) throws IOException {
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(out);
        } finally {
            if (dest == null) {
                source.close();
            }
        }
        return dest;
    }

    /**
     * Copies the contents of one stream into another and closes both.  No compression is involved.
     * @param source The source stream to copy.
     * @param dest The target destination stream.
     * @throws IOException Operation could not be completed.
     */
    public static void copyStream(InputStream source, OutputStream dest) throws IOException {
        // With a limit of Long.MAX_VALUE, the loop in practice runs until read returns -1. Each
        // read asks for at most BUFFER_SIZE bytes.
        long size = Long.MAX_VALUE;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            long toRead = size;
            while (toRead > 0) {
                int sizeToRead = 0;
                if (toRead > BUFFER_SIZE) {
                    sizeToRead = BUFFER_SIZE;
                } else {
                    sizeToRead = (int) toRead;
                }
                int read = source.read(buffer, 0, sizeToRead);
                if (read == -1) {
                    // read returns -1 on end of file.
                    return;
                }
                dest.write(buffer, 0, read);
                toRead -= read;
            }
        } finally {
            // Both streams are closed even when copying fails, so callers hand over ownership of
            // them.
            source.close();
            dest.close();
        }
    }

    /**
     * Copies the contents of one file into the another in Compressed data.
     * @param source The source file to copy.
     * @param out The target output file.
     * @throws IOException Operation could not be completed.
     */
    public static void copyFileAndCompress(File source, File out) throws IOException {
        FileInputStream sourceStream = new FileInputStream(source);
        OutputStream destination = null;
        try {
            FileOutputStream fileOut = new FileOutputStream(out);
            // Closing the GZIP stream also closes fileOut and writes the gzip trailer.
            destination = new GZIPOutputStream(fileOut, BUFFER_SIZE);
            // copyStream itself closes both streams. The closes below repeat that.
            copyStream(sourceStream, destination);
        } finally {
            sourceStream.close();
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Copies the contents of one stream into a file in Compressed data.
     * @param sourceStream The source stream to copy.
     * @param out The target output file.
     * @throws IOException Operation could not be completed.
     */
    public static void copyStreamAndCompress(InputStream sourceStream, File out) throws IOException {
        OutputStream destination = new GZIPOutputStream(openOutput(sourceStream, out), BUFFER_SIZE);
        try {
            // sourceStream is closed by copyStream, so the caller no longer owns it.
            copyStream(sourceStream, destination);
        } finally {
            destination.close();
        }
    }

    /**
     * Copies a file and uncompresses it as it is copied.
     * @param source The source file to copy.
     * @param out The target output file.
     * @throws IOException Operation could not be completed.
     */
    public static void copyFileAndUnCompress(File source, File out) throws IOException {
        FileInputStream fileIn = new FileInputStream(source);
        InputStream sourceStream = fileIn;
        FileOutputStream destination = null;
        try {
            sourceStream = new GZIPInputStream(fileIn, BUFFER_SIZE);
            destination = new FileOutputStream(out);
            copyStream(sourceStream, destination);
        } finally {
            sourceStream.close();
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Copies a stream and uncompresses it as it is copied.
     * @param source The source stream to copy.
     * @param out The target output file.
     * @throws IOException Operation could not be completed.
     */
    public static void copyStreamAndUnCompress(InputStream source, File out) throws IOException {
        // The GZIPInputStream constructor reads the gzip header, so input that is not gzip fails
        // here with IOException.
        InputStream sourceStream = new GZIPInputStream(source, BUFFER_SIZE);
        FileOutputStream destination = new FileOutputStream(out);
        try {
            copyStream(sourceStream, destination);
        } finally {
            sourceStream.close();
            destination.close();
        }
    }

    /**
     * Opens a stream that uncompresses the given file as it is read.
     * @param source The compressed source file.
     * @throws IOException Operation could not be completed.
     */
    public static InputStream getUnCompressStream(File source) throws IOException {
        // The caller owns the returned stream, and closing it also closes the file.
        FileInputStream fileIn = new FileInputStream(source);
        try {
            InputStream sourceStream = new GZIPInputStream(fileIn, BUFFER_SIZE);
            return sourceStream;
        } catch (IOException e) {
            fileIn.close();
            throw e;
        }
    }

    /**
     * Reads in a whole file into a byte array.
     * @param file What to read in.
     * @return The file stored in a byte array.  Note that for very large file size, this method may throw OutOfMemoryError
     * @throws IOException Thrown when the file cannot be read successfully or in its entirety.
     */
    public static byte[] readFileIntoByteArray(File file) throws IOException {
        Verify.argumentNotNull(file, "file");

        long fileLength = file.length();
        // The cast loses data for files of 2 GB or more. The check rejects any length that does
        // not fit in an int, for example 3,000,000,000 bytes.
        int fileSize = (int) fileLength;
        Verify.argument(fileSize == fileLength, file.getAbsolutePath() + " is too big (" + fileLength + " bytes)");

        byte[] buffer = new byte[fileSize];

        FileInputStream fis = new FileInputStream(file);

        try {
            BufferedInputStream bis = new BufferedInputStream(fis);
            // A read shorter than the length taken earlier, such as when the file shrank in the
            // meantime, is reported as an IOException.
            int length = bis.read(buffer, 0, fileSize);
            if (length != fileSize) {
                throw new IOException("Cannot read " + file.getAbsolutePath());
            }
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                logger.warn("Exception while closing " + file.getAbsolutePath(), e);
            }
        }

        return buffer;
    }

    /**
     * Creates a new file from a byte array.  If the file already exists its old content is lost.
     * @param file The file to write out.
     * @param bytes The byte contents of the file to write out.
     * @throws IOException Thrown os can't create or write the file.
     */
    public static void writeFileFromByteArray(File file, byte[] bytes) throws IOException {
        Verify.argumentNotNull(file, "file");
        Verify.argumentNotNull(bytes, "bytes");

        FileOutputStream fos = new FileOutputStream(file);

        try {
            fos.write(bytes);
            // Closing inside the try makes a close failure after a successful write propagate.
            // Setting fos to null tells the finally block that it is already closed. On a write
            // failure, the close error is only logged.
            fos.close();
            fos = null;
        } finally {
            if (fos != null) {

                // Suppress this secondary exception and continue
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.warn("Secondary exception while closing " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Reads an InputStream into a StringBuffer.
     * This method closes the InputStream.
     * @param in The stream to read.
     * @return The contents of the stream converted using the default charset, or null if the stream is null.
     * @throws IOException Thrown if the stream cannot be read successfully or in its entirety.
     */
    public static StringBuffer readStream(InputStream in) throws IOException {

      StringBuffer result = null;

      // A null stream gives a null result, not an empty buffer. A non-null stream is always
      // closed, even when reading fails.
      if(in != null) {
        try {
          result = new StringBuffer();
          // Bytes are decoded with the platform default charset.
          BufferedReader reader = new BufferedReader(new InputStreamReader(in));

          final int TEMP_BUF = 512;
          char[] buff = new char[TEMP_BUF];
          int ln = -1;
          while ((ln = reader.read(buff)) >= 0) {
            result.append(buff,0,ln);
          }
        } finally {
          // Close the stream
          in.close();          
        }
      }
      return result;
    }


    /**
     * Compute the Adler-32 checksum of a file using a CheckedInputStream.
     * This is an simple checksum calulating mechanism, NOT recommended to use if cryptographic checksums
     * are required.
     * If it is intended to be used in reliable data transfer, it is highly recommended
     * to use this checksum mechanism in conjunction with file size comparison.
     * @param file The file from which the checksum to be calculated.
     * @return A Long value of the checksum.
     * @throws IOException When file cannot be opened or read.
     */
  public static long checksum(File file) throws IOException {
    CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new Adler32());
    try {
      // Reading to the end feeds every byte through Adler32. The buffer contents themselves are
      // discarded.
      byte[] tempBuf = new byte[BUFFER_SIZE];
      while(cis.read(tempBuf)>=0);
      long checkSum = cis.getChecksum().getValue();
      return checkSum;
    } finally {
      cis.close();
    }
  }


   /**
    * Method to get the canonical Uri string of the file.
    * This is done by getting the file's canonical form and getting its URI value to string.
    * @param file The file to get the canonical uri
    * @return The uri string.
    * @throws IOException Throws if any exception occurred on File object building or getting its canonical.
    */
    public static String getCanonicalUri(File file) throws IOException{
      Verify.argument(file!=null);
      // The canonical form resolves "." and ".." and symbolic links, so different paths to one
      // file give the same URI.
      File canon = file.getCanonicalFile();
      URI uri = canon.toURI();
      return uri.toString();
    }


    /**
     * Search a tool in the provided path pathList.
     * @param pathList A list of paths separated by File.pathSeparator.
     * @param filename The name of the file that is searched for.
     * @return The reference to the file if it is found or null.
     */
  public static File findInPath(String pathList, String filename) {
        // Entries are searched in list order and the first existing match wins. It may be a
        // directory, since only exists() is checked.
        final StringTokenizer st = new StringTokenizer(pathList, File.pathSeparator);
        while(st.hasMoreTokens()) {
            String path = st.nextToken();
            if (path.length() == 0) {
                path = ".";
            }
            File file = new File(path, filename);
            if(file.exists()) {
                return file;
            }
        }
        return null;
    }

}
