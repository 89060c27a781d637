package com.jalteza.infrastructure.integration.internal;

import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.util.DateUtils;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * An Editor that works on document files directly through the Win32 property calls, with no
 * running editor. Open, modified and focus queries give fixed answers, and editor-only operations
 * throw UnsupportedOperationException.
 */
public class DisconnectedEditor implements Editor {

  /**
   * These keys are looked up in the summary property set returned by readStandardProperties.
   */
  static final String LAST_SAVE_KEY    = "PIDSI_LASTSAVE_DTM";
  static final String LAST_AUTHOR_KEY  = "PIDSI_LASTAUTHOR";

  private Win32 win32;

  static final String wordExtension       = "doc";
  static final String excelExtension      = "xls";
  static final String powerpointExtension = "ppt";

  /**
   * Extensions are compared after lowercasing, so these entries must stay lowercase.
   */
  static final String[] SUPPORTED_EXTENSIONS = new String[] { wordExtension, excelExtension, powerpointExtension };

  // Serializes access to the underlying win32 property API.
  private static final Object lock = new Object();

  public DisconnectedEditor() {

    this.win32 = new Win32Impl();
  }

  DisconnectedEditor(Win32 win32Impl) {

    this.win32 = win32Impl;
  }

  public boolean isConnected() {

    return false;
  }

  /**
   * Checks if the specified file (fully qualified path) has a particular property.
   *
   * @return <code>true</code> if the property (not value!) exists;
   *         <code>false</code> if it doesn't.
   */
  public boolean fileHasProperty(String file, String prop) throws AIException {

    Verify.argument(file != null, "'fileName' can't be null");
    Verify.argument(prop != null, "'propertyName' can't be null");

    Properties props = new Properties();

    int retVal = readCustomProperties(file, props, false);

    // The Win32 calls return a negative value on failure and zero or more on success.
    if (retVal < 0) {

      // -2147286960 is 0x80030050.
      if (retVal == -2147286960) {

        throw new AIFileFormatException("Format not supported (bad extension?): " + file);
      }
      else {

        throw new AIException(win32.getSystemMessage(retVal, file));
      }
    }

    // Only presence counts, so a property with an empty value still returns true.
    return props.getProperty(prop) != null;
  }

  /**
   * Returns a Properties object describing the current properties of the specified file.
   */
  public Properties getFileProperties(String file) throws AIException {

    Verify.argument(file != null, "'fileName' can't be null");

    Properties props = new Properties();

    int retVal = readCustomProperties(file, props, true);

    if (retVal < 0) {

      if (retVal == -2147286960) {

        throw new AIFileFormatException("Format not supported (bad extension?): " + file);
      }
      else {

        throw new AIException(win32.getSystemMessage(retVal, file));
      }
    }

    String currentTimeStamp = props.getProperty(Editor.TIME_STAMP_KEY);
    // The time stamp returned can come from the summary properties or the file's modification
    // time. It need not be the one stored in the file.
    String newTimeStamp = getLatestTimeStamp(file, currentTimeStamp);

    // If the current time stamp is not what we consider is the latest one, replace it.
    if ((newTimeStamp != null) && (!newTimeStamp.equals(currentTimeStamp))) {

      props.setProperty(Editor.TIME_STAMP_KEY, newTimeStamp);
    }

    return props;
  }

