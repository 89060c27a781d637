package com.jalteza.domain.notification;

import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.util.Verify;

import org.eclipse.swt.graphics.GC;

/**
 * Implementation of the Notification bean.
 * 
 */
public class NotificationImpl implements Notification {
  private NotificationTrigger trigger;
  private String summaryImageId;
  private boolean acknowledge;
  private String summary;
  private String detail;
  /**
   * Single argument applied when resolving both the summary and the detail keys. May be null.
   */
  private Object evalArg;

  /**
   * Notification Constructor. See full constructor for additional parameter information.
   * 
   * @param trigger
   * @param summary
   * @param detail
   */
  public NotificationImpl(NotificationTrigger trigger, String summary, String detail) {
    // No image and no message argument.
    this(trigger, summary, null, detail, null);
  }

  /**
   * Notification Constructor.
   * 
   * <p>
   * If you have a parameter you would like to pass into the notification, then add it here.
   * </p>
   * 
   * @param trigger the type of trigger this notification has.
   * @param summary some short text summarizing the detail message.
   * @param detail some detail about the notification.
   * @param evalArg optional parameter used when resolving the messages.
   */
  public NotificationImpl(NotificationTrigger trigger, String summary, String detail, Object evalArg) {
    this(trigger, summary, null, detail, evalArg);
  }

  /**
   * Notification Constructor.
   * 
   * <p>
   * If you would like to add an icon, then use this constructor to do so.
   * </p>
   * 
   * @param trigger The type of trigger this notification has.
   * @param summary Short text summarizing the detail message.
   * @param imageId The ID of an image resource, e.g. "application.bmp".
   * @param detail Some detail about the notification.
   * @param evalArg Optional parameter used when resolving the messages.
   */
  public NotificationImpl(NotificationTrigger trigger, String summary, String imageId, String detail, Object evalArg) {
    // Verify that the required parameters are non-null.
    Verify.argument(trigger != null, "trigger cannot be null.");
    // Summary and detail are resource keys, such as "notif.autotrack.short". They are resolved
    // only when getShort or getLong is called.
    Verify.argument(summary != null, "summary cannot be null.");
    Verify.argument(detail != null, "detail cannot be null.");

    // Set the values for the notification.
    this.trigger = trigger;
    this.summary = summary;
    this.detail = detail;
    this.evalArg = evalArg;
    // The image id is optional. Null means the notification has no summary image.
    this.summaryImageId = imageId;
  }

  /**
   * @see Notification#getTrigger()
   * 
   * @return <code>NotificationTrigger</code> The Manual or Proactive status of this notification.
   */
  public NotificationTrigger getTrigger() {
    return trigger;
  }

  /**
   * @see Notification#setTrigger(NotificationTrigger)
   */
  public void setTrigger(NotificationTrigger trigger) {
    this.trigger = trigger;
  }

  /**
   * Get the summary text for this notification.
   * 
   * @param gc The GC to use to render the text.
   * 
   * @return Text summarizing this notification.
   */
  public ResourceString getShort(GC gc) {
    // Resolved anew on every call, using the evalArg and GC given.
    return Resources.get(summary, evalArg, gc);
  }

  public ResourceString getLong(GC gc) {
    return Resources.get(detail, evalArg, gc);
  }

  public String getSummaryImageId() {
    return summaryImageId;
  }

  /**
   * Acknowledgment is one-way. No method here clears it.
   */
  public void acknowledge() {
    acknowledge = true;
  }

}
