/*
 * Registers a document file after a save, records a save activity for its version and announces
 * the tracking through an asynchronous event. Validation asks the document manager whether the
 * file can be registered, and execute returns null without acting when it cannot. The caller's
 * preventAdoption flag is passed straight to registration. No acknowledgement of the version is
 * made here.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.FileTrackedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class FileVersionedCommand extends DocumentCommandImpl {
	private static final Logger logger = Logger.getLogger(FileVersionedCommand.class);

	private final DocumentFile documentFile;
	private final long eventTime;
	private final boolean preventAdoption;

	public FileVersionedCommand(Context context, DocumentFile documentFile, long eventTime, boolean preventAdoption) {
		super(context);
		Verify.argument(documentFile != null, "file must not be null");
		this.documentFile = documentFile;
		this.eventTime = eventTime;
		this.preventAdoption = preventAdoption;
	}

	@Override
	public boolean isSynchronous() {
	  return true;
	}

	@Override
	public void validate() throws ApplicationException {
		super.validate();
		canExecute = getDocumentManager().canRegister(documentFile);
	}

	@Override
	public Object execute() throws ApplicationException {
		OsFileEntity osFile = null;
		if (canExecute()) {
			try {
				osFile = getDocumentManager().register(documentFile, preventAdoption);
				// A null or untracked result gets no save activity.
				if (osFile != null && !osFile.isCategoryUntracked()) {
					VersionEntity version = osFile.getVersion();
					assert version != null : "No version found for file " + osFile.getUri();
					FileActivityManager fam = (FileActivityManager) context.getService(FileActivityManager.class);
					fam.addFileSaveActivity(version, eventTime);
				}

				// The event is dispatched even for a null or untracked result, as long as
				// registration did not throw.
				new FileTrackedEvent(context, documentFile).dispatchAsynchronously();

			} catch (RuntimeException e) {
				// The failure is logged with the path and the version descriptor, then rethrown
				// unchanged.
				logger.error("Error register file " + documentFile.getFile().getAbsolutePath());
				logger.error("Error register version " + documentFile.getVersionDescriptor(), e);
				throw e;
			}
		}
		return osFile;
	}
}
