/*
 * Wraps one file and hands nearly every query and action to an Editor from the integration layer,
 * always addressing the file by the canonical path computed once in the constructor. Version
 * information is cached lazily: getVersionDescriptor reads the file's properties on first use, and
 * the stamping methods write properties through the editor and then update the cached version and
 * the untracked flag together. isOpen keeps its own short-lived cache, and the URI is computed on
 * first request. Editor failures are mostly rethrown as DocumentFileException, while
 * updateVersionDescriptor logs them and compare passes them through unchanged.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.integration.DriveScanner;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.integration.internal.AIFileFormatException;
import com.jalteza.infrastructure.integration.internal.Editor;
import com.jalteza.infrastructure.os.windows.WindowsFileInfo;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Encapsulates a file with some extra information like the {@link VersionDescriptor} (if known).
 *
 */
public class DocumentFileImpl implements DocumentFile {

    private static final Logger logger = Logger.getLogger(DocumentFileImpl.class);
    private static final String OPEN_ERR = "Problem opening the file: ";
    private static final String GET_VERSION_ERR = "Problem getting version information from file: ";

  /**
   * Number of milliseconds that cached {@link #isOpen()} results are valid.
   * Calls more frequent than this will return cached results instead of making a request to the integration layer.
   */
  private static final long IS_OPEN_CACHE_TIME = 1000L;

  private final File file;
  private final String canonicalPath;
  private String canonicalUri;
  private final Editor editor;
  /**
   * Cached version; null means either not read yet or known to be untracked, and isUntracked tells
   * the two apart.
   */
  private VersionDescriptor version;
  /**
   * Once true, getVersionDescriptor returns null without asking the editor and isTracked returns
   * false; only stamp clears it.
   */
  private boolean isUntracked;
  private boolean isOpenCache;
  /**
   * Starts at zero, so the first isOpen call always queries the editor.
   */
  private long lastIsOpenRequest;

  /**
   * Static, so one instance is shared by every DocumentFileImpl.
   */
  private static WindowsFileInfo windowsFileInfo = new WindowsFileInfo();

  public DocumentFileImpl(File file, VersionDescriptor version, Editor editor, DriveScanner driveScanner) {
    Verify.argument(file != null, "'file' can't be null");
    Verify.argument(editor != null, "'editor' can't be null");
    this.file = file;
    this.editor = editor;
    this.version = version;
    // Computed once here; every later editor call uses this string, not the File passed in.
    this.canonicalPath = computeCanonicalPath(file, driveScanner);
    this.canonicalUri = null;
  }

  /**
   * @return the canonical path of the given file. This is supposed to be the same string that
   *         is returned by {@link #getCanonicalPath()}.
   * @param driveScanner a {@link DriveScanner} used to resolve a non-local file path, e.g. "U:/some/file/path.doc".
   *                     Null param value indicates that drive resolution won't take place.
   */
  public static String computeCanonicalPath(File file, DriveScanner driveScanner) {
    Verify.argument(file != null, "file cannot be null");

    // A null scanner means the path is used exactly as given.
    if (driveScanner != null) {
      // If we were given a non-local (non-canonical)
      // file path, we'll attempt to resolve it. e.g., "U:/some/file/path.doc"
     file = driveScanner.resolvePath(file);
    }
    String canonicalPath;
    try {
      canonicalPath = file.getCanonicalPath();
    }
    catch (IOException ex) {
      // fall back to the absolute path
      logger.debug("Couldn't get canonical path for file, using absolute path instead: "
                   + file, ex);
      // getAbsolutePath does not resolve ".." segments or links, so in this fallback two spellings
      // of one file can yield different paths.
      canonicalPath = file.getAbsolutePath();
    }
    return canonicalPath;
  }

  public String getCanonicalPath() {
    return canonicalPath;
  }

  public boolean exists() {
    return getFile().exists();
  }

  public boolean isTemporary() {
    // Judged only by whether WindowsFileInfo reports the file as lying in a hidden folder.
    return windowsFileInfo.isInHiddenFolder(this.file);
  }

  public boolean isTracked() throws DocumentFileException {
    // The untracked flag wins, so a file stamped untracked reports false without an editor call.
    if (isUntracked) {
      return false;
    }
    else {
      // A non-empty cached version answers at once; otherwise the presence of the
      // ExtendedVersionId property in the file decides.
      if (this.version != null && !this.version.isEmpty()) {
        return true;
      }
      try {
        return editor.fileHasProperty(file.getAbsolutePath(),
                                        "NextPage ExtendedVersionId");
      }
      catch (AIFileFormatException e) {
        // no file support, so it must be untracked
        return false;
      }
      catch (AIException e) {
        throw new DocumentFileException(e);
      }
    }
  }

