/*
 * Builds the widget for a notification and exposes the parent composite whose display the manager
 * uses.
 */
package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;

import org.eclipse.swt.widgets.Composite;

public interface NotificationWidgetFactory {
    public NotificationWidget create(Notification notification);
    public Composite getParent();
}
