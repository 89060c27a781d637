/*
 * Binds the "authorlatest" name to UserMacroBase with AUTHOR_LATEST and DISPLAY.
 */
package com.jalteza.domain.resource.macro;

public class AuthorLatestMacro extends UserMacroBase {
	public static final String NAME = "authorlatest";

	public AuthorLatestMacro() {
		super(NAME, AUTHOR_LATEST, DISPLAY);
	}
}
