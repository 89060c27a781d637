/*
 * Registers a document file that was opened and records an open activity against its version.
 * Validation first runs the parent checks and then asks the document manager whether the file can
 * be registered; when the answer is no, execute does nothing and returns null. Registration is
 * called with adoption not prevented (false). For a tracked result, the version is acknowledged
 * before the open activity is stored with the event time.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class FileOpenedCommand extends DocumentCommandImpl {
	private static final Logger logger = Logger.getLogger(FileOpenedCommand.class);

	private final DocumentFile documentFile;
	private final long eventTime;

	public FileOpenedCommand(Context context, DocumentFile documentFile, long eventTime) {
		super(context);
		Verify.argument(documentFile != null, "file must not be null");
		this.documentFile = documentFile;
		this.eventTime = eventTime;
	}
	
	@Override
	public boolean isSynchronous() {
	  return true;
	}

	public void validate() throws ApplicationException {
		super.validate();
		// The assignment overwrites whatever the parent validation left in canExecute, so the
		// manager's answer alone decides whether execute registers.
		canExecute = getDocumentManager().canRegister(documentFile);
	}

	public Object execute() throws ApplicationException {
		OsFileEntity osFile = null;
		if (canExecute()) {
			try {
				osFile = getDocumentManager().register(documentFile, false);
				// Untracked files are still returned, but they get no acknowledgement and no open
				// activity.
				if (osFile != null && !osFile.isCategoryUntracked()) {
					VersionEntity version = osFile.getVersion();
					assert version != null : "No version found for file " + osFile.getUri();
					version.acknowledge(false);
					
					FileActivityManager fam = (FileActivityManager) context.getService(FileActivityManager.class);
					fam.addFileOpenActivity(version, eventTime);
				}
			} catch (RuntimeException e) {
				// The failure is logged with both the path and the version descriptor, then
				// rethrown so the caller still sees it.
				logger.error("Error register file " + documentFile.getFile().getAbsolutePath());
				logger.error("Error register version " + documentFile.getVersionDescriptor(), e);
				throw e;
			}
		}
		return osFile;
	}
}
