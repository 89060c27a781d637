package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the previous owner.
 * 
 * 
 */
public class OwnerPrevMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownerprev";

    /**
     * Constructor.
     */
    public OwnerPrevMacro() {
        // Same selector as OwnerPrevShortMacro. Only DISPLAY versus SHORT differs.
        super(NAME, OWNER_PREV, DISPLAY);
    }
}
