/*
 * Adds the email address of the local identity, found through the IdentityManager service, as
 * plain text. The eval arg is not used.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Displays the email address of the local identity as text.
 */
public class EmailMacro extends ResourceMacro {
	public static final String NAME = "email";

	public EmailMacro() {
		super(NAME);
	}

	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		// The manager is fetched from the context's services on each call, so the macro keeps no
		// state between evaluations.
		final IdentityManager identityManager = (IdentityManager) evalContext.getContext().getService(IdentityManager.class);
		final IdentityEntity identity = identityManager.getLocalIdentity();
		final String email = identity.getEmail(); 
		// The address is added as text, not as a link.
		evalContext.addText(email);
	}
}
