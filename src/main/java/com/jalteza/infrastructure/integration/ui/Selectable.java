/*
 * Lets callers read selection state without knowing whether an item is a check or radio item.
 */
package com.jalteza.infrastructure.integration.ui;

public interface Selectable {

   public boolean isSelected();


   public void useCheckedInterface(boolean showChecked);

}
