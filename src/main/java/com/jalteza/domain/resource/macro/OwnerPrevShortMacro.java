package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the short name of the previous owner.
 *
 * 
 */
public class OwnerPrevShortMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownerprevshort";

    /**
     * Constructor.
     */
    public OwnerPrevShortMacro() {
        // Same selector as OwnerPrevMacro, but passes SHORT instead of DISPLAY.
        super(NAME, OWNER_PREV, SHORT);
    }
}
