package com.jalteza.domain.resource.macro;

/**
 * displays author of version/document in display form
 * 
 */
public class AuthorMacro extends UserMacroBase {
	public static final String NAME = "author";

	/**
	 * Pairs AUTHOR with DISPLAY; the short variant differs only in form.
	 */
	public AuthorMacro() {
		super(NAME, AUTHOR, DISPLAY);
	}
}