  /**
   * Returns the latest time stamp that can be derived from the specified
   * file name. The latest time stamp is the later of the one from the file
   * properties and the one set in the summary properties (read using the
   * Win32 API); if there isn't either, the file's last modified date is used.
   * This is why this method takes a file name instead of a pre-populated
   * Properties object.
   *
   * @param fileName The name of the file to check time stamps for. Must not be null.
   * @param fileTimeStamp A time stamp that has already been read from file properties.
   *        Can be <code>null</code> if file has no time stamp.
   *
   * @return The latest time stamp derived from the file.
   */
  private String getLatestTimeStamp(String fileName, String fileTimeStamp) throws AIException {

    //First get the Standard Properties to see if there's a LAST_SAVE date in there
    Properties standardProps = new Properties();
    // A failure to read the summary properties throws, even when the file already has its own time
    // stamp.
    int retVal = readStandardProperties(fileName, standardProps);

    String standardTimeStamp = null;

    if (retVal < 0) {

      throw new AIException(win32.getSystemMessage(retVal, fileName));
    }
    else {

      // See if timestamp (1) exists and (2) can be parsed as valid date.
      standardTimeStamp = standardProps.getProperty(LAST_SAVE_KEY);

      // A summary time stamp that parses to the epoch or earlier is treated as absent.
      if ((standardTimeStamp != null) && (DateUtils.parseIso8601Date(standardTimeStamp).getTime() > 0L)) {

        // If no file timestamp, the summary timestamp is the best we've got.
        if (fileTimeStamp == null) {

          return standardTimeStamp;
        }

        // Compare NextPage TimeStamp and LAST_SAVE, take whichever one is later.
        // Using lexicographic comparison of ISO 8601 strings is the easiest way to do this.
        return fileTimeStamp.compareTo(standardTimeStamp) > 0 ? fileTimeStamp : standardTimeStamp;
      }
      else { // No usable summary timestamp; use the file time stamp if there is one.

        if (fileTimeStamp != null) {

          return fileTimeStamp;
        }
        else { // no time stamp, so we make one from the file's last modified date, or today's date.

          Date lastModifiedDate = null;
          File file = new File(fileName);
          // For a file that doesn't exist, the current time is used, so a time stamp is always
          // produced.
          if ((file != null) && file.exists()) {

            lastModifiedDate = new Date(file.lastModified());
          }
          else { // Fall back to the current time.

            lastModifiedDate = new Date();
          }

          return DateUtils.renderIso8601Date(lastModifiedDate);
        }
      }
    }
  }

  public static String getWordExtension() {
    return wordExtension;
  }

  public static String getExcelExtension() {
    return excelExtension;
  }

  public static String getPowerPointExtension() {
    return powerpointExtension;
  }

  public static boolean isSupportedFileType(String fileName) {

    Verify.argument(fileName != null, "'fileName' can't be null");

    String extension = IoUtils.getFileExtension(new File(fileName)).toLowerCase();
    for (int i = 0; i < SUPPORTED_EXTENSIONS.length; i++) {
      if (extension.equals(SUPPORTED_EXTENSIONS[i])) {
        return true;
      }
    }

    return false;
  }

  public boolean canSetFileProperties(String file) {

    Verify.argument(file != null, "'fileName' can't be null");

    String extension = IoUtils.getFileExtension(new File(file)).toLowerCase();
    for (int i = 0; i < SUPPORTED_EXTENSIONS.length; i++) {
      if (extension.equals(SUPPORTED_EXTENSIONS[i])) {

        // A supported extension alone is not enough. The file must also be a structured storage
        // file.
        return isStorageFile(file);
      }
    }

    return false;
  }

  private boolean isStorageFile(String file) {

    int retVal = win32.StgIsStorageFile(file);

    // 1 is S_FALSE: not a storage file.
    return retVal != 1;
  }

