/*
 * An event naming the invoked menu item, the operand root and operands it applied to, and the
 * source registration. Each value is stored exactly as passed, with no null check, and is read
 * back through getters.
 */
package com.jalteza.infrastructure.integration.ui;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class MenuInvokeEvent extends DispatchableEvent {

   private String menuItemId;
   private String operandRoot;
   private String[] operands;
   private String sourceRegistration;


   public MenuInvokeEvent(Context ctx, String menuItemId, String operandRoot, String[] operands, String sourceRegistration) {
      super(ctx);
      this.menuItemId = menuItemId;
      this.operandRoot = operandRoot;
      this.operands = operands;
      this.sourceRegistration = sourceRegistration;
   }

   public String getMenuItemId() {
      return menuItemId;
   }

   public String getOperandRoot() {
      return operandRoot;
   }

   /**
    * Returns the caller's array itself, so changes made through it are seen by every holder of
    * this event.
    */
   public String[] getOperands() {
      return operands;
   }

   public String getSourceRegistration() {
      return sourceRegistration;
   }

}
