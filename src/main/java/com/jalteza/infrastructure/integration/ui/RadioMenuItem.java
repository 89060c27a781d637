/*
 * A radio-button menu entry: it builds a MenuItem of type TYPE_RADIO, then records the initial
 * selection.
 */
package com.jalteza.infrastructure.integration.ui;

public class RadioMenuItem
extends MenuItem
implements Selectable {

   public RadioMenuItem(String id, String label, String description, boolean enabled, boolean selected) {
      this(id, "", label, description, enabled, selected);
   }

   public RadioMenuItem(String id, String icon, String label, String description,
                        boolean enabled, boolean selected) {
      super(MenuItem.TYPE_RADIO, id, icon, label, description, enabled);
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
