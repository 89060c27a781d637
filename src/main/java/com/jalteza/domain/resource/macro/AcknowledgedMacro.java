package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * ResourceMacro to display an indicator indicating whether acknowledged by the
 * current user.
 * 
 */
public class AcknowledgedMacro extends ResourceMacro
{

	// Macro name
	public static final String NAME = "acknowledged";

	/**
	 * Construct an AcknowledgedMacro with the specified macro name.
	 */
	public AcknowledgedMacro()
	{
		// The macro is identified by NAME, "acknowledged".
		super(NAME);
	}

	/**
	 * Evaluate the macro.
	 * 
	 * @throws EvaluationException
	 */
	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException
	{

		// Add the acknowledged symbol if the version is acknowledged
		VersionEntity verEntity = EvalUtils.getEvalArgAsVersion(evalContext);
		// The evaluation argument must resolve to a version. Nothing is added when it is not
		// acknowledged.
		if (verEntity.isAcknowledged())
			evalContext.addText(evalContext
					.getString("macro.acknowledged.symbol"));
	}
}
