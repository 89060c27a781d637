package com.jalteza.domain.notification;

import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.infrastructure.resource.ResourceString;

import org.eclipse.swt.graphics.GC;

/**
 * A Notification bean.
 * 
 * <p>The notification contains the texts, an optional image and the trigger used for notifying
 * the user.</p>
 */
public interface Notification {
  /*
   * Get the Trigger for this notification.
   */
  public NotificationTrigger getTrigger();

  /**
   * The trigger can be changed after construction.
   */
  public void setTrigger(NotificationTrigger trigger);

  /**
   * Get the summary text for this notification.
   * 
   * @param gc The GC to use to render the text.
   * 
   * @return Text summarizing this notification.
   */
  public ResourceString getShort(GC gc);

  /**
   * Detail counterpart of getShort, rendered with the given GC.
   */
  public ResourceString getLong(GC gc);

  /**
   * May be null when no image was given.
   */
  public String getSummaryImageId();

  public void acknowledge();
}
