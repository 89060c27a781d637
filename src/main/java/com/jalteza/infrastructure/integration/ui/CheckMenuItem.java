/*
 * A check-box menu entry: it builds a MenuItem of type TYPE_CHECK, then records the initial
 * selection.
 */
package com.jalteza.infrastructure.integration.ui;

public class CheckMenuItem
extends MenuItem
implements Selectable {

   public CheckMenuItem(String id, String label, String description, boolean enabled, boolean selected) {
      this(id, "", label, description, enabled, selected);
   }

   public CheckMenuItem(String id, String icon, String label, String description,
                        boolean enabled, boolean selected) {
      super(MenuItem.TYPE_CHECK, id, icon, label, description, enabled);
      // This must follow the super call, because setIsSelected only accepts the check or radio
      // type that super has already set.
      setIsSelected(selected);
   }

   public boolean isSelected() {
      return getIsSelected();
   }

   public void useCheckedInterface(boolean showChecked) {
   }

}
