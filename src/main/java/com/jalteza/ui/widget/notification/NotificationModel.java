/*
 * Defines the queue of pending notifications, which the manager reads through hasMore and next,
 * plus listeners that are told of each added notification.
 */
package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;

public interface NotificationModel {
    public void addNotificationListener(NotificationListener listener);

    public void removeNotificationListener(NotificationListener listener);

    public Notification next();

    public boolean hasMore();

    public void addNotification(Notification notification);

    public void remove(Notification notification);
}
