/*
 * Asks the document manager to repair the version history of the document with the given
 * identifier, and returns whatever that call returns.
 */
package com.jalteza.domain.document.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

public class FixVersionCommand extends DocumentCommandImpl {
	private Identifier documentId;

	public FixVersionCommand(Context context, Identifier documentId) {
		super(context);
		Verify.argument(documentId != null, "documentId must not be null");
		this.documentId = documentId;
	}

	@Override
	public boolean isSynchronous() {
	  return true;
	}

	@Override
	public Object execute() throws ApplicationException {
		// Verify.state guards that execution was allowed before the repair runs.
		Verify.state(canExecute());
		return getDocumentManager().fixVersionHistory(documentId);
	}
}
