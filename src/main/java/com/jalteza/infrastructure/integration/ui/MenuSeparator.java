/*
 * A separator-type menu item whose id, icon, label, description and parameter stay empty.
 */
package com.jalteza.infrastructure.integration.ui;

public class MenuSeparator extends MenuItem {

   public MenuSeparator() {
      super(MenuItem.TYPE_SEPARATOR);
   }

}
