/*
 * A push item moved from the default chrome menu to CHROME_TOOLBAR right after construction.
 */
package com.jalteza.infrastructure.integration.ui;

public class ToolbarItem
extends MenuItem {

   public ToolbarItem(String id, String icon, String label, String description, boolean isEnabled) {
      super(id, icon, label, description, isEnabled);
      setMenuId(MenuItem.CHROME_TOOLBAR);
   }
}
