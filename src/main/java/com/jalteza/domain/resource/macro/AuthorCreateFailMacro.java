package com.jalteza.domain.resource.macro;

/**
 * Macro for use when the user might be the author of a document whose creation
 * was failed when trying to update a parent.
 *
 */
public class AuthorCreateFailMacro extends AuthorCreateFailMacroBase
{
    /** Macro name. */
    public static final String NAME = "authorcreatefail";

    /** Construct an AuthorCreateFailMacro. */
    public AuthorCreateFailMacro()
    {
        super(NAME);
    }

    /** Get the prefix for resource keys for failed creates */
    protected String getKeyPrefix()
    {
        // Keys read are this prefix plus ".known" or ".unknown".
        return "macro.authorcreatefail";
    }
}
