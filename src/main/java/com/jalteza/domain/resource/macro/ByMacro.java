package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Adds a link named after this macro, showing the macro's own text.
 */
public class ByMacro extends ResourceMacro {
	public static final String NAME = "by";

	public ByMacro() {
		super(NAME, LINK_ATTRIBUTE_SPEC);
	}

	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		// The link is named after the macro, and its own text is used for both trailing arguments.
		evalContext.addLink(getName(), null, toString(), toString());
	}

}
