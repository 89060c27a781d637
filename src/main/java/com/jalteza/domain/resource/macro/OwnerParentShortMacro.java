package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the short name of the owner of the parent.
 *
 * 
 */
public class OwnerParentShortMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownerparentshort";

    /**
     * Constructor.
     */
    public OwnerParentShortMacro() {
        // Same selector as OwnerParentMacro, but passes SHORT instead of DISPLAY.
        super(NAME, OWNER_PARENT, SHORT);
    }
}
