/*
 * Shows queued notifications one at a time in a popup widget and closes each one after a timeout.
 * Notifications arrive through the model's listener. Every callback from the model, the timer,
 * widget disposal and widget selection is re-posted to the SWT display thread through asyncExec,
 * so the manager's state changes happen there. When a shown widget is disposed, the dispose
 * listener clears the current notification and pulls the next one from the model, which chains
 * through the queue. doStart must run before anything is shown, because it creates the timer and
 * the listeners that showWidget attaches.
 */
package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;
import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.RestartableTimer;
import com.jalteza.util.RestartableTimerListener;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

public class NotificationManager extends ManagedLifeCycleImpl {
    private static final Logger logger = Logger.getLogger(NotificationManager.class);
    private static final String TIMER_NAME = "NotificationTimeoutTimer";
    /**
     * Shared by all instances; handleDismissal closes the widget when the selected action id is in
     * this list.
     */
    private static final List dismissalList = new ArrayList();
    /**
     * Delays chosen by getDelayTime: proactiveTimeout when a proactive notification is the last
     * one queued, displacementTimeout when more are waiting, and manualTimeout for manual ones.
     */
    private int proactiveTimeout;
    private int displacementTimeout;
    private int manualTimeout;
    /**
     * Milliseconds that processNextNotification sleeps before showing the next queued
     * notification.
     */
    private int displayDelay;
    private NotificationModel model;
    /**
     * Most recently opened widget; it may already be disposed, so callers check isDisposed before
     * closing it.
     */
    private NotificationWidget dialog;
    private RestartableTimer timer;
    private NotificationWidgetFactory dialogFactory;
    private Notification notification;
    private MenuFactory menuFactory;
    private DisposeListener disposeListener;
    private SelectionAdapter selectionListener;
    private Display display;
    /**
     * isShowing and notification are set together in showWidget and cleared together on disposal
     * or failed creation, so the trigger checks can read notification whenever isShowing is true.
     */
    private boolean isShowing;
    private Context context;

    // Action ids that close the notification widget once executed.
    static {
        dismissalList.add("incorporate.into.master");
        dismissalList.add("update.nextpage");
        dismissalList.add("update.postpone");
        dismissalList.add("only.I.can.edit");
        dismissalList.add("anyone.can.edit");
        dismissalList.add("manage alternates");
        dismissalList.add("suppress.first.track.notification");
    }

    public NotificationManager(
        Context context,
        NotificationModel model,
        NotificationWidgetFactory dialogFactory,
        MenuFactory menuFactory,
        int proactiveTimeout,
	    int manualTimeout,
        int displacementTimeout,
        int displayDelay) {
        Verify.argumentNotNull(context, "context");
        Verify.argument(model != null, "model cannot be null.");
        Verify.argument(dialogFactory != null, "dialogFactory cannot be null.");
        Verify.argument(menuFactory != null, "menuFactory cannot be null.");

        this.context = context;
        this.model = model;
        this.dialogFactory = dialogFactory;
        this.menuFactory = menuFactory;
	    this.displacementTimeout = displacementTimeout;
	    this.proactiveTimeout = proactiveTimeout;
	    this.manualTimeout = manualTimeout;
	    this.displayDelay = displayDelay;
        // The display comes from the factory's parent composite, so that parent must already
        // exist; asyncExec posts every callback to this display.
        this.display = dialogFactory.getParent().getDisplay();

        assert display != null;
    }

    public Class getRegistrationKey() {
        return NotificationManager.class;
    }

