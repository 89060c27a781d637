package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.os.windows.FileNotifyInformation;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * FileSystemEventBuilder builds a set of FileSystemEvents from a buffer of win32 directory
 * change information. The buffer holds an array of FileNotifyInformation structures which
 * is used to build the events.
 *
 * fixme: Breaks abstraction: knows it converts win32 events --> raw java events. maybe
 * an intermediate step is where win32 construct converts to files, then this goes from
 * java.io.File --> our internal format? That would make it convert to our internal format
 * from a known format, instead of going right to our internal format from the unknown
 */
class FileSystemEventBuilder implements Iterator {
	private static final Logger logger = Logger.getLogger(FileSystemEventBuilder.class);

	private Context context;
	private FileFilter filter;
	private FileNotifyInformation[] notifies;
	/**
	 * Index of the next unread entry in notifies.
	 */
	private int notifiesPos;

	/**
	 * Event found by hasNext but not yet returned by next.
	 */
	private FileSystemEvent nextEvent;

	/**
	 * Create a FileSystemEventBuilder.
	 *
	 * @param context context of the builder
	 * @param filter filter applied to events
	 */
	FileSystemEventBuilder(Context context, FileFilter filter) {
		this.context = context;
		this.filter = filter;
	}

	/**
	 * Sets the contents of the buffer. The builder can be reused on multiple buffers by
	 * calling this method between iterations.
	 *
	 * @param root directory the buffer references
	 * @param buffer buffer set by win32 to directory change information
	 * @param bytesReturned number of valid bytes in the buffer; the buffer may be larger
	 */
	public void setBuffer(File root, byte[] buffer, int bytesReturned) {
		Verify.argument(root != null);
		Verify.argument(buffer != null);

		// Zero bytes means the win32 change buffer overflowed; a single MISSED event is reported
		// instead of entries.
		if (bytesReturned == 0) {
			nextEvent = new FileSystemEvent(context, FileSystemEvent.MISSED, null);
		} else {
			nextEvent = null;
			notifies = FileNotifyInformation.processBuffer(root, buffer, bytesReturned);
			notifiesPos = 0;
		}
	}

	/**
	 * Test if there are more events.
	 *
	 * @return true if there are more events
	 */
	public boolean hasNext() {
		if (nextEvent != null) {
			return true;
		}

		// The found event is cached so repeated hasNext calls do not skip entries.
		nextEvent = findNext();

		return nextEvent != null;
	}

	/**
	 * Return the next event in the buffer.
	 *
	 * @return the next fs event
	 * @throws NoSuchElementException there are no more events
	 */
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Object result = nextEvent;
		// Cleared so the following hasNext searches again.
		nextEvent = null;

		return result;
	}

	/**
	 * Not supported by this iterator.
	 *
	 * @throws UnsupportedOperationException not supported by this iterator
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the next event that matches the filter specified.
	 *
	 * @return the next filtered file system event
	 */
	private FileSystemEvent findNext() {
		while (notifies != null && notifiesPos < notifies.length) {
			FileNotifyInformation notify = notifies[notifiesPos++];

			// 4 is the win32 rename (old name) action
			if (notify.getAction() == 4) {
				FileNotifyInformation renameNew = getRenameNewName(notify);

				// Reported if either the old or the new name passes the filter, so files renamed
				// into or out of the filtered set are seen. A rename without a new name is
				// dropped.
				if (renameNew != null && (accept(renameNew.getFile()) || accept(notify.getFile()))) {
					return new FileSystemEvent(context, FileSystemEvent.RENAMED, renameNew.getFile(), notify.getFile());
				}
			} else if (notify.getAction() != 5) // rename (new name) entries are consumed with their old name
			{
				if (accept(notify.getFile())) {
					return new FileSystemEvent(context, notify.getAction(), notify.getFile());
				}
			}
		}

		return null;
	}

	/**
	 * Retrieve the "new name" entry set with rename old name.
	 *
	 * @param renameOld the old name that belongs to the new name
	 * @return the new name notify if found, otherwise null
	 */
	private FileNotifyInformation getRenameNewName(FileNotifyInformation renameOld) {
		assert renameOld.getAction() == 4;

		// notifiesPos already points past the old-name entry, so this is the entry right after it.
		if (notifies.length > notifiesPos) {
			FileNotifyInformation renameNew = notifies[notifiesPos];
			if (renameNew.getAction() == 5) {
				return renameNew;
			}
		}

		// Otherwise the first later new-name entry before the next old-name entry is taken.
		for (int i = notifiesPos; i < notifies.length; i++) {
			FileNotifyInformation renameNew = notifies[i];
			if (renameNew.getAction() == 4) {
				break;
			}
			if (renameNew.getAction() == 5) {
				return renameNew;
			}
		}

		logger.error("Got a rename (old) without a rename (new) for " + renameOld.getFile().getAbsolutePath());

		return null;
	}

	/**
	 * Tests if the file referenced is accepted based on the file filter specified.
	 *
	 * @param file the file to test
	 * @return true if no filter or the filter accepts the file, otherwise false
	 */
	private boolean accept(File file) {
		// A null filter accepts every file.
		return filter == null || filter.accept(file);
	}
}
