/*
 * Defines the identityshort macro, the same as identity except that it passes UserMacroBase's
 * SHORT constant in place of DISPLAY.
 */
package com.jalteza.domain.resource.macro;

public class IdentityShortMacro extends UserMacroBase {

  public static final String NAME = "identityshort";


  public IdentityShortMacro() {
    super(NAME, UserMacroBase.IDENTITY, UserMacroBase.SHORT);
  }

}