    protected void doStart() {
        super.doStart();
        timer = new RestartableTimer();
        timer.addListener(
            new RestartableTimerListener() {
                // Runs on the timer's thread; if the parent is already disposed, nothing is
                // closed.
                public void timerCompleted() {
                    if (dialogFactory.getParent().isDisposed()) {
                        logger.error("parent widget is disposed");
                        return;
                    }
                    asyncExec(new Runnable() {
                        public void run() {
                            logger.debug("Closing widget.");
                            // Animated close; once the widget is disposed, disposeListener moves
                            // on to the next notification.
                            closeWidget(true);
                        }
                    });
                }
            });

        model.addNotificationListener(
            new NotificationListener() {
                public void notificationAdded(final Notification newNotification) {
                    asyncExec(new Runnable() {
                        public void run() {
                            processNewNotification(newNotification);
                        }
                    });
                }
            });

        // Registered on each widget in showWidget; the state is cleared before
        // processNextNotification so that the next notification is shown as a fresh one.
        disposeListener = new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                asyncExec(new Runnable() {
                    public void run() {
                        logger.debug("widget is disposed");
                        isShowing = false;
                        notification = null;
                        timer.stopTimer();
                        processNextNotification();
                    }
                });
            }
        };

	    selectionListener = new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                asyncExec(new Runnable() {
                    public void run() {
                        // Only NSelectionEvents with a non-null action id are acted on; any other
                        // selection is ignored.
                        if (e instanceof NSelectionEvent) {
                            NSelectionEvent event = (NSelectionEvent) e;
                            if (event.getActionId() == null) {
                                return;
                            }

                            // Order matters: resetNotification turns the current notification
                            // manual and restarts its timer before the action runs, and only
                            // afterwards may handleDismissal close the widget.
                            resetNotification();
                            executeAction(event, context);
                            handleDismissal(event);
                        }
                    }
                });
            }
        };

        // Notifications queued before start never produced a listener call, so the first one is
        // pulled here.
        if (model.hasMore()) {
            asyncExec(new Runnable() {
                public void run() {
                    processNextNotification();
                }
            });
        }
    }

    protected void doPreStop() {
        if (timer != null) {
            // Cancels the timer so that no timeout closes a widget after stop.
            timer.cancel();
        }
        super.doPreStop();
    }

    /**
     * After a user selection the notification counts as manual: getDelayTime then returns
     * manualTimeout, and isManualWidgetShowing becomes true, so later proactive notifications wait
     * in the queue instead of displacing it. Does nothing when no notification is showing.
     */
    private void resetNotification() {
        if (notification == null) {
            return;
        }

        notification.setTrigger(NotificationTrigger.MANUAL);
        timer.stopTimer();
        timer.startTimer(getDelayTime(notification));
    }

	/**
	 * Closes without animation, passing false for fireEvent, only for action ids in dismissalList
	 * and only while the widget is still alive.
	 */
	private void handleDismissal(NSelectionEvent event) {
        if (dismissalList.contains(event.getActionId()) && dialog != null && !dialog.isDisposed()) {
            dialog.close(false, false);
        }
	}

    private void executeAction(NSelectionEvent event, Context context) {
        Action action = menuFactory.createAction(event.getActionId(), event.getActionArg());

        action.execute();
    }

    /**
     * The model has already queued newNotification before notifying, so each branch decides
     * whether it stays queued or is shown now.
     */
    private void processNewNotification(Notification newNotification) {
        if (newNotification == null) {
            logger.debug("notification is null.");
            return;
        }
        logger.debug("processing new notification. Trigger is " + newNotification.getTrigger().toString() + " thread = " + Thread.currentThread());

        // A new manual notification pre-empts: the current widget closes without animation, and
        // the manual one, left at the head of the model's queue, is shown by
        // processNextNotification once the widget is disposed.
        if (isWidgetShowing() && newNotification.getTrigger().equals(NotificationTrigger.MANUAL)) {
            logger.debug("widget showing and new Manual notification");
            closeWidget(false);
        }
        else if (isManualWidgetShowing() && newNotification.getTrigger().equals(NotificationTrigger.PROACTIVE)) {
            logger.debug("manual widget showing and new proactive");
            return;
        }
        else if (isProactiveWidgetShowing() && newNotification.getTrigger().equals(NotificationTrigger.PROACTIVE)) {
            logger.debug("proactive widget showing and new proactive");
            timer.setResetTime(displacementTimeout);
            return;
        }
        else {
            logger.debug("no widget showing");
            // Removed from the queue because it is shown directly rather than through next().
            model.remove(newNotification);
            showWidget(newNotification);
        }
    }

    private void processNextNotification() {
        logger.debug("Processing next notification.");
        if (!model.hasMore()) {
            logger.debug("Model has no more notifications.");
            return;
        }

        // Callers reach this point through asyncExec, so this sleep blocks the display thread for
        // displayDelay ms; an interrupt only cuts the wait short.
        try {
            Thread.sleep(displayDelay);
        }
        catch (InterruptedException e) {
            logger.debug("", e);
        }

        // next() removes the head of the queue, which is the newest manual notification when one
        // is waiting.
        Notification newNotification = model.next();
        showWidget(newNotification);
    }

    boolean isWidgetShowing() {
        return isShowing;
    }

    boolean isProactiveWidgetShowing() {
        // notification is non-null whenever isShowing is true, so no null check is needed here.
        return isWidgetShowing() && notification.getTrigger().equals(NotificationTrigger.PROACTIVE);
    }

    boolean isManualWidgetShowing() {
        return isWidgetShowing() && notification.getTrigger().equals(NotificationTrigger.MANUAL);
    }

    private void showWidget(Notification notification) {
        // State is set before create so the trigger checks see this notification; a null widget
        // rolls the state back, and the notification is dropped because it has already left the
        // model.
        isShowing = true;
        this.notification = notification;
        logger.debug("showing widget trigger =" + notification.getTrigger());
        NotificationWidget widget = dialogFactory.create(notification);

        logger.debug("after creating widget");
        if (widget == null) {
            logger.debug("widget is null.");
            isShowing = false;
            this.notification = null;
            return;
        }

        // Only manual notifications are acknowledged when shown.
        if (notification.getTrigger().equals(NotificationTrigger.MANUAL)) {
            notification.acknowledge();
            logger.debug("Acknowledged manual notification.");
        }

        widget.addDisposeListener(disposeListener);
        widget.addSelectionListener(selectionListener);
        int delayTime = getDelayTime(notification);
        logger.debug("starting timer with delay of " + delayTime);
	    // The timer starts before the widget opens; when it completes, the widget is closed with
	    // animation.
	    timer.startTimer(delayTime);
        logger.debug("Opening dialog");
        dialog = widget;
	    widget.open();
        logger.debug("Exiting showWidget");
    }

    /**
     * For example, with proactiveTimeout 8000 and displacementTimeout 3000, a proactive
     * notification gets 3000 if another is still queued and 8000 if it is the last one; manual
     * ones always get manualTimeout.
     */
    private int getDelayTime(Notification notification) {
        int delayTime;
	    if (notification.getTrigger().equals(NotificationTrigger.PROACTIVE)) {
            if (model.hasMore()) {
                delayTime = displacementTimeout;
            } else {
                delayTime = proactiveTimeout;
            }
        } else {
            delayTime = manualTimeout;
        }
        return delayTime;
    }

    /**
     * Stops the timer so that no pending timeout fires for this widget afterwards.
     */
    private void closeWidget(boolean animate) {
        logger.debug("closeWidget called.");
        if (timer != null) {
            timer.stopTimer();
        }
        if (dialog != null && !dialog.isDisposed()) {
            dialog.close(animate);
        }
    }

    /**
     * When the display is disposed, the runnable is dropped with an error log, so callbacks after
     * shutdown do nothing.
     */
    private void asyncExec(Runnable runnable) {
        if (display == null || display.isDisposed()) {
            logger.error("Cannot display notification because the display has been disposed.");
        } else {
            display.asyncExec(runnable);
        }
    }
}
