package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Adds the closing text of the author phrase, depending on whether the
 * version's author display name is known.
 */
public class ByEndMacro extends ResourceMacro {
	public static final String NAME = "byend";

	public ByEndMacro() {
		super(NAME);
	}

	/**
	 * Adds to the evaluation context.
	 * 
	 * @param evalContext
	 *            Context used for evaluation
	 * @throws EvaluationException
	 *             indicates an evaluation anomaly
	 */
	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		// The evaluation argument must be usable as a version.
		final VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
		// A known author display name selects the "knownauthor" text; anything else falls back to
		// "macro.byend.else".
		String key = version.hasAuthorDisplayName() ? "macro.byend.knownauthor"
					    										   : "macro.byend.else";
		// The text is resolved in this same context, so its nested macros see the same version.
		evalContext.addResourceString(evalContext.get(key));
	}
}
