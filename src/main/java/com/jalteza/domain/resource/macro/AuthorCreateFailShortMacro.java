package com.jalteza.domain.resource.macro;

/**
 * Macro for use when the user might be the author of a document whose creation
 * was failed when trying to update a parent, and we need a short form of the
 * message.
 *
 */
public class AuthorCreateFailShortMacro extends AuthorCreateFailMacroBase
{
    /** Macro name. */
    public static final String NAME = "authorcreatefailshort";

    /** Construct an AuthorCreateFailShortMacro. */
    public AuthorCreateFailShortMacro()
    {
        // The macro is identified by NAME, "authorcreatefailshort".
        super(NAME);
    }

    /** Get the prefix for resource keys for failed creates */
    protected String getKeyPrefix()
    {
        // Keys read are this prefix plus ".known" or ".unknown".
        return "macro.authorcreatefailshort";
    }
}
