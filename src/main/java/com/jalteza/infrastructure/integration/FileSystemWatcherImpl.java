/*
 * Watches one directory, optionally with its subdirectories, on a thread of its own and turns each
 * batch of reported changes into dispatched events. start launches a WatcherRunnable, which opens
 * a directory handle, reads changes into a reused buffer and passes them through a
 * FileSystemEventBuilder. stop raises the runnable's flag, touches the directory so that a waiting
 * read returns, and then joins the thread.
 */
package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileSystemWatcherImpl implements FileSystemWatcher {
	private static final Logger logger = Logger.getLogger(FileSystemWatcherImpl.class);
	/**
	 * Base name of the short-lived file created in root to wake the watcher; a random number is
	 * appended when a file with that name already exists.
	 */
	private static final String UNBLOCK_FILE = "fsw_unblock";

	private Context context;	
	private final File root;
	private final boolean subdirectories;
	private final int bufferSize;
	private final FileFilter filter;
	private Win32 win32;
	private WatcherRunnable watcher;
	private Thread thread;

	public FileSystemWatcherImpl(
		Context context,
		File root,
		boolean subdirectories,
		int bufferSize,
		FileFilter filter) {
			this.win32 = new Win32Impl();
			this.context = context;
			this.root = root;
			this.subdirectories = subdirectories;
			this.bufferSize = bufferSize;
			this.filter = filter;
			this.watcher = null;
	}

	public boolean isSafeToWatch() {
		return touchDirectory();
	}

	public void start() {
		// A second start without a stop in between fails here, because only stop clears watcher.
		Verify.state(watcher == null);
		watcher = new WatcherRunnable();
		thread = new Thread(watcher, "ICE: FileSystemWatcher");
		thread.start();
	}

	public void stop() {
		if (watcher != null) {
			watcher.stop();
			// The flag is set before the directory is touched, so the change this causes makes the
			// loop exit instead of dispatching events.
			unblockThread();
			try {
				thread.join();
			} catch (InterruptedException interruptedex) {
				logger.error("Watcher thread interrupted", interruptedex);
			} finally {
				thread = null;
				watcher = null;
				context = null;
			}
		}
	}

	private void unblockThread() {
		touchDirectory();
	}

	private boolean touchDirectory() {
		if (root.exists()) {
			File file  = new File(root, UNBLOCK_FILE);
			// Picks an unused name, for example fsw_unblock followed by a value such as 0.42, so
			// that no existing file is overwritten or deleted.
			while (file.exists()) {
				file = new File(root, UNBLOCK_FILE + Math.random());
			}
			try {
				return file.createNewFile();
			} catch (IOException ioex) {
				//Ignore
			} finally {
				file.delete();  //Return value is ignored; don't remove this line
			}
		}
		return false;
	}

	private class WatcherRunnable implements Runnable {
		// File name, directory name and last write changes
		private static final int COMMON_FLAGS = 19;

		/**
		 * volatile because stop writes it from the caller's thread while run reads it on the
		 * watcher thread.
		 */
		private volatile boolean stop;
		private FileSystemEventBuilder eventBuilder;
		
		WatcherRunnable() {
			this.eventBuilder = new FileSystemEventBuilder(context, filter);
		}

		public void run() {
			byte[] buffer = new byte[bufferSize];
			int id = -1;
			try {
				id = getDirectoryHandle();
				int[] count = { 0 };
				// The loop also ends when root is deleted. A failed read ends it through the break
				// below, while thrown errors are logged and the loop reads again.
				while (!stop && root.exists()) {
					try {
						boolean success = readChanges(id, buffer, count);
						if (success) {
							// Skips the batch caused by stop's own file creation.
							if (!stop) {
								dispatchEvents(buffer, count[0]);
							}
						} else {
							logger.error(
								"Couldn't read changes for " +
								root.getAbsolutePath());
							break;
						}
					} catch (Throwable throwable) {
						logger.error("Exception while generating file system events:", throwable);
					}
				}
			} finally {
				eventBuilder = null;
				if (id != -1) {
					win32.CloseHandle(id);
				}
			}
		}

		public void stop() {
			stop = true;
		}

		private int getDirectoryHandle() {
			// Open the directory handle (list access, shared for read/write/delete,
			// open existing, backup semantics).
			return win32.CreateFile(
				root.getAbsolutePath(),
				1,
				7,
				0,
				3,
				33554432,
				0);
		}
	
		private boolean readChanges(int id, byte[] buffer, int[] count) {
			return win32.ReadDirectoryChangesW(
				id,
				buffer,
				buffer.length,
				subdirectories,
				COMMON_FLAGS,
				count,
				0,
				0);
		}

		private void dispatchEvents(byte[] buffer, int count) {
			if (eventBuilder != null) {
				eventBuilder.setBuffer(root, buffer, count);
				while (eventBuilder.hasNext()) {
					FileSystemEvent event = (FileSystemEvent)eventBuilder.next();
					event.dispatchAsynchronously();
				}
			}
		}
	}
}
