package com.jalteza.domain.resource.macro;

/**
 *  This macro returns the short name of the owner of the master.
 *
 * 
 */
public class OwnerMasterShortMacro extends UserMacroBase {
    /** This is the name of the macro. */
    public static final String NAME = "ownermastershort";

    /**
     * Constructor.
     */
    public OwnerMasterShortMacro() {
        // Same selector as OwnerMasterMacro, but passes SHORT instead of DISPLAY.
        super(NAME, OWNER_MASTER, SHORT);
    }
}
