/*
 * Turns raw file system notifications into domain events on a background thread. start launches
 * the processing thread, sets queueing and starts one recursive watcher per fixed drive, and an
 * EventQueueBuilder registered on the EventBus for FileSystemEvent appends each notification to a
 * shared LinkedQueue while queueing is set. The EventQueueProcessor takes events in arrival order,
 * filters them by file type, hidden folder, open state and tracked state, and dispatches
 * FileAdded, FileModified, FileRemoved or FolderMoved events. stop halts the watchers, clears
 * queueing and enqueues a sentinel, so the thread drains the queue and ends before join returns.
 */
package com.jalteza.domain.document.documentfile;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.DriveScanner;
import com.jalteza.infrastructure.integration.FileSystemEvent;
import com.jalteza.infrastructure.integration.FileSystemWatcher;
import com.jalteza.infrastructure.integration.FileSystemWatcherImpl;
import com.jalteza.infrastructure.integration.internal.DisconnectedEditor;
import com.jalteza.infrastructure.os.windows.WindowsFileInfo;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/*
 * Listens to low level file system events and asynchronously generates
 * corresponding file system events on the event bus.
 *
 */
class FileSystemEventDispatcher {

    private static final Logger logger = 
        Logger.getLogger(FileSystemEventDispatcher.class);

    /**
     * Separate category: at debug level, events for directories go here and all others go to the
     * class logger.
     */
    private static final Logger verboseLogger = 
        Logger.getLogger("filesystemevents");

    private final static String BUFFER_SIZE_PREFERENCE_KEY =
        "fileSystemWatcher.bufferSize";

    /**
     * Fallback of 32 * 1024 = 32768, used when the preference key has no value.
     */
    private final static int DEFAULT_BUFFER_SIZE = 32 * 1024;

    private Context context;

    private DocumentFileStore fileStore;

    private DriveScanner driveScanner;
    
    /**
     * Replaceable through setWindowsFileInfo; it answers the hidden-folder, recycle-bin and
     * display-name questions for the processor.
     */
    private WindowsFileInfo windowsFileInfo = new WindowsFileInfo();

    /**
     * Holds only watchers that passed isSafeToWatch; start requires it to be empty, and stop
     * clears it.
     */
    private ArrayList watchers = new ArrayList(5);

    private Thread processingThread;

    /**
     * Created and registered on the EventBus at most once per dispatcher; a later start reuses the
     * same registered builder.
     */
    private EventQueueBuilder eventQueueBuilder;

    /**
     * Volatile because start and stop write it while the builder reads it on whichever thread
     * delivers bus events.
     */
    private volatile boolean queueing;

    /**
     * Unbounded queue shared by the builder as producer and the processing thread as consumer; it
     * holds FileSystemEvent objects plus the shutdown sentinel.
     */
    private final LinkedQueue events = new LinkedQueue();
    
    /**
     * Sentinel compared by identity in run; it is never cast to FileSystemEvent.
     */
    private static final Object SHUTDOWN_EVENT = new Object();

    /**
     * Creates a system file system events dispatcher.
     *
     * @param context the Context; cannot be null
     */
    FileSystemEventDispatcher(Context context, 
                              DocumentFileStore fileStore,
                              DriveScanner driveScanner) {
        Verify.argument(context != null);
        Verify.argument(fileStore != null);
        Verify.argument(driveScanner != null);        
        this.context = context;
        this.fileStore = fileStore;
        this.driveScanner = driveScanner;
    }
    
    void setWindowsFileInfo(WindowsFileInfo windowsFileInfo) {
    	this.windowsFileInfo = windowsFileInfo;
    }

    void start() {
        // A second start without stop fails here whenever the first start added at least one
        // watcher.
        Verify.state(watchers.size() == 0);

        if (isEnabled()) {
            // Thread and queueing come up before any watcher starts, so the first notifications
            // are not dropped by the queueing check.
            startProcessingThread();
            queueing = true;
            
            createWatchers();
            Iterator iter = watchers.iterator();
            while (iter.hasNext()) {
                ((FileSystemWatcher) iter.next()).start();
            }
        }
        else {
            logger.warn("File system events are disabled.");
        }
    }

    /**
     * Order matters: watchers stop first, then new events are refused, then the sentinel lets the
     * thread finish what is already queued. If start found events disabled, processingThread is
     * null and only the list is cleared.
     */
    void stop() {
        Iterator iter = watchers.iterator();
        while (iter.hasNext()) {
            FileSystemWatcher watcher = (FileSystemWatcher)iter.next();
            watcher.stop();
        }
        watchers.clear();

        queueing = false;
        stopProcessingThread();
    }

