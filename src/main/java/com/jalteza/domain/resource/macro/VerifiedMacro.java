package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Macro that adds its own string form as text.
 * <p>
 *
 * e.g. "[[macro name=verified]]"
 *
 */
public class VerifiedMacro extends ResourceMacro
{
	/**
	 * Name of the macro for use by MacroFactory and ResourceParser.
	 */
	public static final String NAME = "verified";


	/**
	 * Create unparameterized instance
	 */
	public VerifiedMacro()
	{
		super(NAME);
	}


	/**
	 * Add the string form of this macro as text.
	 */
	public void evaluate(EvaluationContext evalContext) throws EvaluationException
	{
		// Output is this macro object's own toString(). No eval argument or attribute is read.
		evalContext.addText(toString());
	}

} // VerifiedMacro