    public File getFile() {
        return file;
    }
    public String getUri() {
        // Computed lazily from the canonical path; after an IOException the error is logged, null
        // is returned, and the next call tries again.
        if (this.canonicalUri == null) {
            try {
                File aFile = new File(this.canonicalPath);
                canonicalUri = IoUtils.getCanonicalUri(aFile);
            }
            catch (IOException ex) {
                logger.error("Error getting uri for " + this.canonicalPath, ex);
            }
        }
        return canonicalUri;
    }


  public VersionDescriptor getVersionDescriptor() throws DocumentFileException {
    // The editor is read only when nothing is cached and the file is not known to be untracked, so
    // this method never refreshes an already cached version.
    if (this.version == null && !isUntracked) {
      try {
        Properties props = editor.getFileProperties(canonicalPath);
        // Properties carrying the Untracked marker but no ExtendedVersionId make the file
        // untracked; version stays null.
        if (isUntracked(props)) {
          isUntracked = true;
        }
        else {
          this.version = new VersionDescriptor(props);
        }
      }
      catch (AIFileFormatException ex) {
        throw new DocumentFileFormatException(GET_VERSION_ERR + canonicalPath, ex);
      }
      catch (AIException ex) {
        throw new DocumentFileException(GET_VERSION_ERR + canonicalPath, ex);
      }
      catch (EncodingException ex) {
        throw new DocumentFileException(GET_VERSION_ERR + canonicalPath, ex);
      }
      catch (IllegalArgumentException ex) {
        // With assertions enabled this line always throws AssertionError carrying the parse
        // message; without them the error is logged and an empty descriptor is cached and
        // returned.
        assert !true : "Corrupt version descriptor: " + ex.getMessage();
        logger.error("Couldn't create the version descriptor; returning an empty one.", ex);
        this.version = new VersionDescriptor();
      }
    }
    // The caller receives a distinct object built from the cached one, not the cached instance
    // itself.
    if (this.version != null) {
      return new VersionDescriptor(this.version);
    }
    else {
      // Reached only for an untracked file, so this returns null.
      return this.version;
    }
  }

  private boolean isUntracked(Properties props) {
    // Both conditions must hold: a file carrying both keys counts as tracked.
    return props.getProperty("NextPage Untracked") != null
            && props.getProperty("NextPage ExtendedVersionId") == null;  
  }

  public boolean canSetVersionDescriptor() {
    return editor.canSetFileProperties(canonicalPath);
  }

  public void setVersionDescriptor(VersionDescriptor newVersion) throws DocumentFileException {
    setVersionDescriptor(newVersion, false);
  }

  public void setVersionDescriptorWithUI(VersionDescriptor newVersion) throws DocumentFileException {
    setVersionDescriptor(newVersion, true);
  }

  /**
   * Shared by both public setters; saveAsIfNecessary is passed through to the editor unchanged.
   */
  private void setVersionDescriptor(VersionDescriptor newVersion, boolean saveAsIfNecessary) throws DocumentFileException {
    try {
      if (newVersion != null) {
        // IDs are checked before the capability check, so a descriptor missing an ID fails with an
        // argument error even on a file that cannot be stamped.
        Verify.argument(newVersion.getDocumentId() != null, "'version' must have a document ID");
        Verify.argument(newVersion.getVersionId() != null, "'version' must have a version ID");
        if (!canSetVersionDescriptor()) {
          throw new UnsupportedOperationException("file doesn't support stamping");
        }
        stamp(newVersion, true, saveAsIfNecessary);
      }
      else {
        // A null version skips the canSetVersionDescriptor check and goes straight to the
        // untracked stamp.
        stampUntracked();
      }
    }
    catch (AIException ex) {
      throw new DocumentFileException(ex);
    }
    catch (EncodingException ex) {
      throw new DocumentFileException(ex);
    }
  }

  public void updateVersionDescriptor(VersionDescriptor newVersion) {
    Verify.argument(newVersion != null, "version can't be null");
    Verify.argument(newVersion.getDocumentId() != null, "'version' must have a document ID");
    Verify.argument(newVersion.getVersionId() != null, "'version' must have a version ID");
    // This check sits outside the try, so an unsupported file reaches the caller as
    // UnsupportedOperationException rather than being logged.
    if (!canSetVersionDescriptor()) {
      throw new UnsupportedOperationException("file doesn't support stamping");
    }
    try {
      // May load the version from the editor; a null result means the file is untracked, and then
      // nothing is written or cached.
      VersionDescriptor existingVersion = getVersionDescriptor();
      if (existingVersion != null) {
        if (editor.isFileOpen(canonicalPath)) {
          // Only stamp the file directly while it's open; otherwise just remember the new version.
          stamp(newVersion, false, false);
        }
        else {
          // Stores the caller's object itself, replacing whatever was loaded above.
          this.version = newVersion;
        }
      }
    }
    catch (AIException ex) {
      // not a fatal error
      logger.debug("Couldn't stamp the version descriptor:", ex);
    }
    catch (DocumentFileException ex) {
      // not a fatal error
      logger.debug("Couldn't get existing version descriptor:", ex);
    }
  }

