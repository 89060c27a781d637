/*
 * Merges an alternate document into its master through the document manager. The constructor
 * replaces the given entity with a fresh lookup by its id. Execute re-runs validation itself
 * before acting, so callers need not call validate first.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.DuplicateWorkException;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class IncorporateAlternateIntoMasterCommand extends DocumentCommandImpl {
	private static final Logger logger = Logger.getLogger(IncorporateAlternateIntoMasterCommand.class);
	private DocumentEntity alternateDocument;

	public IncorporateAlternateIntoMasterCommand(Context context, DocumentEntity alternateDocument) {
		super(context);
		Verify.argument(alternateDocument != null, "Document must not be null.");

		// Looking the document up again by id means later checks work on the stored document, not
		// on the instance the caller passed.
		this.alternateDocument = getDocumentManager().findDocument(alternateDocument.getId());
		assert this.alternateDocument != null;
	}

	public void validate() throws ApplicationException {
		boolean returnValue = getDocumentManager().canIncorporateAlternateIntoMaster(alternateDocument);
		// The parent's validate is not called here; isValidated is set to false while canExecute
		// takes the manager's answer.
		isValidated = false;
		canExecute = returnValue;
	}

	@Override
	public Object execute() throws ApplicationException {
		this.validate();
		Verify.state(canExecute);
		try {
			getDocumentManager().incorporateAlternateIntoMaster(alternateDocument);
		} catch (DuplicateWorkException e) {
			logger.error("", e);
		}
		return null;
	}
}
