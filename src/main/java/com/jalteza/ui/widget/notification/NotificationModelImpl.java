/*
 * Queues notifications that arrive as RaiseNotificationEvents from the event bus and tells
 * listeners of each one. Manual notifications go to the front and replace a manual one already
 * there; proactive ones are appended. The model is registered with the bus only while it has at
 * least one listener.
 */
package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;
import com.jalteza.domain.notification.RaiseNotificationEvent;
import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class NotificationModelImpl implements NotificationModel, EventConsumer {
    private static final Logger logger = Logger.getLogger(NotificationModelImpl.class);

    /**
     * Raw list of Notification; it is accessed only inside the synchronized methods.
     */
    private List queue;
    private ListenerList listeners;
    private EventBus eventBus;

    public NotificationModelImpl(EventBus eventBus) {
        Verify.argument(eventBus != null);

        this.eventBus = eventBus;
        listeners = new ListenerList(NotificationListener.class);
        queue = new ArrayList();
    }

    public void addNotificationListener(NotificationListener listener) {
        Verify.argument(listener != null, "listener cannot be null.");

        // Registers on the bus when the first listener arrives; removeNotificationListener
        // unregisters when the last one leaves, so events are consumed only while someone listens.
        if (listeners.size() < 1) {
            eventBus.register(this);
        }

        listeners.add(listener);
    }

    public void removeNotificationListener(NotificationListener listener) {
        Verify.argument(listener != null, "listener cannot be null.");

        listeners.remove(listener);
        if (listeners.size() < 1) {
            eventBus.unregister(this);
        }
    }

    private void notifyListeners(Notification notification) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            NotificationListener listener = (NotificationListener) iterator.next();

            listener.notificationAdded(notification);
        }
    }

    public synchronized Notification next() {
        if (queue.size() < 1) {
            return null;
        }

        return (Notification)queue.remove(0);
    }

    public synchronized boolean hasMore() {
        return queue.size() > 0;
    }

    public synchronized void addNotification(Notification notification) {
        Verify.argument(notification != null, "notification cannot be null.");
        // For example, queue [M1, P1] plus manual M2 gives [M2, P1], and [P1] plus M2 gives [M2,
        // P1], so a newer manual notification replaces an older one still waiting at the head.
        if (notification.getTrigger().equals(NotificationTrigger.MANUAL)) {
            if (queue.size() > 0) {
                Notification firstNotification = (Notification)queue.get(0);
                if (firstNotification.getTrigger().equals(NotificationTrigger.MANUAL)) {
                    queue.remove(0);
                }
            }

            queue.add(0, notification);
        }
        else {
            queue.add(notification);
        }
        // Listeners are called while this object's lock is held and after the queue is updated, so
        // they see the new notification already queued.
        notifyListeners(notification);
    }

    public synchronized void remove(Notification notification) {
        queue.remove(notification);
    }

    /**
     * Adds the event's notification; the assert checks for null only when assertions are enabled,
     * and the Verify in addNotification also rejects null.
     */
    public void handleRaiseNotificationEvent(RaiseNotificationEvent event) {
        assert event.getNotification() != null;

        addNotification(event.getNotification());
    }
}
