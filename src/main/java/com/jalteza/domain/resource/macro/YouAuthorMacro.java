/*
 * Supplies the "macro.youauthor" key prefix to the shared author-message logic, under the macro
 * name "youauthor".
 */
package com.jalteza.domain.resource.macro;

public class YouAuthorMacro extends YouAuthorMacroBase {
    public static final String NAME = "youauthor";

    public YouAuthorMacro() {
        super(NAME);
    }

    protected String getKeyPrefix() {
        return "macro.youauthor";
    }
}
