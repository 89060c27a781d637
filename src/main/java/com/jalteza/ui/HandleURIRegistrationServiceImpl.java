/*
 * Runs a URI registration action once the application reports that it has started. Starting the
 * service registers it on the context's event bus, and pre-stop unregisters it. When the
 * SystemStartedEvent arrives, execute queues work onto the SWT UI thread. That work builds a
 * HandleURIRegistrationAction from the user preference manager, the Win32 service and the
 * "title.bar.icon" entry, then runs it.
 */
package com.jalteza.ui;

import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.lifecycle.SystemStartedEvent;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.action.uri.HandleURIRegistrationAction;

import org.eclipse.swt.widgets.Display;

public class HandleURIRegistrationServiceImpl extends ManagedLifeCycleImpl implements HandleURIRegistrationService, EventConsumer {
    /**
     * Shared context used for the event bus on start and stop, and for service lookups inside the
     * queued task.
     */
    UIContext context;

    public HandleURIRegistrationServiceImpl(UIContext context) {
        this.context = context;
    }

    protected void doStart() {
        super.doStart();
        // Registration comes after super.doStart so events are only delivered once the base
        // lifecycle has started.
        context.getEventBus().register(this);
    }

    protected void doPreStop() {
        // Unregistering before super.doPreStop means no event reaches the service after it begins
        // stopping.
        context.getEventBus().unregister(this);
        super.doPreStop();
    }

    public void handleSystemStartedEvent(SystemStartedEvent event) {
        execute();
    }

    public void execute() {
        Display display = Display.getDefault();

        if (display != null) {
            // asyncExec returns at once and runs the task later on the UI thread. Event handling
            // is not blocked, and the action's UI work happens on the display's own thread.
            display.asyncExec(new Runnable() {
                public void run() {
                    // Services are looked up when the task runs, not when the event arrives.
                    UserPreferenceManager prefManager = (UserPreferenceManager) context.getService(UserPreferenceManager.class);
                    Win32 win32 = (Win32) context.getService(Win32.class);
                    Icon overlayIcon = (Icon) context.get("title.bar.icon");
                    Action action = new HandleURIRegistrationAction(prefManager, win32, overlayIcon);
                    action.execute();
                }
            });
        }
    }

    public Class getRegistrationKey() {
        return HandleURIRegistrationService.class;
    }
}
