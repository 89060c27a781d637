/*
 * Adds the product build number as text wherever the "buildnumber" macro is evaluated.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;
import com.jalteza.util.ProductVersion;

/**
 * System macro that adds a textual description of the current build number.
 * 
 */
public class BuildNumberMacro extends ResourceMacroWithContent {
	public static final String NAME = "buildnumber";
	/**
	 * Static, so every instance of this macro shares one ProductVersion.
	 */
	private static final ProductVersion productVersion = new ProductVersion();
	
	public BuildNumberMacro() {
		super(NAME);
	}

	public void evaluate(
			EvaluationContext evalContext)
		throws EvaluationException {
		
		// The number is added as plain text; the eval arg and any children of the macro are not
		// evaluated here.
		evalContext.addText(productVersion.getBuildNumberAsString());
	}

}