    /**
     * True from the start that launched the thread until stop's join completes and clears the
     * field.
     */
    boolean isProcessing() {
        return processingThread != null && processingThread.isAlive();
    }

    private boolean isEnabled() {
        // Boolean.TRUE is the fallback value, so events stay on unless the context supplies a
        // different value for the key.
        return context.get("enable.file.system.events", Boolean.TRUE).equals(Boolean.TRUE);
    }

    private void startProcessingThread() {
        assert processingThread == null;
        processingThread = new Thread(new EventQueueProcessor(), 
                                      "ICE: File System Events");
        processingThread.start();        
    }

    private void stopProcessingThread() {
        if (processingThread != null) {
            // The sentinel goes behind every queued event, so run processes them all before it
            // returns and join wakes.
            try {
                // drop poison pill
                events.put(SHUTDOWN_EVENT);
                processingThread.join();
                assert !processingThread.isAlive();
                processingThread = null;
            }
            catch (InterruptedException e) {
                logger.error("Couldn't shut down the file system event "
                             + "queue thread:", e);
            }
        }
    }

    private void createWatchers() {
        assert watchers != null;

        // Only the first call creates and registers the builder; on restarts the existing one
        // keeps receiving bus events.
        if (eventQueueBuilder == null) {
            eventQueueBuilder = new EventQueueBuilder();
            EventBus eventBus = (EventBus)context.getService(EventBus.class);
            eventBus.register(eventQueueBuilder,
                              FileSystemEvent.class);
        }

        FileFilter filter = new SupportedFileFilter();
        
        int bufferSize = getBufferSize();
        
        // One watcher per fixed drive, watching subdirectories too; a watcher whose isSafeToWatch
        // check fails is logged and never added or started.
        File[] drives = driveScanner.getFixedDrives();
        for (int i = 0; i < drives.length; i++) {            
            FileSystemWatcher watcher = createWatcher(drives[i], true,
                                                      bufferSize, filter);
            if (watcher.isSafeToWatch()) {
                logger.info("Watching file system events on " + drives[i]);
                watchers.add(watcher);	
            } else {
            	logger.info("Not safe to watch file system events on " + drives[i]);
            }
        }
    }
    
    /*
     * Binding point for testing
     */
    FileSystemWatcher createWatcher(File root,
                                    boolean subdirectories,
                                    int bufferSize,
                                    FileFilter filter) {
        // Tests can override this method; the production watcher receives the context, root,
        // recursion flag, buffer size and shared filter.
        return new FileSystemWatcherImpl(context, root,
                                         subdirectories,
                                         bufferSize, filter);
    }

    private int getBufferSize() {
        SystemPreferenceManager prefs = (SystemPreferenceManager)
            context.getService(SystemPreferenceManager.class);
        // Read from system preferences on each createWatchers call, so a changed value applies at
        // the next start.
        return prefs.getInt(BUFFER_SIZE_PREFERENCE_KEY, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Producer side: receives FileSystemEvent objects from the EventBus and appends them to the
     * shared queue.
     */
    private class EventQueueBuilder implements EventConsumer {

        public void handleFileSystemEvent(FileSystemEvent fse) {
            // Drops events that arrive before start or after stop has cleared the flag.
            if (!queueing) {
                return;
            }
            
            if (logger.isDebugEnabled() || verboseLogger.isDebugEnabled()) {
                // An event whose getFile is null, or names a non-directory, is logged to the class
                // logger.
                if (fse.getFile() != null && 
                    fse.getFile().isDirectory()) {
                    verboseLogger.debug(fse);
                } else {
                    logger.debug(fse);                    
                }
            }
            
            // If the put is interrupted, the event is lost and only an error is logged.
            try {
                events.put(fse);
            }
            catch (InterruptedException e) {
                logger.error("Unexpected interruption while queueing "
                             + "file system events:", e);
            }
        }     
    }

    /**
     * Consumer side, running on the single processing thread; lastEvent holds the previous event
     * so an ADDED directory can be paired with a REMOVED just before it.
     */
    private class EventQueueProcessor implements Runnable {

        private FileSystemEvent lastEvent;

        public void run() {
            boolean shutdown = false;
            // After the sentinel the loop still runs until the queue is empty, so events queued
            // behind it are handled too.
            while (!shutdown || !events.isEmpty()) {
                Object event = null;
                try {
                    // Blocks until the builder or stop puts something in the queue.
                    event = events.take();
                    if (event == SHUTDOWN_EVENT) {
                        shutdown = true;
                        continue;
                    }
                    processEvent((FileSystemEvent)event);
                }
                catch (Throwable e) {
                    logger.error(new StringBuffer().append("Exception while processing ")
                            .append("file system event: ").append(event).toString(),e);
                }
            }
        }

        private void processEvent(FileSystemEvent fse) {           
            switch (fse.getAction()) {
                case FileSystemEvent.ADDED :
                    handleAdded(fse.getFile());
                    break;
                case FileSystemEvent.MODIFIED :
                    handleModified(fse.getFile());
                    break;
                case FileSystemEvent.RENAMED :
                    handleRenamed(fse.getOldFile(), fse.getFile());
                    break;
                case FileSystemEvent.REMOVED :
                    handleRemoved(fse.getFile());
                    break;
                case FileSystemEvent.MISSED :
                    logger.warn("Missed one or more file system events.");
                    break;
                default:
                    logger.error(new StringBuffer().
                            append("Unrecognized file system event action")
                            .append(':').append(fse.getAction()).toString());
            }
            // Updated for every action, MISSED and unrecognized ones included, so only the
            // immediately preceding event can be paired with a new folder.
            lastEvent = fse;
        }

        private void dispatchEvent(DispatchableEvent event) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuffer().append("^ ")
                             .append(event).toString());
            }
            // Every outgoing domain event passes through here, after a debug line prefixed with "^
            // ".
            event.dispatchAsynchronously();
        }

