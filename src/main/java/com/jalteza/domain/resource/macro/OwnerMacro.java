package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the user that owns a file.
 * 
 * 
 */
public class OwnerMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "owner";

    /**
     * Constructor.
     */
    public OwnerMacro() {
        // Same selector as OwnerShortMacro. Only DISPLAY versus SHORT differs.
        super(NAME, OWNER, DISPLAY);
    }
}
