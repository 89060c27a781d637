package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.integration.internal.AIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * DocumentFile represents a document as a file. This interface provides an
 * abstraction layer between the Entity layer concept of a document (a {@link com.jalteza.domain.document.Document})
 * and an actual instance of the document in the file system.
 *
 */
public interface DocumentFile {

  /**
   * Get the file as a File object.
   *
   * @return a File object representing this document's file
   */
  File getFile();

  /**
   * Get the canonical path of the file.
   *
   * @return the canonical path of the file - {@link File#getCanonicalPath()}
   */
  String getCanonicalPath();

  /**
   * Get the canonical URI of the file.
   *
   * @return the canonical URI
   */
  String getUri();

  /**
   * Convenience method to check whether the file represented by this interface actually exists yet.
   *
   * @return <code>true</code> if the file exists; <code>false</code> otherwise
   */
  boolean exists();

  /**
   * Indicates whether the file is transient in that the system believes that it is unlikely
   *  that it will exist for a long time.
   * 
   * @return true if the file is transient; false if the file should exist for a long time
   */
  boolean isTemporary();

  /**
   * Indicates whether or not this file is currently tracked.
   *
   * @return <code>true</code> if this file has a non-empty version descriptor. <code>false</code> otherwise.
   * @throws DocumentFileException 
   */
  boolean isTracked() throws DocumentFileException;

  /**
   * Gets the version information from the file (may be empty)
   *
   * @return the version information from the underlying file or empty if the file
   * isn't tracked yet. The returned value will be <code>null</code> if the underlying
   * file is marked as untracked.
   * @throws DocumentFileException 
   */
  VersionDescriptor getVersionDescriptor() throws DocumentFileException;

  /**
   * Indicates whether we can set the version information on this file ({@link #setVersionDescriptor}) or whether
   * this is read-only.
   *
   * @return <code>true</code> if we can set the version descriptor (ie: we can stamp the file). <code>false</code> if the
   * underlying file is something in "opaque" (read-only) format that we don't attempt to stamp/mark up.
   */
  boolean canSetVersionDescriptor();

  /**
   * Set the version descriptor of the file without bringing up SaveAs UI. If you need to bring up the SaveAs UI, use
   * {@link DocumentFileImpl#setVersionDescriptorWithUI} instead.
   *
   * @param newVersion the new version information. <code>null</code> marks the file as untracked.
   * @throws UnsupportedOperationException if this file isn't the sort of thing that supports stamping.
   */
  void setVersionDescriptor(VersionDescriptor newVersion) throws DocumentFileException;

  /**
   * Set the version descriptor of the file and allow the SaveAs UI to come up when necessary.
   * If you don't want to invoke SaveAs automatically, use {@link DocumentFile#setVersionDescriptor(VersionDescriptor)} instead.
   *
   * @param newVersion the new version information. <code>null</code> marks the file as untracked.
   * @throws UnsupportedOperationException if this file isn't the sort of thing that supports stamping.
   */
  void setVersionDescriptorWithUI(VersionDescriptor newVersion) throws DocumentFileException;

  /**
   * Use this method only when you believe that the version descriptor should be the same as the given one. If that
   * particular assumption isn't valid, this method may do nothing. Problems while stamping or reading the existing
   * version information are logged and ignored.
   */
  void updateVersionDescriptor(VersionDescriptor newVersion);

  /**
   * Open the file in its default system application.
   */
  void open() throws DocumentFileException;

  /**
   * Indicates whether the file is open in some program (may or may not have focus).
   */
  boolean isOpen() throws DocumentFileException;

  /**
   * Indicates whether the file is writeable.
   *
   * @return <code>true</code> if the file is not read-only. <code>false</code> otherwise.
   */
  boolean isWriteable() throws DocumentFileException;

  /**
   * Indicates whether the file is the focused document in some program.
   *
   * @return <code>true</code> if the file is the focused document. <code>false</code> otherwise.
   */
  boolean hasFocus() throws DocumentFileException;

  /**
   * Indicates whether the file is modified.
   *
   * @return <code>true</code> if the file is modified. <code>false</code> otherwise.
   */
  boolean isModified() throws DocumentFileException;

  /**
   * Replaces the contents of this file with the contents of the given stream.
   *
   * @param content the content to write into this file.
   * @param backupPath the path to save a backup of the existing content (if any).
   */
  void replace(InputStream content, String backupPath) throws IOException;

  /**
   * Replaces the contents of this file with the contents of the given stream.
   *
   * @param content the content to write into this file.
   * @throws IOException
   */
  void replace(InputStream content) throws IOException;

  /**
   * Compare two files, via the integration layer. Note that the arguments to this method are fairly heavily
   * influenced by the low-level API implemented by the integration layer.
   *
   * @param sourcePath    the path to the older/source version of the file
   * @param authorALongName  The long name for the first author of the comparison
   * @param authorAShortName The short name for the first author of the comparison
   * @param partnerPath   the path to the newer/target version of the file
   * @param authorBLongName  The long name for the second author of the comparison
   * @param authorBShortName The short name for the second author of the comparison
   * @param params        a properties object containing all of the parameters describing how this comparison
   *                      should be done.
   * @throws AIException for problems with the integration layer.
   * @throws IOException for problems with the files.
   */
  void compare(String sourcePath,
               String authorALongName,
               String authorAShortName,
               String partnerPath,
               String authorBLongName,
               String authorBShortName,
               Properties params) throws AIException, IOException;

}
