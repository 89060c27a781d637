package com.jalteza.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

/**
 * Utility class to at build time modify the class that is compiled to know
 * the build number.
 *
 * How to use it:
 * Run this utility app by passing versionNumber and buildNumber info from the build process.
 */
public class ProductVersion
{
  // WARNING! The length of these can NOT be changed. The replacement code
  // below simply modifies the bytes where these values are found.
  private static final String VERSION_NUMBER = "2.0              ";
  /**
   * These padded literals are the exact byte patterns find searches for in this class file. A
   * replacement must have the same length because the class file stores string constants with a
   * length prefix.
   */
  private static final String BUILD_NUMBER = "1217              ";

  private static final char PADDING_CHAR = ' ';

  /**
   * @return the build number
   */
  public int getBuildNumber()
  {
    // trim strips the padding. parseInt throws NumberFormatException if the build number written
    // in is not numeric.
    return Integer.parseInt(BUILD_NUMBER.trim());
  }

  /**
   * @return the version number as a String
   */
  public String getVersionNumberAsString()
  {
    return VERSION_NUMBER.trim();
  }

  /**
   * @return the build number as a String
   */
  public String getBuildNumberAsString()
  {
    return BUILD_NUMBER.trim();
  }

  /**
   * Run this utility by passing the version number and the build number as paramaters, both Strings.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.out.println("\nUSAGE: " + ProductVersion.class.getName() + " <version number> <build number>\n");
      return;
    }
    String versionNumber = args[0];
    String buildNumber = args[1];

    // A longer value would not fit the fixed width. An equal-length value is written without
    // padding.
    if (versionNumber.length() > VERSION_NUMBER.length())
    {
      System.err.println("The version number is too long.");
      return;
    }

    if (buildNumber.length() > BUILD_NUMBER.length())
    {
      System.err.println("The build number is too long.");
      return;
    }

    //Get the ProductVersion.class file so it can be processed.
    URL url = ProductVersion.class.getResource("ProductVersion.class");
    // new File(URI) accepts only file: URIs, so this works only when the class is loaded from a
    // directory on disk.
    File file = new File(new URI(url.toString())); 
    // Version is written before build, and each step rereads the file. Failures here exit with
    // status 1, while usage and length errors return with status 0.
    if(!replaceVersionNumber(file, versionNumber))
    {
      System.err.println("ERROR: Could not write version number");
      System.exit(1);
    }
    if(!replaceBuildNumber(file, buildNumber))
    {
      System.err.println("ERROR: Could not write build number");
      System.exit(1);
    }
  }

  /**
   * Build number replacer.
   *
   * @param file - File that has to be manipulated.
   * @param buildNumber - The build number.
   * @return - True if successful, False if not
   */
  private static boolean replaceBuildNumber(File file, String buildNumber) throws Exception
  {
   
    //Append spaces to the build number string if the buildNumber string is
    //shorter than the expected build number.
    String replacement = pad(buildNumber, PADDING_CHAR, BUILD_NUMBER.length());
    //Find out if the build number byte sequence can be located in the current file
    int pos = find(file, BUILD_NUMBER.getBytes());
    if (pos == -1)
    {
      return false;
    }
    //This value from the original string is replaced by the specified build number
    overwrite(file, pos, replacement.getBytes());
    return true;
  }

  /**
   * Version number replacer.
   *
   * @param file - File that has to be manipulated.
   * @param versionNumber - The version number.
   * @return - True if successful, False if not
   */
  private static boolean replaceVersionNumber(File file, String versionNumber) throws Exception
  {
    //Append spaces to the version number string if the versionNumber string is
    //shorter than the expected version number (i.e. 3.0.4 becomes 3.0.4______).
    String replacement = pad(versionNumber, PADDING_CHAR, VERSION_NUMBER.length());
    //Find out if the version number byte sequence can be located in the current file
    int pos = find(file, VERSION_NUMBER.getBytes());
    if (pos == -1)
    {
      return false;
    }
    //This value from the original string is replaced by the specified version number
    overwrite(file, pos, replacement.getBytes());
    return true;
  }

  private static String pad(String string, char padding, int length)
  {
    if (string.length() >= length)
      return string;
    StringBuffer buf = new StringBuffer();
    buf.append(string);
    while (buf.length() < length)
      buf.append(padding);
    return buf.toString();
  }

  /**
   * Version number overwriter used by the replacement code to change version
   * numbers and build numbers.
   *
   * @param file - File that has to be manipulated.
   * @param pos - The 1-based position to write to.
   * @param b - The bytes of data to write at the given position.
   */
  private static void overwrite(File file, int pos, byte[] b) throws IOException
  {
    // The temp file is created in the same directory, so the finished copy can be renamed over the
    // original there.
    File tmpFile = File.createTempFile("version", "tmp", file.getParentFile());

    BufferedInputStream in = new BufferedInputStream(
            new FileInputStream(file));
    BufferedOutputStream out = new BufferedOutputStream(
            new FileOutputStream(tmpFile));

    try
    {
      int count = 0;
      int next;

      while ((next = in.read()) != -1)
      {
        // count is 1-based to match find's result. The first byte is replaced by all of b, and the
        // next b.length - 1 input bytes are skipped, so the file length stays the same.
        if (++count == pos)
        {
          out.write(b);
          for (int i = 1; i < b.length && in.read() != -1; i++)
          {
            // drop the old bytes one at a time, since skip may skip fewer than requested
          }
        }
        else
        {
          out.write(next);
        }
      }

      // Both streams are closed before the delete and rename so the files are no longer held open.
      // The finally block closes them again on error paths.
      in.close();
      out.close();

      file.delete();
      tmpFile.renameTo(file);

    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
      if (out != null)
      {
        out.close();
      }
    }
  }

  /**
   * Used to find the VERSION_NUMBER and BUILD_NUMBER strings in the files.
   * The position of the found string is located and returned.
   *
   * <p>
   * @param file
   * contains the bytes to be searched;
   * @param b
   * contains the bytes to be found.
   * @return the 1-based position of the found byte(s), or -1 if not found.
   */
  private static int find(File file, byte[] b) throws IOException
  {
    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

    try
    {
      int next, count = 0;
      byte[] t = new byte[b.length];

      while ((next = in.read()) != -1)
      {
        ++count;
        if (next == b[0])
        {
          // The mark limit of twice the pattern length covers the b.length - 1 bytes read ahead.
          // Resetting returns to just after the candidate byte, so overlapping starts are still
          // tried and count stays at the candidate's position.
          in.mark(b.length << 1);
          t[0] = (byte) next;
          in.read(t, 1, t.length - 1);
          if (Arrays.equals(b, t))
          {
            break;
          }
          else
          {
            in.reset();
          }
        }
      }

      // next is -1 only when the file ran out without a match. After break it holds the first
      // matched byte.
      if (next == -1)
      {
        return -1;
      }
      else
      {
        return count;
      }

    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
    }
  }
}
