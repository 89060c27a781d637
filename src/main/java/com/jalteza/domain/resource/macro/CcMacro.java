/*
 * Adds a "mail.to" link for the cc recipients of the email entity taken from the eval arg.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Adds a mail-to link with the cc (carbon copy) recipients listed.
 */
public class CcMacro extends ResourceMacro {
	public static final String NAME = "cc";

	public CcMacro() {
		super(NAME, LINK_ATTRIBUTE_SPEC);
	}

	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		EmailEntity emailEntity = EvalUtils.getEvalArgAsEmailEntity(evalContext);
		
		final String cc = emailEntity.getCcValue();
		// When the email has no cc value, nothing is added and the macro produces no output.
		if (cc != null) {
			// The same cc string is passed for each of the three link values.
			evaluateStringAsLink(evalContext, "mail.to", cc, cc, cc);
		}
	}
}