  public void setFileProperties(String file, Properties props, boolean force, boolean saveAs) throws AIException {

    Verify.argument(file != null, "'fileName' can't be null");
    Verify.argument(props != null, "'properties' can't be null");
    // Only saveAs == false is accepted. The force flag is not used here.
    Verify.argument(saveAs == false, "SaveAsDialog not supported in Disconnected Editor");

    if (!canSetFileProperties(file)) {
      throw new UnsupportedOperationException("file '" + file + "' doesn't support properties");
    }

    // The time stamp is never written to the file.
    props.remove(Editor.TIME_STAMP_KEY);

    // Replace all ##DEL## values by calling delete custom properties.
    EditorPropertyHelper.expandDeleteProperties(this, file, props);

    // By this point the time stamp key has been removed from the caller's own Properties object.
    int retVal = writeProperties(file, props);
    if (retVal < 0) {

      if (retVal == -2147286960) {

        throw new AIFileFormatException("Format not supported (bad extension?): " + file);
      }
      else {
        throw new AIException(win32.getSystemMessage(retVal, file));
      }
    }
  }

  
  /**
   * Calls the win32Impl library to copy the last author and last save summary
   * properties to the straggler detection properties STRAGGLER_LAST_AUTHOR_KEY
   * and STRAGGLER_SAVE_KEY. Does nothing if the String value of UNTRACKED_KEY,
   * if non-null, does equalIgnoreCase "True".
   */
  private void addStragglerDetectionProperties(String file, Properties fileProps) throws AIException {

    // A value of "True", in any letter case, skips the copy entirely.
    String wasUntracked = (String) fileProps.get(Editor.UNTRACKED_KEY);

    if ((wasUntracked != null) && wasUntracked.equalsIgnoreCase("True")) {

      return;
    }

    fileProps.remove(Editor.STRAGGLER_LAST_AUTHOR_KEY);
    fileProps.remove(Editor.STRAGGLER_SAVE_KEY);

    // Maps summary property names to the straggler property names they're copied to.
    Properties props = new Properties();
    // Keys are the summary property names to read. Values are the user property names they are
    // copied to.
    props.setProperty(LAST_AUTHOR_KEY, Editor.STRAGGLER_LAST_AUTHOR_KEY);
    props.setProperty(LAST_SAVE_KEY, Editor.STRAGGLER_SAVE_KEY);

    int retVal = copyProperties(file, props);

    // Don't prompt if lock, just throw AIFileLockedException.
    if (retVal < 0) {

      String message = "Couldn't add straggler detection properties. "
                     + win32.getSystemMessage(retVal, file);

      // -2147287007 is 0x80030021 (STG_E_LOCKVIOLATION).
      if (retVal == -2147287007) {

        // A lock violation gets its own exception type so callers can tell a locked file apart
        // from other failures. No prompt is shown.
        throw new AIFileLockedException(message);
      }
      else {

        throw new AIException(message);
      }
    }
  }

  public void openFile(String fileName) throws IOException, AIException {

    Verify.argument(fileName != null, "'fileName' can't be null");

    // The shell's "open" verb starts whatever program is associated with the file type.
    win32.shellExecute("open", fileName, null);
  }

  /**
   * All documents appear as closed in disconnected mode.
   */
  public boolean isFileOpen(String fileName) {

    return false;
  }

  public boolean isFileWriteable(String fileName) {

    File file = new File(fileName);

    // File.canWrite() returns false for a file that doesn't exist.
    return file.canWrite();
  }

  /**
   * All documents appear as unmodified in disconnected mode.
   */
  public boolean isFileModified(String fileName) {

    return false;
  }

  /* unsupported operations
   */
  public void replaceFile(String fileName, InputStream newData) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void updateMenuForFile(String fileName, Map menuItems) throws AIException {

    throw new UnsupportedOperationException();
  }

  private int readCustomProperties(String fileName, Properties props, boolean checkForStragglerFixup) {

    synchronized (lock) {

      // The lock is static, so every call into the Win32 property API is serialized across all
      // instances and threads.
      return win32.getCompoundDocumentUserProperties(fileName, props, checkForStragglerFixup);
    }
  }

  private int readStandardProperties(String fileName, Properties props) {

    synchronized (lock) {

      return win32.getCompoundDocumentSummaryProperties(fileName, props);
    }
  }

  private int writeProperties(String fileName, Properties props) {

    synchronized (lock) {

      return win32.setCompoundDocumentUserProperties(fileName, props);
    }
  }

  private int copyProperties(String fileName, Properties props) {

    synchronized (lock) {

      return win32.copySummaryPropertiesToUserProperties(fileName, props);
    }
  }

  /**
   * Always returns <code>false</code> for disconnected editor.
   */
  public boolean doesFileHaveFocus(String canonicalPath) throws AIException {

    return false;
  }

  /**
   * Always returns <code>null</code> for disconnected editor.
   */
  public String getFileWithFocus(String string) throws AIException {

    return null;
  }

  public void compare(String originalFileName, String leftName, String leftAbb, String otherFileName, String rightName, String rightAbb, Properties compareMessageProperties) {

    throw new UnsupportedOperationException("Cannot compare in Disconnected Editor");

  }

}
