package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the short name of the user that owns a file.
 *
 * 
 */
public class OwnerShortMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownershort";

    /**
     * Constructor.
     */
    public OwnerShortMacro() {
        // Same selector as OwnerMacro, but passes SHORT instead of DISPLAY.
        super(NAME, OWNER, SHORT);
    }
}
