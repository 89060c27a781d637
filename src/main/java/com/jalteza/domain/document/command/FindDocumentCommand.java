package com.jalteza.domain.document.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.io.File;

/**
 * Find a document by identifier or by file.
 */
public class FindDocumentCommand extends DocumentCommandImpl {
	private Identifier id;
	private File file;

	/**
	 * Find document by identifier.
	 *
	 * @param context
	 * @param id
	 */
	public FindDocumentCommand(Context context, Identifier id) {
		super(context);
		Verify.argument(id != null);
		this.id = id;
	}

	/**
	 * Find document for the specified file.
	 *
	 * @param context
	 * @param file
	 */
	public FindDocumentCommand(Context context, File file) {
		super(context);
		Verify.argument(file != null);
		this.file = file;
	}

	@Override
	public Object execute() throws ApplicationException {
		// Verify.state fails the call unless canExecute() holds.
		Verify.state(canExecute());
		// Each constructor sets exactly one field, so the identifier branch or the file branch is
		// always taken. The exception is reached only if neither is set.
		if (id != null) {
			return getDocumentManager().findDocument(id);
		} else if (file != null) {
			return getDocumentManager().findDocument(file);
		} else {
			throw new IllegalStateException();
		}
	}
}
