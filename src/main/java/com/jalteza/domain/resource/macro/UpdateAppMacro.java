package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * Macro to redirect user to NextPage update program.
 * <p>
 *
 * e.g. "[[macro name=updateapp]]"
 *
 */
public class UpdateAppMacro extends ResourceMacroWithContent {
	/** Name of this macro for registration purposes */
	public static final String NAME = "updateapp";

	/**
	 * Create unparameterized instance
	 */
	public UpdateAppMacro() {
		super(NAME, LINK_ATTRIBUTE_SPEC);
	}

	/**
	 * Show the proper upgrade message.
	 */
	@Override
	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		String text = evalContext.getString("update.link.auto-update");

		// Neither the eval argument nor child content is read. The output is always the same
		// auto-update link text for the update action.
		evalContext.addLink("update.nextpage", null, text, null);
	}

}
