/*
 * Supplies the "macro.youauthorshort" key prefix to the shared author-message logic, under the
 * macro name "youauthorshort".
 */
package com.jalteza.domain.resource.macro;

public class YouAuthorShortMacro extends YouAuthorMacroBase {
    public static final String NAME = "youauthorshort";

    public YouAuthorShortMacro() {
        super(NAME);
    }

    protected String getKeyPrefix() {
        return "macro.youauthorshort";
    }
}
