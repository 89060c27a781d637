/*
 * Removes a file from the document store, given one of three kinds of reference: a plain file, a
 * file entity or a document file. Each constructor sets only its own field. Execute picks its
 * branch by testing the fields in that order and falls through to the document file.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

public class FileRemoveCommand extends DocumentCommandImpl {
	private File file;
	private FileEntity fileEntity;
	private DocumentFile docFile;

	public FileRemoveCommand(Context context, File file) {
		super(context);
		Verify.argument(file != null);
		this.file = file;
	}

	public FileRemoveCommand(Context context, FileEntity fileEntity) {
		super(context);
		Verify.argument(fileEntity != null);
		this.fileEntity = fileEntity;
	}

	public FileRemoveCommand(Context context, DocumentFile docFile) {
		super(context);
		Verify.argument(docFile != null);
		this.docFile = docFile;
	}

	@Override
	public boolean isSynchronous() {
		return true;
	}

	public Object execute() throws ApplicationException {
		if (file != null) {
			return getDocumentManager().removeFile(file);
		} else if (fileEntity != null) {
			// The entity is reloaded before removal; if the reload yields null, nothing is removed
			// and null is returned.
			fileEntity = (FileEntity) fileEntity.refetch();
			if (fileEntity != null) {
				fileEntity.getVersion().removeFile(fileEntity);
			}
			return fileEntity;
		}
		return getDocumentManager().removeFile(docFile);
	}
}
