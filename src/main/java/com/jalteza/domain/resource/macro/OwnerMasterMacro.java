package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the owner of the master.
 * 
 * 
 */
public class OwnerMasterMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownermaster";
    
    /**
     * Constructor.
     */
    public OwnerMasterMacro() {
        // Same selector as OwnerMasterShortMacro. Only DISPLAY versus SHORT differs.
        super(NAME, OWNER_MASTER, DISPLAY);
    }
}
