/*
 * Checks through the document file store whether the file behind an OS file entity is currently
 * open, and returns the answer as a Boolean.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

/**
 * Determine if file is opened (e.g. locked for Windows files.)
 */
public class IsFileOpenCommand extends DocumentCommandImpl {
	private OsFileEntity osFileEntity;
	private DocumentFileStore fileStore;

	public IsFileOpenCommand(Context context, OsFileEntity osFileEntity) {
		super(context);
		Verify.argument(osFileEntity != null);
		this.osFileEntity = osFileEntity;
	}

	/**
	 * The store is fetched from the context on first use and kept in the field for later calls.
	 */
	protected DocumentFileStore getFileStore() {
		if (fileStore == null) {
			fileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
		}
		return fileStore;
	}

	public Object execute() throws ApplicationException {
		// The primitive result is mapped onto the shared Boolean constants rather than creating
		// new objects.
		return getFileStore().isFileOpen(osFileEntity.getFile()) ? Boolean.TRUE : Boolean.FALSE;
	}
}
