/*
 * Type-safe constant for why a notification is raised. The private constructor means only
 * PROACTIVE (code 0) and MANUAL (code 1) exist, and equals and hashCode compare only that code.
 */
package com.jalteza.domain.status;

/**
 * Why we are notifying whether we should provide notification triggeres
 * and interactive notification.
 */
public class NotificationTrigger {

    public static final NotificationTrigger PROACTIVE = new NotificationTrigger(0);
    public static final NotificationTrigger MANUAL = new NotificationTrigger(1);

    private final int trigger;

    private NotificationTrigger(int trigger) {
        this.trigger = trigger;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificationTrigger)) return false;
        final NotificationTrigger notificationTrigger = (NotificationTrigger) o;

        if (trigger != notificationTrigger.trigger) return false;

        return true;
    }

    public int hashCode() {
        return trigger;
    }

    public String toString() {
        // Any code other than MANUAL's prints as Proactive.
        return trigger == MANUAL.trigger ? "Manual" : "Proactive";
    }
}