        private void handleAdded(File file) {
            if (!file.isDirectory()) {
                if (isSupported(file)) {                
                    assert fileStore != null;
                    DocumentFile docFile =
                        fileStore.createDocumentFile(file, null);
                    try {
                        // Suppressed when in a hidden folder outside the recycle bin, when open,
                        // or when untracked. For example, a tracked, closed document in the
                        // recycle bin produces FileAddedEvent; the same document in another hidden
                        // folder produces nothing.
                        if ((windowsFileInfo.isInHiddenFolder(file) &&
                            !windowsFileInfo.isInRecycleBin(file)) ||
                            isOpen(docFile) || !docFile.isTracked()) {                                               
                            return;
                        }
                        dispatchEvent(new FileAddedEvent(context, docFile));
                    }
                    catch (DocumentFileException e) {
                        logger.debug(new StringBuffer().append("Couldn't ")
                                     .append("determine if file is tracked; not sending ")
                                     .append("FileAdded ")
                                     .append(docFile.getCanonicalPath()).append(' ')
                                     .append(e.getMessage()).toString());
                    }               
                }    
            } else {
                // A new directory matched to the REMOVED just before it becomes a FolderMovedEvent
                // from the removed path to this one.
                if (isMovedFolder(file))  {
                    assert lastEvent != null;
                    dispatchEvent(new FolderMovedEvent(                                      
                                      context, lastEvent.getFile(), file));
                }
            }
        }

        private void handleRemoved(File file) {
            // Tracked state and hidden folders are not consulted here; the event carries the raw
            // File, so its getFileEntity returns null.
            if (isSupported(file)) {
                DocumentFile docFile =
                    fileStore.createDocumentFile(file, null);
                if (!isOpen(docFile)) {
                    dispatchEvent(new FileRemovedEvent(context, file));
                }
            } 
        }

        private void handleModified(File file) {
            if (!file.isDirectory() && isSupported(file)) {
                assert fileStore != null;
                DocumentFile docFile =
                    fileStore.createDocumentFile(file, null);
                try {
                    // Only a hidden-folder location outside the recycle bin, or a document both
                    // open and tracked, suppresses the event. For example, open and untracked
                    // sends FileModifiedEvent, closed and tracked sends it, open and tracked does
                    // not.
                    if (windowsFileInfo.isInHiddenFolder(file) &&
                        !windowsFileInfo.isInRecycleBin(file)) {
                        return;
                    }
                    boolean isOpen = isOpen(docFile);
                    boolean isTracked = docFile.isTracked();
                    if (isOpen && isTracked) {
                        return;
                    }   
                    dispatchEvent(new FileModifiedEvent(context, docFile));
                } catch (DocumentFileException e) {
                    logger.debug(new StringBuffer().append("Couldn't ")
                                 .append("determine if file is tracked; not ")
                                 .append("sending FileModified ")
                                 .append(docFile.getCanonicalPath()).append(' ')
                                 .append(e.getMessage()).toString());
                }               
            }
        }
        
        private void handleRenamed(File oldFile, File newFile) {
            // A file rename that is not part of an Office save becomes a remove of the old path
            // followed by an add of the new one.
            if (!newFile.isDirectory()) {
                if (!handleOfficeSave(oldFile, newFile)) {
                    handleRemoved(oldFile);
                    handleAdded(newFile);
                }
                else {
                    logger.debug(new StringBuffer().append("Skipping rename (Office save): ").append(oldFile).append(" --> ").append(newFile).toString());
                }
            } 
            else if (!isDirectoryEmpty(newFile)) {
                dispatchEvent(new FolderMovedEvent(                                      
                                        context, oldFile, newFile));
            }
        }
        
