/*
 * An event for a menu about to be shown, carrying the menu id, operand root and operands. Callers
 * may append MenuElement entries to a list it owns, and the iterator returns them in the order
 * they were added.
 */
package com.jalteza.infrastructure.integration.ui;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuShowEvent extends DispatchableEvent {

   public static final String CONTEXT_MENU = "ContextMenu";
   public static final String INTEGRATION_MENU = "IntegrationMenu";

   private String menuId;
   private String operandRoot;
   private String[] operands;
   /**
    * A raw list, so the element type is not enforced by the compiler; the capacity of 10 is only a
    * starting size.
    */
   private List menuElements = new ArrayList(10);


   public MenuShowEvent(Context ctx, String menuId,
                        String operandRoot, String[] operands) {
      super(ctx);

      // A null menuId falls back to CONTEXT_MENU, so getMenuId never returns null.
      if (menuId == null) {
         this.menuId = CONTEXT_MENU;
      } else {
         this.menuId = menuId;
      }

      this.operandRoot = operandRoot;
      this.operands = operands;
   }

   public String getMenuId() {
      return menuId;
   }

   public String getOperandRoot() {
      return operandRoot;
   }

   public String[] getOperands() {
      return operands;
   }

   public void addMenuElement(MenuElement element) {
      menuElements.add(element);
   }

   public Iterator menuElementsIterator() {
      return menuElements.iterator();
   }
}
