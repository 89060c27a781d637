/*
 * Turns application update events into user notifications: availability events pick one of three
 * message key pairs, and status events pick one by download stage. Every raised notification is
 * MANUAL and, except for the network-failure one, carries the event's build number as a string
 * argument used when resolving the messages.
 */
package com.jalteza.domain.notification;

import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.domain.update.ApplicationUpdateEvent;
import com.jalteza.domain.update.ApplicationUpdateStatusEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBus;

/**
 * Notifies user of new versions of the software.
 */
public class ApplicationUpdateGenerator extends NotificationGeneratorImpl {

  public ApplicationUpdateGenerator(Context context) {
    super(context);
  }

  /**
   * @see com.jalteza.domain.notification.NotificationGenerator#register(com.jalteza.infrastructure.event.EventBus)
   */
  public void register(EventBus eb) {
    eb.register(this, ApplicationUpdateEvent.class);
    eb.register(this, ApplicationUpdateStatusEvent.class);
  }

  public void handleUpdateAvailableEvent(ApplicationUpdateEvent event) {
    // Manual-required is tested first, so an event that is both manual-required and update-needed
    // gets the too-old messages.
    if (event.isManualRequired()) {
      String summaryKey = "notif.update-too-old.short";
      String detailKey = "notif.update-too-old.long";
      raiseNotification(new NotificationImpl(NotificationTrigger.MANUAL, summaryKey, detailKey,
          Integer.toString(event.getBuildNumber())));
    } else if (event.isUpdateNeeded()) {
      String summaryKey = "notif.update-needed.short";
      String detailKey = "notif.update-needed.long";
      raiseNotification(new NotificationImpl(NotificationTrigger.MANUAL, summaryKey, detailKey,
          Integer.toString(event.getBuildNumber())));
    } else {
      // Reached when no update is needed, so the user still gets a message naming the build; a
      // build number of 412 becomes the argument "412".
      String summaryKey = "notif.update-not-needed.short";
      String detailKey = "notif.update-not-needed.long";
      raiseNotification(new NotificationImpl(NotificationTrigger.MANUAL, summaryKey, detailKey,
          Integer.toString(event.getBuildNumber())));
    }
  }

  public void handleApplicationUpdateStatusEvent(ApplicationUpdateStatusEvent event) {
    // The stages are tested in order with failure first; an event matching none of the four raises
    // nothing.
    if (event.isFailure()) {
      String summaryKey = "notif.update-bad-network.short";
      String detailKey = "notif.update-bad-network.long";
      // The three-argument constructor passes a null argument, so the failure messages resolve
      // without a build number.
      raiseNotification(new NotificationImpl(NotificationTrigger.MANUAL, summaryKey, detailKey));
    } else if (event.isDownloading()) {
      String summaryKey = "notif.update-started.short";
      String detailKey = "notif.update-started.long";
      raiseNotification(new NotificationImpl(NotificationTrigger.MANUAL, summaryKey, detailKey,
          Integer.toString(event.getBuildNumber())));
    } else if (event.isDownloadComplete()) {
      // No notification is raised when the download completes.
      String summaryKey = "notif.download-complete.short";
      String detailKey = "notif.download-complete.long";
    } else if (event.isInstalled()) {
      String summaryKey = "notif.update-installed.short";
      String detailKey = "notif.update-installed.long";
      raiseNotification(new NotificationImpl(NotificationTrigger.MANUAL, summaryKey, detailKey,
          Integer.toString(event.getBuildNumber())));
    }
  }
}
