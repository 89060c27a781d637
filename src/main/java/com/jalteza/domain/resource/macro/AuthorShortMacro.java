package com.jalteza.domain.resource.macro;

/**
 * displays author of version/document in short form
 * 
 */
public class AuthorShortMacro extends UserMacroBase {
	public static final String NAME = "authorshort";

	/**
	 * Same AUTHOR source as "author", but rendered in SHORT form.
	 */
	public AuthorShortMacro() {
		super(NAME, AUTHOR, SHORT);
	}
}
