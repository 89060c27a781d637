package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * Represents a macro which links its content to the URL given in its
 * "url" attribute.
 * 
 */
public class BrowsetoMacro extends ResourceMacroWithContent {
	public static final String NAME = "browseto";

	/**
	 * Keeps the first two link attribute entries and adds a "url" entry followed by null.
	 */
	private static final String[] ATTRIBUTE_SPEC = {
			LINK_ATTRIBUTE_SPEC[0], LINK_ATTRIBUTE_SPEC[1], "url", null };

	public BrowsetoMacro() {
		super(NAME, ATTRIBUTE_SPEC);
	}

	/**
	 * Adds the macro's content as a link to the url.
	 * @param evalContext Context used for evaluation
	 * @throws EvaluationException
	 */
	public void evaluate(
			EvaluationContext evalContext)
		throws EvaluationException {

		// The url attribute is evaluated against the current context, so it may itself contain
		// macros.
		final String url = getAttribute("url").evaluate(evalContext);
		// The same evaluated url is passed for both trailing link arguments.
		evaluateChildrenAsLink(evalContext, "browse.to.url", url, url);
	}
}
