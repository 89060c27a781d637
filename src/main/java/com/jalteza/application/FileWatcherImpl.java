/*
 * Scans directory trees in the background and registers each regular file it finds as a document.
 * On start, if a local identity exists, a task is put on the global timer that later calls
 * examineFileSystem with no root. Each call hands a FileWatcherHelper to the global thread pool.
 * With no root, the helper reads a list of roots from user preferences; otherwise it scans the
 * given root. It walks each tree depth-first, turns files into DocumentFile objects and runs the
 * register command, and it stops early once the context is stopping, stopped or disposed.
 */
package com.jalteza.application;

import com.jalteza.application.command.CommandLibraryImpl;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.util.GlobalThreadPool;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import java.io.File;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class FileWatcherImpl extends ManagedLifeCycleImpl implements FileWatcher{
  private static final Logger logger = Logger.getLogger(FileWatcherImpl.fileWatcherImplClass == null
      ? FileWatcherImpl.fileWatcherImplClass = classForName("com.jalteza.application.FileWatcherImpl")
      : FileWatcherImpl.fileWatcherImplClass);

  private ApplicationContext context;
  private IdentityManager identityManager;
  private final TimerService timerService;
  private GlobalThreadPool threadPool;
  private CommandLibraryImpl commandLibrary;
  private DocumentFileStore documentFileStore;
  static Class fileWatcherImplClass;
  static Class identityManagerClass;
  static Class globalThreadPoolClass;
  static Class commandLibraryClass;
  static Class documentFileStoreClass;
  static Class fileWatcherClass;
  static Class userPreferenceManagerClass;

  /**
   * All services are fetched from the context here, so they must already be available at
   * construction. The command library is cast to CommandLibraryImpl, so a different implementation
   * would fail with ClassCastException.
   */
  public FileWatcherImpl(ApplicationContext context, TimerService timerService){
    this.context = context;
    this.identityManager = (IdentityManager) context.getService(identityManagerClass == null
        ? identityManagerClass = classForName("com.jalteza.domain.identity.IdentityManager")
        : identityManagerClass);
    this.timerService = timerService;
    threadPool = (GlobalThreadPool) context.getService(globalThreadPoolClass == null
        ? globalThreadPoolClass = classForName("com.jalteza.infrastructure.util.GlobalThreadPool")
        : globalThreadPoolClass);
    commandLibrary = (CommandLibraryImpl)context.getService(commandLibraryClass == null
        ? commandLibraryClass = classForName("com.jalteza.application.command.CommandLibrary")
        : commandLibraryClass);
    documentFileStore = (DocumentFileStore) context.getService(documentFileStoreClass == null
        ? documentFileStoreClass = classForName("com.jalteza.domain.document.documentfile.DocumentFileStore")
        : documentFileStoreClass);
  }

  protected void doInitialize(String stackName) {
    super.doInitialize(stackName);

  }

  protected void doStart() {
    super.doStart();

    // Without a local identity no automatic scan is scheduled, but explicit examineFileSystem
    // calls still work.
    if (identityManager.getLocalIdentity() != null) {
      NamedTimer timer = timerService.getGlobalTimer();
      // The task is scheduled with a delay of 180000 and passes null, so the helper falls back to
      // the preference list of roots.
      timer.schedule(new TimerTask() {
        public void run(){
          examineFileSystem(null);
        }
      }, 180000L);
    }
  }

  public Class getRegistrationKey() {
    return fileWatcherClass == null
      ? fileWatcherClass = classForName("com.jalteza.application.FileWatcher")
      : fileWatcherClass;
  }

  public void examineFileSystem(String rootDirectory) {
    // Returns at once. Each call queues its own helper on the pool, and the scan itself happens
    // there.
    threadPool.executeAsynchronously(new FileWatcherHelper(rootDirectory));
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  private class FileWatcherHelper extends Thread {

    private String rootDirectory;
    /**
     * Reset by each startScan, so with several roots it times only the current one.
     */
    private long startTimeMillis;

    public FileWatcherHelper(String rootDirectory) {
      this.rootDirectory = rootDirectory;
    }

    public void run() {
      // decrease our priorty so as not to steal cpu time
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      // A null root and an empty root both mean: scan the roots configured in preferences.
      if (rootDirectory == null || rootDirectory.equals("")) {
        UserPreferenceManager userPreferenceManager
            = (UserPreferenceManager) context.getService(userPreferenceManagerClass == null
            ? userPreferenceManagerClass = classForName("com.jalteza.infrastructure.preference.UserPreferenceManager")
            : userPreferenceManagerClass);
        String dirList = userPreferenceManager.getString("fileWatcher.scan_drive_list");

        if (dirList != null && !dirList.equals("")) {
          // Roots may be separated by commas or semicolons, and empty entries are skipped. For
          // example, "/a,/b;;/c" yields three scans, run one after another on this same task.
          StringTokenizer st = new StringTokenizer(dirList, ",;");
          while (st != null && st.hasMoreTokens()) {
            String token = st.nextToken();
            startScan(token);
          }
        }
      } else {
        startScan(rootDirectory);
      }
    }

    private void startScan(String rootDirectory) {
      startTimeMillis = System.currentTimeMillis();
      logger.info(">> starting scan on " + rootDirectory);
      walkFolderHierarchy(new File(rootDirectory));
      logger.info(">> scan completed in " + (System.currentTimeMillis() - startTimeMillis) + " milliseconds");
    }

    private void walkFolderHierarchy(File folder) {
      // Only checked when assertions are enabled.
      assert folder != null;
      if (!folder.exists()) {
        logger.warn("walkFolderHierarchy called with non-existant folder: " + folder);
        return;
      }
      // listFiles returns null when the path is not a directory or cannot be read, and then
      // nothing is visited.
      File[] fileList = folder.listFiles();

      if (fileList != null) {
        for (int i = 0; i < fileList.length; ++ i) {
          // be nice about killing the scan if a shutdown occurs
          if (context.isPreStopped() ||
              context.isStopped() ||
              context.isDisposed()) {
            return;
          }

          File file = fileList[i];
          // Entries that are neither directories nor regular files are ignored.
          if (file.isDirectory()) {
            if (shouldVisitFolder(file)) {
              walkFolderHierarchy(file);
            }
          } else if (file.isFile()) {
            visitFile(file);
          }
        }
      }
    }

    private void visitFile(File file) {
      try {
        logger.debug(file);
        // Any failure here, including one from the register command, is logged with the file name
        // only and does not stop the scan.
        DocumentFile documentFile = FileWatcherImpl.this.documentFileStore.createDocumentFile(file);
        CommandExecutor executor = FileWatcherImpl.this.commandLibrary.getRegisterCommand(documentFile);
        // Files that the register command will not accept are skipped without logging.
        if (executor.canExecute()) {
          executor.execute();
        }
      } catch (Throwable t) {
        logger.error("unable to register file: " + file.toString());
      }
    }

    /**
     * Always true, so every subfolder is descended into.
     */
    private boolean shouldVisitFolder(File file) {
      return true;
    }
  }
}