        /*
         * Checks for and handles a common sequence of events generated when 
         * a file is saved from the target Office application:
         * (1) The file is renamed from monitored (.doc, etc) to a temporary file (.tmp).
         * (2) The temporary file is modified.
         * (3) The temporary file is deleted.
         * (4) The temporary file is renamed back from .tmp to .doc, etc.
         * 
         * @return true if this an Office save.
         */
        private boolean handleOfficeSave(File oldFile, File newFile) {
        	// report.doc renamed to abc.tmp returns true and sends nothing; abc.tmp renamed back
        	// to report.doc sends FileModifiedEvent only if report.doc is untracked, and returns
        	// true either way.
        	if (isRenameFromTemp(oldFile, newFile)) {
                DocumentFile docFile = fileStore.createDocumentFile(newFile, null);
                if (!isTracked(docFile)) {
                    dispatchEvent(new FileModifiedEvent(context, docFile));
                }
                return true;
        	} 
        	return isRenameToTemp(oldFile, newFile); 
        }

        private boolean isRenameToTemp(File oldFile, File newFile) {
        	String oldFileName = oldFile.getAbsolutePath(); 
        	if (!DisconnectedEditor.isSupportedFileType(oldFileName)) return false;
        	return isTempFile(newFile);
        }

        private boolean isRenameFromTemp(File oldFile, File newFile) {
        	String newFileName = newFile.getAbsolutePath(); 
        	if (!DisconnectedEditor.isSupportedFileType(newFileName)) return false;
        	return isTempFile(oldFile);
        }
        
        private boolean isTempFile (File file) {
        	// Lower-casing makes x.TMP and x.tmp both count as temp files.
        	String fileExtension = IoUtils.getFileExtension(file).toLowerCase();
        	return fileExtension.equals("tmp");
        }
        
        private boolean isSupported(File file) {   
        	// Files that SupportedFileFilter classes as backups are excluded before the file type
        	// is checked.
        	if (SupportedFileFilter.isBackupFile(file)) return false;

        	return DisconnectedEditor.isSupportedFileType(file.getAbsolutePath()); 
        }

        private boolean isOpen(DocumentFile docFile) {
            try {
                return docFile.isOpen();
            } catch (DocumentFileException e) {
                logger.warn(new StringBuffer().append("Couldn't determine if ")
                            .append("file is open ").append(docFile.getCanonicalPath())                             
                            .append(' ').append(e.getMessage()).toString());            
                // A failed check counts as not open, so callers still send their event.
                return false;
            }
        }

        private boolean isTracked(DocumentFile docFile) {
            try {
                return docFile.isTracked();
            } catch (DocumentFileException e) {
                // Every failure counts as untracked; the existence test only skips the debug line
                // for files that are already gone.
                if (!docFile.exists()) return false;
                logger.debug(new StringBuffer().append("Couldn't determine ")
                            .append("if file is tracked; assuming it isn't ")
                            .append(docFile.getCanonicalPath())
                            .append(' ').append(e.getMessage()).toString());
                return false;
            }
        }        


        private boolean isMovedFolder(File file) {
            // An existing, non-empty folder that appears right after a
            // removal of the same name is treated as a moved folder.
            if (!file.exists()) return false;	
            if (lastEvent == null) return false;
            // For example, REMOVED for C:\a\Docs followed by ADDED for D:\b\Docs with entries
            // yields FolderMovedEvent(C:\a\Docs, D:\b\Docs).
            return wasFileJustRemoved(file) && !isDirectoryEmpty(file);            
        }
        
        private boolean wasFileJustRemoved(File file) {                        
            if (lastEvent.getAction() != FileSystemEvent.REMOVED) return false;
            try {
                // Compares the display-name form of the new folder's name with the removed file's
                // name; if that lookup throws, a folder inside the recycle bin still counts as
                // just removed.
                File comparisonFile = windowsFileInfo.getDisplayNameFile(file);
                return (comparisonFile.getName().
                    equals(lastEvent.getFile().getName()));
            } catch (IOException e) {
                return windowsFileInfo.isInRecycleBin(file);
            }            
        }

        private boolean isDirectoryEmpty(File file) {
            // A missing path counts as empty, while a null listing counts as non-empty, so a
            // folder that cannot be listed still yields a move event.
            if (!file.exists()) return true;
            String[] files =  file.list();
            if (files == null) {
                logger.warn("Possible I/O error. We think this is a directory, but a null list of contents was returned.");
                return false;
            }
            return files.length == 0;
        }

    }
}
