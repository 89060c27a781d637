package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.DriveScanner;
import com.jalteza.infrastructure.integration.DriveScannerImpl;
import com.jalteza.infrastructure.integration.IntegrationMessageEvent;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.integration.InvalidMessageException;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.integration.internal.Editor;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link DocumentFileStore}.
 *
 */
public class DocumentFileStoreImpl extends ManagedLifeCycleImpl implements DocumentFileStore, EventConsumer {

    /**
     * Element names read from integration messages.
     */
    private static final String FILE_PATH_KEY = "Path";
    private static final String PREVENT_ADOPTION_KEY = "PreventAdoption";

    /**
     * Compared with IntegrationMessageEvent.getName(). Any other name is ignored without a reply.
     */
    private static final String FILE_OPENED_EVENT = "FileOpened";
    private static final String FILE_VERSIONED_EVENT = "FileVersioned";
    private static final String FILE_CLOSED_EVENT = "FileClosed";

    private static final Logger logger = Logger.getLogger(DocumentFileStoreImpl.class);

    private Editor editor;
    private EntityContext context;
    /**
     * Keyed by the canonical path from DocumentFileImpl.computeCanonicalPath. Every lookup must
     * compute keys the same way or it will miss.
     */
    private Map/*<String, DocumentFile>*/ openFiles;

    // Used to resolve mapped drive paths
    private DriveScanner driveScanner = new DriveScannerImpl();

    // This object starts the file system event dispatcher when it is started,
    // if the IntegrationService is available.
    private FileSystemEventDispatcher fileSystemEventDispatcher;

    public DocumentFileStoreImpl(EntityContext context) {
        this.context = context;
    }

    /**
     * Must run before any other store method, because openFiles is null until here.
     */
    protected void doInitialize(String stackName) {
        super.doInitialize(stackName);
        openFiles = new HashMap();
    }

    protected void doStart() {
        context.getEventBus().register(this);

        fileSystemEventDispatcher = new FileSystemEventDispatcher(context, this, driveScanner);

        // The dispatcher is always created, but file system watching starts only when an
        // IntegrationService is registered.
        if (context.containsService(IntegrationService.class)) {
            fileSystemEventDispatcher.start();
        }
        else {
            // not fatal. Just log the fact that this part of Flux won't be working.
            logger.warn("IntegrationService is not available. Not watching the file system.");
        }
    }

    protected void doPreStop() {
        context.getEventBus().unregister(this);

        if (fileSystemEventDispatcher != null) {
            fileSystemEventDispatcher.stop();
        }
    }

    public Class getRegistrationKey() {
        return DocumentFileStore.class;
    }

    /**
     * Takes plain paths only, no "file:" URIs. Always builds a new instance with no version and
     * never consults openFiles.
     */
    public DocumentFile createDocumentFile(String fileName) {
        Verify.argument(fileName != null);
        Verify.argument(!fileName.startsWith("file:"), "URI is not allowed here");

        return createDocumentFile(new File(fileName), null);
    }

    /**
     * Looking up by canonical path lets different spellings of the same file, such as a mapped
     * drive, find one instance.
     */
    public DocumentFile createDocumentFile(File file) {
        // Return the "same" instance for files that are known to be open.
        DocumentFile documentFile = (DocumentFile)openFiles.get(DocumentFileImpl.computeCanonicalPath(file, driveScanner));

        if (logger.isDebugEnabled() && documentFile!=null) {
            try {
                logger.debug("Found DocumentFile in cache for " +file.getAbsolutePath()+ documentFile.getVersionDescriptor());
            }
            catch (DocumentFileException ex) {
                logger.error("Description of what failed:", ex);
            }
        }
        // A newly built instance is not added to openFiles.
        return ((documentFile == null) ?  createDocumentFile(file, null) : documentFile);
    }

    /**
     * Never consults openFiles. The given descriptor, possibly null, is used as is.
     */
    public DocumentFile createDocumentFile(File file, VersionDescriptor versionDescriptor) {
        return new DocumentFileImpl(file, versionDescriptor, getEditor(), driveScanner);
    }

    //
    // Events
    //

    public void handleIntegrationMessageEvent(IntegrationMessageEvent event) {
        Verify.argumentNotNull(event, "event");
        Message message = event.getMessage();
        Verify.argumentNotNull(message, "message");

        // Untrackable files get an error reply. Encoding and missing-path problems are also
        // answered with error replies instead of exceptions.
        String eventName = event.getName();
        try {
            if (!isEventFileTrackable(message)) {
                event.setErrorReply("Received an event for an unsupported file (ignoring the event): " + message);
            }
            else {
                if (FILE_VERSIONED_EVENT.equals(eventName)) {
                    DocumentFile file = createDocumentFile(message);
                    assert file != null;
                    // A versioned event only replaces an entry that is already open; it never adds
                    // one.
                    if (this.openFiles.containsKey(file.getCanonicalPath())) {
                        // there's an associated file, so replace it with the updated one
                        this.openFiles.put(file.getCanonicalPath(), file);
                    }

                    // Adoption is prevented whenever the element is present, whatever its value.
                    boolean adoptionPrevented = message.elements().get(PREVENT_ADOPTION_KEY) != null;
                    new FileVersionedEvent(context, file, adoptionPrevented).dispatchAsynchronously();
                }
                else if (FILE_OPENED_EVENT.equals(eventName)) {
                    DocumentFile file = createDocumentFile(message);
                    // Replaces any instance already held for the path, dropping its cached version
                    // and open state.
                    openFiles.put(file.getCanonicalPath(), file);
                    new FileOpenedEvent(context, file).dispatchAsynchronously();
                }
                else if (FILE_CLOSED_EVENT.equals(eventName)) {
                    DocumentFile file = createDocumentFile(message);
                    // Removal is by canonical path, so the instance removed is not necessarily the
                    // one in the event.
                    openFiles.remove(file.getCanonicalPath());
                    new FileClosedEvent(context, file).dispatchAsynchronously();
                }
            }
        }
        catch (EncodingException ex) {
            event.setErrorReply("Got a poorly encoded message: " + message);
        }
        catch (InvalidMessageException ex) {
            event.setErrorReply("Got an invalid message (" + ex.getMessage() + "): " + message);
        }
    }

