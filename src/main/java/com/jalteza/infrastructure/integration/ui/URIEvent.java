/*
 * An event carrying one URI string next to its context, stored as given with no null or format
 * check.
 */
package com.jalteza.infrastructure.integration.ui;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class URIEvent
extends DispatchableEvent {

   private String uri;


   public URIEvent(Context ctx, String uri) {
      super(ctx);
      this.uri = uri;
   }

   public String getURI() {
      return uri;
   }
}