  private void stampUntracked() throws AIException, EncodingException {
    if (logger.isDebugEnabled()) {
      logger.debug("Stamping file '" + canonicalPath + "' as untracked.");
    }

    Properties props = new Properties();
    // delete previously stamped properties
    props.setProperty("NextPage*", "##DEL##");
    props.setProperty("chrome*", "##DEL##");

    props.setProperty("NextPage Untracked", "True");
    // Arguments true and false mean the properties are set even while the document is open and no
    // SaveAs is offered.
    editor.setFileProperties(canonicalPath, props, true, false);

    // Cached state changes only after the editor call returns; if setFileProperties throws,
    // version and flag stay as they were.
    this.version = null;
    isUntracked = true;
  }

  private void stamp(VersionDescriptor newVersion, boolean setPropertyEvenIfDocumentIsOpen, boolean saveAsIfNecessary) throws AIException {
    assert newVersion != null;
    Properties props = newVersion.getAsProperties();
    // delete previously stamped properties
    props.setProperty("NextPage*", "##DEL##");
    if (logger.isDebugEnabled()) {
      logger.debug("Stamping file '" + canonicalPath + "' with " + props);
    }
    // For updateVersionDescriptor both flags are false; for the public setters the first is true
    // and the second depends on which setter was called.
    editor.setFileProperties(canonicalPath, props, setPropertyEvenIfDocumentIsOpen, saveAsIfNecessary);
    // As with stampUntracked, the cache is updated only after the editor accepted the properties,
    // and the caller's object is kept by reference.
    this.version = newVersion;
    isUntracked = false;
  }

  public void open() throws DocumentFileException {
    try {
      editor.openFile(canonicalPath);
    }
    catch (AIException ex) {
      throw new DocumentFileException(OPEN_ERR + canonicalPath, ex);
    }
    catch (IOException ex) {
      throw new DocumentFileException(OPEN_ERR + canonicalPath, ex);
    }
  }

  public boolean isOpen() throws DocumentFileException {
    // Example: a query at time T records T; a call at T+500 ms returns the cached value, and one
    // at T+1001 ms queries again.
    if (System.currentTimeMillis() - lastIsOpenRequest > IS_OPEN_CACHE_TIME) {
      try {
        isOpenCache = editor.isFileOpen(canonicalPath);
        // The timestamp is recorded only after a successful query, so while the editor keeps
        // failing every call retries it.
        lastIsOpenRequest = System.currentTimeMillis();
      }
      catch (AIException ex) {
        throw new DocumentFileException(ex);
      }
    }
    return isOpenCache;
  }

  public boolean isWriteable() throws DocumentFileException {
    try {
      return editor.isFileWriteable(canonicalPath);
    }
    catch (AIException ex) {
      throw new DocumentFileException(ex);
    }
  }

  public boolean hasFocus() throws DocumentFileException {
    try {
      return editor.doesFileHaveFocus(canonicalPath);
    }
    catch (AIException ex) {
      throw new DocumentFileException(ex);
    }
  }

  public boolean isModified() throws DocumentFileException {
    try {
      return editor.isFileModified(canonicalPath);
    }
    catch (AIException ex) {
      throw new DocumentFileException(ex);
    }
  }

  /**
   * Not supported.
   */
  public void replace(InputStream content) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   */
  public void replace(InputStream content, String backupPath) {
    throw new UnsupportedOperationException();
  }

  public void compare(String sourcePath,
                      String authorALongName,
                      String authorAShortName,
                      String partnerPath,
                      String authorBLongName,
                      String authorBShortName,
                      Properties params) throws AIException, IOException {
    // Both paths come from the arguments; this instance's own path is not passed to the editor.
    editor.compare(sourcePath,
                   authorALongName,
                   authorAShortName,
                   partnerPath,
                   authorBLongName,
                   authorBShortName,
                   params);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer(canonicalPath);
    buffer.append(' ');
    // An absent version prints as "null" after the path.
    buffer.append(version == null ? null : version.getAsProperties());
    return buffer.toString();
  }

}
