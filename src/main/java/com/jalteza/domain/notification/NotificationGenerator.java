package com.jalteza.domain.notification;

import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;

/**
 * Interface for classes that listen on an EventBus for their related events, and then
 * generate a Notification message.
 * 
 */
public interface NotificationGenerator extends EventConsumer {
  /**
   * Register for the related events on the EventBus.
   * 
   * @param eb
   */
  public void register(EventBus eb);
}
