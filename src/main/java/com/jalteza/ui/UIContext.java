/*
 * Declares the UI-layer context: a Context with two key names and access to the
 * ApplicationContext.
 */
package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.infrastructure.context.Context;

public interface UIContext
    extends Context
{
  public String CTX_MENU_FACTORY = "menu.factory";
  public String CTX_TITLE_BAR_ICON = "title.bar.icon";

  public ApplicationContext getApplicationContext();
}
