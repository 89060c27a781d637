package com.jalteza.domain.document.command;

import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.infrastructure.context.Context;

/**
 * Registers a file/version; runs as a non-synchronous command.
 */
public class ImmediateRegisterCommand extends RegisterCommand {
	/**
	 * Register file.
	 *
	 * @param context
	 * @param documentFile
	 * @param preventAdoption
	 */
	public ImmediateRegisterCommand(Context context, DocumentFile documentFile, boolean preventAdoption) {
		// preventAdoption is passed through to RegisterCommand unchanged.
		super(context, documentFile, preventAdoption);
	}

	/**
	 * Register email.
	 *
	 * @param context
	 * @param documentEmail
	 * @param versionDescriptor
	 */
	public ImmediateRegisterCommand(Context context, DocumentEmail documentEmail, VersionDescriptor versionDescriptor) {
		super(context, documentEmail, versionDescriptor);
	}

	/**
	 * The registration logic is inherited from RegisterCommand. Only this flag differs, so the
	 * command is not run synchronously.
	 */
	@Override
	public boolean isSynchronous() {
	  return false;
	}
}
