/*
 * Defines the identity macro by handing its name and the IDENTITY and DISPLAY constants to
 * UserMacroBase.
 */
package com.jalteza.domain.resource.macro;

public class IdentityMacro extends UserMacroBase {

  public static final String NAME = "identity";


  public IdentityMacro() {
    super(NAME, UserMacroBase.IDENTITY, UserMacroBase.DISPLAY);
  }

}
