package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.integration.internal.AIFileLockedException;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Makes the document represented by a file a master.
 */
public class MakeMasterCommand extends SaveAsMasterCommand {
    private static final Logger logger = Logger.getLogger(MakeMasterCommand.class);

    public static final String FAILURE_FILE_MISSING = "failure.file.missing";
    public static final String FAILURE_FILE_READONLY = "failure.file.readonly";
    public static final String FAILURE_DOCUMENT_MODIFIED = "failure.document.modified";
    public static final String FAILURE_DOCUMENT_LOCKED = "failure.document.locked";

	/**
	 * Constructor. This type of constructor has the limitation that the file must already
	 * have an attached file identity.
	 *
	 * @param context to work in.
	 * @param fileIdentity which must be non-null.
	 */
	public MakeMasterCommand(Context context, OsFileEntity fileIdentity) {
		// fileIdentity must be non-null because its file is read at once. No document id is given,
		// so the master is taken from the file's current version.
		this(context, null, fileIdentity.getFile(), fileIdentity);
	}

	/**
	 * Constructor of average use. If this version is used, fileIdentity is assumed to be the
	 * same as defined by the provided file or absent.
	 *
	 * @param context to work in
	 * @param documentId of the master document to associate this file with, null
	 *                   if one has yet to be created
	 * @param file that will be the master document
	 */
	public MakeMasterCommand(Context context, Identifier documentId, File file) {
		this(context, documentId, file, null);
	}

	/**
	 * Constructor.
	 *
	 * @param context to work in
	 * @param documentId of the master document to associate this file with, null
	 *                   if one has yet to be created
	 * @param file that will be the master document
	 * @param fileEntity file entity match to the file or null meaning there is none or
	 * 					 the fileEntity should be search for
	 */
	public MakeMasterCommand(Context context, Identifier documentId, File file, FileEntity fileEntity) {
		super(context, fileEntity, file);

		// Without a document id, use the master of the file's current document, if any
		DocumentEntity masterDocument = null;
		// Without a document id, the master comes from the file's current version. If the file has
		// no version yet, the master stays null.
		if (documentId == null) {
			if (getVersionEntity() != null) {
				masterDocument = getVersionEntity().getDocument().getMaster();
				// Checked only when assertions are enabled.
				assert masterDocument != null;
			}
		} else {
			masterDocument = getDocumentManager().findDocument(documentId);
			// A document id that does not resolve is rejected here, during construction, not later
			// in execute.
			Verify.argument(masterDocument != null);
		}
		setMasterDocument(masterDocument);
	}

	public Object execute() throws ApplicationException {
		validate();

		VersionDescriptor descriptor = getVersionDescriptor();
		assert descriptor != null;
		if (logger.isDebugEnabled()) {
			logger.debug("Make master updating from version " + descriptor);
		}

		// Runs before the descriptor is rewritten, so the preserved copy keeps the old metadata.
		archiveIfNeeded();

		if (descriptor.isEmpty()) {
			// nothing special is done for an empty descriptor yet
		}

		try {
		// let the descriptor get updated silently for now
		updateFileMetadata(false);
		} catch (DocumentFileException e) {
			// A lock on the file is reported with its own failure key. Any other
			// DocumentFileException is rethrown unchanged.
			if (e.getCause() instanceof AIFileLockedException) {
				throw new ApplicationException(FAILURE_DOCUMENT_LOCKED);
			}
			throw e;
		}

		new RegisterDocumentEvent(context, getFile()).dispatchAsynchronously();

		return null;
	}

	/**
	 * File.canWrite is false for a missing file, so existence is checked first to give the precise
	 * failure.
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
}
