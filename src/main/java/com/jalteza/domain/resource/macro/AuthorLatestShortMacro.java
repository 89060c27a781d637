/*
 * Same as authorlatest, but passes SHORT instead of DISPLAY to UserMacroBase.
 */
package com.jalteza.domain.resource.macro;

public class AuthorLatestShortMacro extends UserMacroBase {
	public static final String NAME = "authorlatestshort";

	public AuthorLatestShortMacro() {
		super(NAME, AUTHOR_LATEST, SHORT);
	}
}
