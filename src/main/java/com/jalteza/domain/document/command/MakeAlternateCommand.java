package com.jalteza.domain.document.command;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Registers an alternate file against a given version.
 */
public class MakeAlternateCommand extends SaveAsRelatedCommand {
	public static final String FAILURE_FILE_MISSING = "failure.file.missing";
	public static final String FAILURE_FILE_READONLY = "failure.file.readonly";
	public static final String FAILURE_DOCUMENT_MODIFIED = "failure.document.modified";

	private static final Logger logger = Logger.getLogger(MakeAlternateCommand.class);

	public MakeAlternateCommand(Context context, VersionEntity versionEntity, File file) {
		super(context, versionEntity, file);
	}

	public MakeAlternateCommand(Context context, OsFileEntity osFileEntity) {
		super(context, osFileEntity);
	}

	/**
	 * The checks run in this order. File.canWrite is also false for a missing file, so the
	 * existence check must come first to report "missing" rather than "read only".
	 */
	public void validate() throws ApplicationException {
		super.validate();

		// stop them if the target file is not there
		if (!getFile().exists()) {
			throw new ApplicationException(FAILURE_FILE_MISSING);
		}
		// Can't update a file which is marked read only
		if (!getFile().canWrite()) {
			throw new ApplicationException(FAILURE_FILE_READONLY);
		}
		// fail right away if the target file has changed, so we can
		// give the user more appropriate prompts
		DocumentFile docFile = getDocumentFile();
		if (docFile.isModified()) {
			throw new ApplicationException(FAILURE_DOCUMENT_MODIFIED);
		}
	}

	/**
	 * validate runs again here, so a direct call to execute cannot skip the checks.
	 */
	public Object execute() throws ApplicationException {
		validate();

		// Archiving runs before the metadata write, so any preserved copy holds the file as it was
		// before this change.
		archiveIfNeeded();

		// update the file metadata without showing a dialog
		updateFileMetadata(false);

		// Registration runs only after the metadata write succeeded; an exception from the write
		// skips it.
		new RegisterDocumentEvent(context, getFile()).dispatchAsynchronously();

		return null;
	}
}
