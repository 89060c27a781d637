package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

import java.io.File;

/**
 * Adds the macro's content as a link that clears the history of the
 * current file.
 */
public class ClearhistoryMacro extends ResourceMacroWithContent {
	
	public ClearhistoryMacro() {
		super(NAME, LINK_ATTRIBUTE_SPEC);
	}

	/**
	 * Adds the clear history link.
	 * @param evalContext Context used for evaluation
	 * @throws EvaluationException
	 */
	public void evaluate(
			EvaluationContext evalContext)
		throws EvaluationException {
	    
		// The link carries the File of the evaluation argument.
		File file = EvalUtils.getEvalArgAsFile(evalContext);
		// The link text comes from the macro's children, and the extra string comes from the
		// "docrelationship.savenewmaster.help" resource.
		evaluateChildrenAsLink(evalContext, "clear.history", file,
				evalContext.getString("docrelationship.savenewmaster.help"));
		}

	public static final String NAME = "clearhistory";

}
