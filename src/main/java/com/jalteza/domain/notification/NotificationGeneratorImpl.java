package com.jalteza.domain.notification;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

/**
 * Abstract base class for NotificationGenerators.
 * 
 */
public abstract class NotificationGeneratorImpl implements NotificationGenerator {
  private Context context;

  /**
   * A context is required because every raised notification is dispatched through it.
   */
  protected NotificationGeneratorImpl(Context context) {
    Verify.argument(context != null);
    this.context = context;
  }

  /**
   * Raise a notification.
   * 
   * @param notification The notification to raise. This notification is raised by dispatching a
   *        RaiseNotificationEvent asynchronously.
   * 
   * @see com.jalteza.domain.notification.RaiseNotificationEvent
   */
  protected void raiseNotification(Notification notification) {
    // Null notifications are rejected.
    Verify.argument(notification != null);
    RaiseNotificationEvent event = new RaiseNotificationEvent(context, notification);
    // Asynchronous dispatch means this returns before the notification is delivered.
    event.dispatchAsynchronously();
  }

  public Context getContext() {
    return context;
  }

}
