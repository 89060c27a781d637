/*
 * An event that carries nothing but the context passed to its constructor.
 */
package com.jalteza.infrastructure.integration.ui;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class ShowDashboardEvent extends DispatchableEvent {

   public ShowDashboardEvent(Context ctx) {
      super(ctx);
   }

}