  /**
   * We don't care about any non-trackable file events. This will return true for any file event that is
   * trackable and false for any which are not. Note that it is possible for this to return a true value for a file path which
   * may not exist on the file system - to check if a file exists on the file system, use {@link DocumentFile#exists()}.
   *
   */
  private boolean isEventFileTrackable(Message event) throws InvalidMessageException {
    assert event != null;
    String path = (String)event.elements().get(FILE_PATH_KEY);
    // Messages without a path pass here, then fail in createDocumentFile(Message) with
    // InvalidMessageException.
    if (path == null) {
        return true; // we believe that we can track if it had no path ...
    }
    else {
      return getEditor().canSetFileProperties(path);
    }
  }

  /**
   * Gets a list of documents that might be tracked by Flux. The returned collection will not contain any DocumentId's that
   * are untracked. Errors reading version information are logged and skipped.
   *
   */
  public Collection getOpenDocuments() {
    // A set, so two open files with the same document ID give one entry. Files whose version isn't
    // cached yet are read through the editor.
    HashSet docs = new HashSet(this.openFiles.size());
    for (Iterator i = this.openFiles.values().iterator(); i.hasNext();) {
      DocumentFile file = (DocumentFile)i.next();
      try {
        VersionDescriptor version = file.getVersionDescriptor();
        if (version != null && !version.isEmpty() && version.getDocumentId() != null) {
          docs.add(version.getDocumentId());
        }
      }
      catch (DocumentFileException dfe) {
        logger.error("error retrieving version descriptor for " + file.getFile().getAbsolutePath(), dfe);
      }
    }
    return docs;
  }

  /**
   * Get an unmodifiable collection of open files on the system. Neither the returned collection nor
   * any of its items are guaranteed to be kept in sync with the state of the file system.
   *
   */
  public Collection getOpenFiles() {
    // This is a live view: later opens and closes show through it.
    return Collections.unmodifiableCollection(openFiles.values());
  }

  public void addOpenFile(File file) {
    DocumentFile documentFile = createDocumentFile(file);
    openFiles.put(documentFile.getCanonicalPath(), documentFile);
  }

  public boolean isFileOpen(File file) {
    if (file == null) {
      return false;
    }
    // Uses the same key computation as openFiles so the lookup can match.
    String absoluteFilePath = DocumentFileImpl.computeCanonicalPath(file, driveScanner);
    return this.openFiles.containsKey(absoluteFilePath);
  }

  public DocumentFile getFileWithFocus(File file) throws DocumentFileException {
    // this should never be null, but just in case...
    if (file == null) {
      return null;
    }

    String absoluteFilePath = DocumentFileImpl.computeCanonicalPath(file, driveScanner);
    String activeDocument;
    try {
      activeDocument = getEditor().getFileWithFocus(absoluteFilePath);
    }
    catch (AIException ex) {
      throw new DocumentFileException("Couldn't get file with focus", ex);
    }
    if (activeDocument == null) {
      return null;
    }
    // Builds a fresh instance through the String overload rather than returning the one held in
    // openFiles.
    return createDocumentFile(activeDocument);
  }

  public Collection getRecentFiles() {
    // Always empty.
    return Collections.EMPTY_SET; // we don't currently support recently used file lists
  }

  //
  // Private methods
  //

  private DocumentFile createDocumentFile(Message event) throws EncodingException, InvalidMessageException {
    String path;
    VersionDescriptor versionDescriptor;
    path = (String)event.elements().get(FILE_PATH_KEY);
    if (path == null) {
      throw new InvalidMessageException("Missing required element: " + FILE_PATH_KEY);
    }
    // The descriptor is built from every message element, including Path.
    versionDescriptor = new VersionDescriptor(event.elements());
    return createDocumentFile(new File(path), versionDescriptor);
  }

  private Editor getEditor() {
    // Looked up on first use and then kept. An IntegrationService must be registered in the
    // context by then.
    if (editor == null) {
      // cache this for the next time we need it
      IntegrationService integrationService = (IntegrationService)context.getService(IntegrationService.class);
      assert integrationService != null;
      this.editor = integrationService.getEditor();
    }
    assert editor != null;
    return editor;
  }

    protected EntityContext getContext() {
        return this.context;
    }
}
