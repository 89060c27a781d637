package com.jalteza.infrastructure.integration.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Interface to an editor.
 * 
 */
public interface Editor {

  /** key used to get and set the time stamp of the current file */
  final String TIME_STAMP_KEY = "NextPage TimeStamp";
  /**
   * When this property's value is "True", in any letter case, DisconnectedEditor does not add the
   * straggler detection properties. Interface fields are implicitly public, static and final.
   */
  final String UNTRACKED_KEY  = "NextPage Untracked";

  /** By setting a property to this value, callers can
   * have the property deleted in setFileProperties.
   */
  final String PROPERTY_DELETE_VALUE = "##DEL##";

  /** The following two are used for straggler detection. */
  final String STRAGGLER_SAVE_KEY        = "chrome_save";
  /**
   * This receives a copy of the summary last author (PIDSI_LASTAUTHOR), and STRAGGLER_SAVE_KEY
   * receives the last save time (PIDSI_LASTSAVE_DTM). Both names are written into documents as
   * user properties, so renaming either leaves documents written earlier under the old name.
   */
  final String STRAGGLER_LAST_AUTHOR_KEY = "NextPage LastSavedBy";

  /**
   * Indicates whether or not an editor is currently connected.
   */
  public boolean isConnected();

  /**
   * Returns <code>true</code> if the specified property exists in the file.
   *
   * @throws AIFileFormatException If error parsing file
   */
  public boolean fileHasProperty(String file, String prop) throws AIException;

  /**
   * Returns a Properties object containing the file's
   * current properties (standard are not included).
   *
   * @throws AIFileFormatException If error parsing file
   */
  public Properties getFileProperties(String file) throws AIException;

  /**
   * Indicates whether properties can be set on the specified file.
   * The file argument must not be <code>null</code>.
   */
  public boolean canSetFileProperties(String file);

  /**
   * Sets the specified properties for the specified file.
   * 
   * @param file The file for which to set properties. May not be <code>null</code>.
   * @param props The properties to set. May not be <code>null</code>.
   * @param updateTimeStamp A boolean indicating whether file's time stamp is set.
   * @param promptSaveAs when set to true the Save As Dialog is called if
   *                     the file cannot be accessed with the current name.
   *
   * @throws AIException If the properties can't be set.
   */
  public void setFileProperties(String file, Properties props, boolean updateTimeStamp, boolean promptSaveAs) throws AIException;

  /**
   * Opens the specified file.
   * @throws AIFileFormatException If error parsing file
   * @throws IOException If the file couldn't be found
   */
  public void openFile(String file) throws AIException, IOException;

  /**
   * Indicates whether a file is open.
   * File can be filename or fully-qualified filename.
   *
   * @return true if the file is open; false if it's not.
   */
  public boolean isFileOpen(String file) throws AIException;

  /**
   * Replaces the contents of the specified file with the supplied InputStream contents; leaves property set intact.
   */
  public void replaceFile(String file, InputStream input) throws IOException;

  /**
   * Updates the menu for the specified file which must be open.
   * 
   * @param file The name of an open file.
   * @param menuItems A Map containing menu items to insert.
   *        
   * @throws AIException If the menu can't be updated.
   */
  public void updateMenuForFile(String file, Map menuItems) throws AIException;

  /**
   * Checks if the specified file has had any modifications since its last save.
   */
  public boolean isFileModified(String file) throws AIException;

  /**
   * Checks if the specified file can be written to or not.
   */
  public boolean isFileWriteable(String file) throws AIException;

  /**
   * Checks if a particular file is active in the Editor. Note that any other file may also be
   * in open in Editor.
   */
  public boolean doesFileHaveFocus(String file) throws AIException;

  /**
   * Returns the fully qualified path of the current active file in Editor
   *
   * @throws AIException If the fileName is NULL
   */
  public String getFileWithFocus(String file) throws AIException;

  /**
   * Compares two documents.
   * 
   * @param originalFileName Name of the original document.
   * @param leftName The left author's full name.
   * @param leftAbb  The corresponding left author abbreviation.
   * @param otherFileName Name of the other document.
   * @param rightName The right author's full name.
   * @param rightAbb  The corresponding right author abbreviation.
   * @param compareMessageProperties  Properties used to construct the compare message.
   */
  public void compare(String originalFileName, 
                      String leftName, String leftAbb, 
                      String otherFileName, String rightName, String rightAbb,
                      Properties compareMessageProperties) throws AIException, IOException;
}
