package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the owner of the parent.
 * 
 * 
 */
public class OwnerParentMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownerparent";

    /**
     * Constructor.
     */
    public OwnerParentMacro() {
        // Same selector as OwnerParentShortMacro. Only DISPLAY versus SHORT differs.
        super(NAME, OWNER_PARENT, DISPLAY);
    }
}
