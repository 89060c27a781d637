/*
 * Boots the desktop client, runs its SWT event loop until the main shell is disposed, then tears
 * everything down. main reads a start-silent flag, runs the configuration upgrade, creates the
 * display and main shell, and starts the UI layer. It then pulls services from the resulting
 * UIContext to wire usage tracking, event-bus failure and shutdown handlers, the identity check,
 * notifications, the tray icon, the integration server and footer refresh. State lives in static
 * fields shared by main, the event-bus callbacks and the public shutDown, getShell and dashboard
 * accessors. Startup failures are sorted by type into a fatal dialog or the panic handler, and a
 * finally block stops notifications, disposes the display and stops the UI layer on every exit
 * path.
 */
package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.application.command.BeanShellCommand;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.footer.FooterManager;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor;
import com.jalteza.domain.update.InstallFailedException;
import com.jalteza.domain.usage.UsageTracker;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureClientLayerImpl;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.event.ShutdownEvent;
import com.jalteza.infrastructure.event.SystemFailureEvent;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.integration.ui.ShowDashboardEvent;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.lifecycle.SystemStartedEvent;
import com.jalteza.infrastructure.logging.LoggingServiceImpl;
import com.jalteza.infrastructure.preference.LoggingPreferenceManagerImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl;
import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.rootdirectory.ProcessAlreadyRunningFailureException;
import com.jalteza.infrastructure.rootdirectory.RootApplicationDirectoryImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectoryImpl;
import com.jalteza.infrastructure.ui.event.ActionPerformedEvent;
import com.jalteza.infrastructure.ui.event.ActionPerformedListener;
import com.jalteza.infrastructure.ui.exception.ActionDocumentFileException;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.DefaultErrorReporter;
import com.jalteza.infrastructure.ui.widget.ErrorMessage;
import com.jalteza.infrastructure.ui.widget.ErrorReporter;
import com.jalteza.infrastructure.usage.TrackActionInvokeEvent;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.infrastructure.util.TimerServiceImpl;
import com.jalteza.infrastructure.work.ConcurrentWorkException;
import com.jalteza.infrastructure.work.DuplicateWorkException;
import com.jalteza.infrastructure.work.TransactionAbortedException;
import com.jalteza.ui.action.BeanShellAction;
import com.jalteza.ui.action.CreateIdentityWizardAction;
import com.jalteza.ui.action.ExitAction;
import com.jalteza.ui.action.ShowDashboardAction;
import com.jalteza.ui.action.uri.HandleURIRegistrationAction;
import com.jalteza.ui.widget.AboutDialog;
import com.jalteza.ui.widget.ChromeSystemTrayIcon;
import com.jalteza.ui.widget.dashboard.Dashboard;
import com.jalteza.ui.widget.notification.LicenseExpirationImpl;
import com.jalteza.ui.widget.notification.NotificationDialogFactory;
import com.jalteza.ui.widget.notification.NotificationManager;
import com.jalteza.ui.widget.notification.NotificationModel;
import com.jalteza.ui.widget.notification.NotificationModelImpl;
import com.jalteza.ui.widget.notification.NotificationWidgetFactory;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Shell;

/**
 * The client startup routine.
 * 
 */
public class Main {
    // Constants
    private static final int DEFAULT_NOTIFICATION_TIMEOUT_PROACTIVE = 30 * 1000;
    /**
     * These defaults are the fallbacks that readNotificationProperties passes to
     * systemPrefManager.getInt; the products read as 30000 and 120000.
     */
    private static final int DEFAULT_NOTIFICATION_TIMEOUT_MANUAL = 2 * 60 * 1000;
    private static final int DEFAULT_NOTIFICATION_PENDING_TIMEOUT = 5000;
    private static final int DEFAULT_NOTIFICATION_DEALAY = 500;
    /**
     * Fallback for licenseWarningRange, which is handed to LicenseExpirationImpl when the
     * notification framework is built.
     */
    private static final int DEFAULT_LICENSE_WARNING_RANGE = 30;

    /**
     * Passed to Thread.sleep in showSplashScreen, so it is 1.5 seconds.
     */
    private static final long SPLASH_SCREEN_DISPLAY_TIME = 1500;

    // Attributes
    private static final Logger logger = Logger.getLogger(com.jalteza.ui.Main.class);
    /**
     * startTime anchors the total startup time; currentTimeStamp is the moving mark that
     * getNextTimeStamp uses to time each phase.
     */
    private static long startTime;
    private static long currentTimeStamp;
    /**
     * Created in main and used by the event-bus callbacks (through asyncExec), by shutDown and by
     * showDashboard; it is disposed in main's finally block.
     */
    private static MessageForwardingDisplay display;
    private static UIContext uiContext;
    private static ChromeSystemTrayIcon tray;
    /**
     * These five fields stay at zero until readNotificationProperties runs, so anything built from
     * them must come after that call.
     */
    private static int notificationTimeoutProactive;
    private static int notificationTimeoutManual;
    private static int notificationPendingTimeout;
    private static int notificationDelay;
    private static int licenseWarningRange;
    /**
     * readNotificationProperties dereferences this, so it must be assigned first.
     */
    private static SystemPreferenceManager systemPrefManager;
    /**
     * Every cleanup path sets this to null after stopping it, so a later path finds null and skips
     * a second stop.
     */
    private static NotificationManager notificationManager;

    private static Dashboard dashboard;
    /**
     * The event loop runs only while this shell exists and is not disposed; disposing it, for
     * example through shutDown, ends the loop.
     */
    private static Shell shell;
    /**
     * When set, the "already running" dialog is suppressed and only a log entry is made.
     */
    private static boolean startSilent = false;
    // indicates whether we are in the process of shutting down
    private static boolean shuttingDown = false;

    /**
     * The main method.
     * 
     * @param args the command line arguments passed to the application.
     */
    public static void main(String[] args) {

        Layer uiLayer = null;
        // The inner try covers startup and the event loop and sorts failures by type; the outer
        // try exists only so its finally cleans up after every path, including the early return
        // when no identity exists.
        try {
            try {
                // Either prefix is accepted, with any letter case; every other argument is
                // ignored.
                for (int i = 0; i < args.length; i++) {
                    String argument = args[i];
                    if (argument.equalsIgnoreCase("-startsilent") || argument.equalsIgnoreCase("/startsilent")) {
                        startSilent = true;
                    }
                }
                // check if the configuration needs to be upgraded before we
                // startup the client
                UpgradeManager.execute();

                // instantiate SWT
                display = new MessageForwardingDisplay();
                // This shell is the one the event loop watches, and it is also the parent for the
                // menu factory, tray icon and notification dialogs.
                shell = new Shell();
                shell.setText("NextPage Main Window");

                // Clears the flag before startup, so the loop's panic check is armed from the
                // first event.
                setIsShuttingDown(false);

                // Both marks start together, so the first getNextTimeStamp call measures the UI
                // layer startup.
                startTime = System.currentTimeMillis();
                currentTimeStamp = startTime;

                // instantiate the UIContext (registered services, lifecycles,
                // etc.)
                uiLayer = new UIClientLayerImpl();
                // Services must be instantiated before the layer is started.
                uiLayer.instantiateRegisteredServices();

                uiLayer.start();
                logger.info("Started UI context in " + getNextTimeStamp() + " milliseconds.");

                // fetch the UI context
                uiContext = (UIContext) uiLayer.getService(UIContextImpl.class);
                // Assertions run only with -ea; without them a null context would show up later as
                // a NullPointerException.
                assert uiContext != null;

                new ShutdownHandler(display, uiContext);

                // The command library and event bus come from the application context, while the
                // monitor and preference managers come from the UI context itself.
                ApplicationContext applicationContext = (ApplicationContext) uiContext.getContext(ApplicationContext.class);
                assert applicationContext != null;
                CommandLibrary library = applicationContext.getCommandLibrary();
                EventBus eventBus = (EventBus) applicationContext.getService(EventBus.class);
                GlobalServicesAvailabilityMonitor serverMonitor = (GlobalServicesAvailabilityMonitor) uiContext.getService(GlobalServicesAvailabilityMonitor.class);
                systemPrefManager = (SystemPreferenceManager) uiContext.getService(SystemPreferenceManager.class);
                // A true system preference opens a BeanShell action before the rest of the wiring
                // runs.
                if (systemPrefManager.getBoolean("beanshell.on.startup")) {
                    BeanShellAction beanshellAction = new BeanShellAction(uiContext);
                    beanshellAction.execute();
                }
                assert library != null;
                assert eventBus != null;
                assert serverMonitor != null;
                UsageTracker usageTracker = (UsageTracker) uiContext.getService(UsageTracker.class);
                // These three action classes are registered as exempt with the tracker. The
                // listener below still dispatches an event for every action, so any exemption must
                // be applied inside the tracker.
                usageTracker.registerExemptAction(ExitAction.class);
                usageTracker.registerExemptAction(ShowDashboardAction.class);
                usageTracker.registerExemptAction(HandleURIRegistrationAction.class);

                // register an action performed listener on the display so that
                // every action executed throughout the application will be
                // tracked for usage purposes
                display.addActionPerformedListener(new ActionPerformedListener() {
                    // The listener is registered on the display, so it fires for every action
                    // performed anywhere in the application.
                    public void actionPerformed(ActionPerformedEvent event) {

                        // The guard avoids building the message string when debug logging is off.
                        if (logger.isDebugEnabled()) {
                            logger.debug("Action performed: " + event.getActionId());
                        }
                        // Dispatched asynchronously so the UI thread does not wait on usage
                        // tracking.
                        new TrackActionInvokeEvent(uiContext, event.getAction()).dispatchAsynchronously();
                    }
                });

                eventBus.register(new EventConsumer() {
                    public void handleDispatchFailureEvent(final SystemFailureEvent event) {

                        // The assignment inside assert runs only when assertions are enabled, so
                        // afterwards the flag shows whether -ea is on.
                        boolean assertsEnabled = false;
                        assert assertsEnabled = true;

                        // With assertions off, an ordinary exception such as IllegalStateException
                        // is only logged. A SystemFailureException, or any failure while
                        // assertions are on, is moved to the display thread instead.
                        if (!assertsEnabled && !(event.getCause() instanceof SystemFailureException)) {

                            // for regular exceptions (non-systemFailure) we
                            // simply log the exception
                            logger.error("exception thrown on the event bus dispatch thread", event.getCause());
                        } else {

                            // for system failure/panic (or any failure while
                            // assertions are enabled), we do it on the SWT
                            // display thread so that the exception bubbles up
                            // to the panic handling of the event loop
                            display.asyncExec(new Runnable() {
                                public void run() {

                                    // rethrow lets a checked Throwable escape Runnable.run. It
                                    // then propagates out of readAndDispatch into the event loop's
                                    // catch, where shouldShutdown decides whether to panic.
                                    throw rethrow(event.getCause());
                                }
                            });
                        }
                    }
                });

                eventBus.register(new EventConsumer() {
                    public void handleShutdownEvent(final ShutdownEvent event) {

                        display.asyncExec(new Runnable() {
                            public void run() {

                                // The shutdown event's cause takes the same route onto the UI
                                // thread and into the event loop's handling.
                                throw rethrow(event.getCause());
                            }
                        });
                    }
                });
                // Each phase log reports milliseconds since the previous timestamp, not since
                // startup.
                logger.info("Registered event handlers in " + getNextTimeStamp() + " milliseconds.");

                // create the application icon
                ImageCache imageCache = (ImageCache) uiContext.getService(ImageCache.class);
                File applicationIcon = imageCache.getFile("application.ico");
                Icon appIcon = new Icon(applicationIcon.getAbsolutePath());
                // The icon is stored under "title.bar.icon" for later lookup from the context.
                uiContext.put("title.bar.icon", appIcon);

                // give the event consumers access to the display
                ((UIEventConsumer) uiContext.getService(UIEventConsumer.class)).setDisplay(display);
                ((UICommandEventConsumer) uiContext.getService(UICommandEventConsumer.class)).setDisplay(display);

                // also, store the application icon against the event dispatcher
                ((UIEventConsumer) uiContext.getService(UIEventConsumer.class)).setIcon(appIcon);
                // Both consumers and the icon were wired just above; this timestamp covers that
                // phase together with the icon creation.
                logger.info("Created main shell in " + getNextTimeStamp() + " milliseconds.");

                // create the menu factory and place it in the context
                MenuFactory menuFactory = new MenuFactoryImpl(uiContext, library, imageCache, shell);
                // The same factory is also passed directly to the identity wizard, notification
                // manager, tray icon and dashboard code below.
                uiContext.put("menu.factory", menuFactory);

                logger.info("Create menu factory in " + getNextTimeStamp() + " milliseconds.");

                // Fetch the user preference boolean to see if the we need to
                // show
                // the
                // dashboard at startup
                UserPreferenceManager preferenceManager = (UserPreferenceManager) uiContext.getService(UserPreferenceManager.class);

                // Falls back to true when the user has no stored preference.
                boolean showDashboardAtStartUp = preferenceManager.getBoolean("dashboard.show.on.startup", true);
                Image wizardImage = imageCache.getImage("Wizard image.gif");

                // check the local identity to ensure it exists
                CreateIdentityWizardAction identityAction = new CreateIdentityWizardAction(wizardImage, appIcon, library, preferenceManager, menuFactory);
                // The wizard runs synchronously here, before notifications or the tray exist.
                identityAction.performAction();

                // Returning here skips the event loop entirely, but the outer finally still
                // disposes the display and stops the UI layer.
                if (!identityAction.identityExists()) {
                    logger.error("No identity found for this machine.");
                    return;
                }
                logger.info("Performed identity and licensing check in " + getNextTimeStamp() + " milliseconds.");

                // retrieve properties controlling the notification framework
                readNotificationProperties();

                // The notification fields were filled just above; building these earlier would
                // pass zero for the warning range and every timeout.
                NotificationModel notificationModel = new NotificationModelImpl(eventBus);
                LicenseExpirationImpl licenseExpiration = new LicenseExpirationImpl(imageCache, library.getFindLocalIdentityCommand(), licenseWarningRange);
                NotificationWidgetFactory notificationFactory = new NotificationDialogFactory(shell, imageCache, licenseExpiration);

                // The arguments follow the order proactive timeout, manual timeout, pending
                // timeout, delay.
                Main.notificationManager = new NotificationManager(applicationContext, notificationModel, notificationFactory, menuFactory, notificationTimeoutProactive,
                                notificationTimeoutManual, notificationPendingTimeout, notificationDelay);
                // Once started, the manager is stopped by whichever catch or finally path runs
                // first.
                Main.notificationManager.start();
                logger.info("Started notification manager in " + getNextTimeStamp() + " milliseconds.");
                // creating an enabling icon to represent this context's state in
                // system tray
                TimerService timerService = (TimerService) uiContext.getService(TimerServiceImpl.class);
                NamedTimer globalTimer = timerService.getGlobalTimer();
                File systrayIconFile = imageCache.getFile("systemTray.ico");
                File systrayOfflineIconFile = imageCache.getFile("systemTrayOffline.ico");
                Icon systrayIcon = new Icon(systrayIconFile.getAbsolutePath());
                Icon systrayOfflineIcon = new Icon(systrayOfflineIconFile.getAbsolutePath());
                // The tray gets both the online and the offline icon plus the server monitor, so
                // it can switch icons as availability changes.
                tray = new ChromeSystemTrayIcon(shell, eventBus, globalTimer, serverMonitor, systrayIcon, systrayOfflineIcon, menuFactory);
                tray.showIcon();

                logger.info("Created system tray icon in " + getNextTimeStamp() + " milliseconds.");

                // start up the integration server
                IntegrationService integrationService = (IntegrationService) applicationContext.getService(IntegrationService.class);
                // Started only after the identity check has passed and the tray exists.
                integrationService.startupIntegrationServer();
                logger.info("Started integration server in " + getNextTimeStamp() + " milliseconds.");

                FooterManager footerManager = (FooterManager) applicationContext.getService(FooterManager.class);
                // Footer refresh is scheduled after the integration server has started.
                footerManager.refreshFootersPeriodically();
                logger.info("Refreshed footer manager in " + getNextTimeStamp() + " milliseconds.");

                // Announced asynchronously once all startup wiring is in place.
                new SystemStartedEvent(applicationContext).dispatchAsynchronously();

                // Measured from startTime, not the moving timestamp; for example 4250 ms elapsed
                // is logged as 4.25 seconds.
                double timeInSeconds = (double) (System.currentTimeMillis() - startTime) / 1000;
                logger.info("Quillstone started in " + timeInSeconds + " second(s).");

                // If dashboard show at startup is set to true , then display
                // dashboard on startup
                if (showDashboardAtStartUp) {
                    // showDashboard only posts work to the display, so the dashboard actually
                    // opens once the event loop below starts running.
                    showDashboard(menuFactory);
                }

                // Each later ShowDashboardEvent opens a dashboard through the same asyncExec path.
                eventBus.register(new EventConsumer() {
                    public void handleShowDashboardEvent(ShowDashboardEvent event) {

                        showDashboard(menuFactory);
                    }
                });

                // readAndDispatch returns false when no event is pending, and the thread then
                // sleeps until one arrives.
                while (shell != null && !shell.isDisposed()) {
                    try {
                        if (!display.readAndDispatch()) {
                            // no pending events, wait for the next one
                            display.sleep();
                        }
                    } catch (Throwable t) {
                        // Any Throwable thrown by a dispatched event lands here, including those
                        // rethrown from the event-bus handlers; the loop keeps running afterwards.
                        logger.error("", t);
                        // SWTException keeps the wrapped original in its throwable field, which is
                        // logged separately.
                        if (t instanceof SWTException) {
                            if (((SWTException) t).throwable != null) {
                                logger.error("Caused by:", ((SWTException) t).throwable);
                            }
                        }

                        // attempt to panic gracefully, if possible
                        if (!isShuttingDown() && shouldShutdown(t)) {
                            // No panic runs once shutdown has begun, nor for aborted transactions
                            // caused by duplicate or concurrent work while assertions are off.
                            new PanicHandler(imageCache, t, display, false).handleUnexpectedError();
                        }
                    }
                }
            } catch (ProcessAlreadyRunningFailureException e) {
                // Another client process is already running.
                logger.error("", e);
                if (!startSilent) {
                    ErrorMessage message = new ErrorMessage(ErrorMessage.ERROR_FATAL, InfrastructureResources.getString("global.dialogtitle"),
                                    InfrastructureResources.getString("alreadyrunning.error.message"));
                    // The dialog is shown synchronously, then the finally cleans up.
                    displaySeverErrorDialog(message, true);
                }
            } catch (ActionDocumentFileException e) {
                logger.error("", e);
                // The notification manager is stopped before the fatal dialog, and the reference
                // is cleared even if stopping fails.
                try {
                    if (notificationManager != null) {
                        notificationManager.stop();
                    }
                } catch (Exception ex) {
                    logger.error("Unable to stop the notification manager", ex);
                } finally {
                    notificationManager = null;
                }
                ErrorMessage message = new ErrorMessage(ErrorMessage.ERROR_FATAL, InfrastructureResources.getString("global.dialogtitle"),
                                InfrastructureResources.getString("cannot.access.addin.config.file.error.message"));

                displaySeverErrorDialog(message, true);
            } catch (Throwable e) {
                // A null uiContext means the UI layer never finished starting. In that case a
                // minimal infrastructure layer with only directory, resource, logging and macro
                // services is started to give the error below a logging context.
                if (uiContext == null) {
                    // only need to fire this layer if the uicontext is not
                    // started

                    try {
                        InfrastructureLayer infrastructureLayer = new InfrastructureClientLayerImpl();
                        infrastructureLayer.setServiceClasses(new Class[] {RootApplicationDirectoryImpl.class, InfrastructureResourceServiceImpl.class,
                                        RootDirectoryImpl.class, LoggingServiceImpl.class, LoggingPreferenceManagerImpl.class, InfrastructureMacroFactoryImpl.class});
                        infrastructureLayer.instantiateRegisteredServices();
                        infrastructureLayer.start();
                    } catch (Exception ex) {

                        logger.error("Unable to startup small context for logging a startup error", ex);
                    }
                }
                logger.error("", e);
                if (e instanceof SWTException) {
                    if (((SWTException) e).throwable != null) {
                        logger.error("Caused by:", ((SWTException) e).throwable);
                    }
                }
                // A failed install is passed on to PanicHandler as a flag so it can be told apart
                // from other failures.
                boolean installFailed = false;
                if (e instanceof InstallFailedException) {
                    installFailed = true;
                }
                try {
                    if (notificationManager != null) {
                        notificationManager.stop();
                    }
                } catch (Exception ex) {
                    logger.error("Unable to stop the notification manager", ex);
                } finally {
                    notificationManager = null;
                }
                // No image cache is passed, since startup may have failed before the cache
                // existed.
                new PanicHandler(null, e, display, installFailed).handleUnexpectedError();
            }

        } finally {
            // Resets the mark so the shutdown time logged at the end covers only this cleanup.
            currentTimeStamp = System.currentTimeMillis();
            try {
                if (notificationManager != null) {

                    notificationManager.stop();
                }
            } catch (Exception e) {
                logger.error("Unable to stop the notification manager", e);
            } finally {
                notificationManager = null;
            }
            try {
                // The display is disposed only if it exists and is not already disposed, for
                // example by an earlier shutDown.
                if (display != null && !display.isDisposed()) {
                    display.dispose();
                }
            } catch (Exception e) {
                logger.error("Unable to shut down Quillstone display", e);
                if (e instanceof SWTException) {
                    if (((SWTException) e).throwable != null) {
                        logger.error("Caused by:", ((SWTException) e).throwable);
                    }
                }
            } finally {
                try {
                    // uiContext is only set from uiLayer, so a non-null context means uiLayer is
                    // non-null too. Open BeanShell sessions are closed before the layer stops.
                    if (uiContext != null) {
                        BeanShellCommand command = new BeanShellCommand(uiContext);
                        command.closeAll();
                        uiLayer.stop();

                    }

                } catch (Exception e) {
                    logger.error("Unable to shut down Quillstone UI context: ", e);
                } finally {
                    // This reports the time since cleanup began and appears both in the log and on
                    // standard output.
                    long time = getNextTimeStamp();
                    logger.info("Quillstone shut down in " + time + " milliseconds.");
                    System.out.println("Quillstone shutdown in " + time + " milliseconds.");
                }
            }
        }
    }

    /**
     * Returns a reference to the shell 
     * @return Shell
     */
    public static Shell getShell() {
    
        // Returns null until main has created the shell.
        return shell;
    }

    // Private Methods
    /**
     * Indicates that the given throwable should cause shutdown of the system.
     * 
     * @param t the throwable in question
     * @return true if the system should shutdown, false otherwise.
     */
    private static boolean shouldShutdown(Throwable t) {

        // A SystemFailureException or any subclass always leads to shutdown.
        if (SystemFailureException.class.isAssignableFrom(t.getClass())) {
            return true;
        }

        // with assertions enabled, every failure causes a shutdown
        boolean assertsEnabled = false;
        // Same -ea detection idiom as in the event-bus handler.
        assert assertsEnabled = true;

        // Example: with assertions off, a TransactionAbortedException caused by
        // DuplicateWorkException returns false. The same exception with any other cause, or with
        // no cause, returns true.
        if (!assertsEnabled && TransactionAbortedException.class.isAssignableFrom(t.getClass())) {
            Throwable cause = t.getCause();
            if (cause != null && (DuplicateWorkException.class.isAssignableFrom(cause.getClass()) || ConcurrentWorkException.class.isAssignableFrom(cause.getClass()))) {
                return false;
            }
            return true;
        }

        // Every other throwable, and every throwable while assertions are on, leads to shutdown.
        return true;
    }

    /**
     * @param parent The parent shell.
     * @param imageCache The image cache in which the image resides.
     */
    private static void showSplashScreen(final Shell parent, final ImageCache imageCache) {

        // The dialog opens on the UI thread, and the sleep runs there too, so no other events are
        // processed for 1.5 seconds.
        display.asyncExec(new Runnable() {
            public void run() {

                AboutDialog about = new AboutDialog(parent, imageCache.getImage("about.gif"), null);
                about.open();

                try {
                    Thread.sleep(SPLASH_SCREEN_DISPLAY_TIME);
                } catch (InterruptedException e) {
                    logger.error("", e);
                }
                about.close();
            }
        });
    }

    /**
     * @param menuFactory The menuFactory to use for putting up the Show
     * Dashboard Action in the File Menu
     */
    private static void showDashboard(final MenuFactory menuFactory) {

        // Posted through asyncExec so it can be called from event-bus threads as well as from
        // main.
        display.asyncExec(new Runnable() {
            public void run() {

                // The cast expects the factory to return a ShowDashboardAction for
                // "show.dashboard"; anything else throws inside the event loop and goes through
                // its error handling.
                ShowDashboardAction action = (ShowDashboardAction) menuFactory.createAction("show.dashboard");
                action.execute();
                // Each call replaces the stored dashboard with the newest one.
                setDashboard(action.getDashboard());
            }

        });

    }

    /**
     * @return the Dashboard
     */
    public static Dashboard getDashboard() {

        return dashboard;
    }

    /**
     * @param db the dashboard to set
     */
    public static void setDashboard(Dashboard db) {

        dashboard = db;
    }

    /**
     * Reads properties associated with the notification framework.
     */
    private static void readNotificationProperties() {

        // Each value is read from system preferences and falls back to the matching constant.
        notificationTimeoutProactive = systemPrefManager.getInt("notification.timeout_proactive", DEFAULT_NOTIFICATION_TIMEOUT_PROACTIVE);
        notificationTimeoutManual = systemPrefManager.getInt("notification.timeout_manual", DEFAULT_NOTIFICATION_TIMEOUT_MANUAL);
        notificationPendingTimeout = systemPrefManager.getInt("notification.pending.timeout", DEFAULT_NOTIFICATION_PENDING_TIMEOUT);
        notificationDelay = systemPrefManager.getInt("notification.delay", DEFAULT_NOTIFICATION_DEALAY);
        licenseWarningRange = systemPrefManager.getInt("license.expireWarningRange", DEFAULT_LICENSE_WARNING_RANGE);
    }

    /**
     * Property getter.
     * 
     * @return boolean
     */
    private static synchronized boolean isShuttingDown() {

        // The flag is read and written only through these synchronized accessors, which keeps it
        // consistent across threads.
        return shuttingDown;
    }

    /**
     * Property setter.
     * 
     * @param isShuttingDown new property value
     */
    private static synchronized void setIsShuttingDown(boolean isShuttingDown) {

        // Set to false at startup and to true by shutDown.
        shuttingDown = isShuttingDown;
    }

    /**
     * Initiate graceful shutdown of the SWT display. This gives objects waiting
     * events a chance to cleanup.
     */
    public static void shutDown() {

        // indicate that we are shutting down
        setIsShuttingDown(true);

        // hide the system tray icon
        if (null != tray) {
            // The tray icon is hidden before any shell is disposed. The flag has already been set,
            // so errors raised during this teardown skip the panic handler.
            tray.hideIcon();
        }

        // now close all open shells on the display
        if (null != display && !display.isDisposed()) {
            // Disposing every shell includes the main shell, which ends main's event loop and
            // sends it into its finally cleanup.
            Shell[] shells = display.getShells();
            for (int i = 0; i < shells.length; i++) {
                if (null != shells[i] && !shells[i].isDisposed()) {
                    shells[i].dispose();
                }
            }
        }

    }

    /**
     * Displays a panic error dialog.
     * 
     * @param message the error message.
     * @param synchronous indicates whether the panic should be performed
     * synchronously.
     */
    private static void displaySeverErrorDialog(ErrorMessage message, boolean synchronous) {

        // A new reporter is created for each message; the synchronous flag is passed through
        // unchanged.
        ErrorReporter errorReporter = new DefaultErrorReporter();
        errorReporter.reportError(message, synchronous);
    }

    /**
     * Returns the next timestamp for our startup routine.
     * 
     * @return long millisecond interval elapsed since last timestamp call.
     */
    private static long getNextTimeStamp() {

        // Example: if the mark is 1000 and the clock reads 1250, this returns 250 and moves the
        // mark to 1250, so consecutive calls report back-to-back intervals.
        long systemTime = System.currentTimeMillis();
        long timeInMilliseconds = systemTime - currentTimeStamp;
        currentTimeStamp = systemTime;
        return timeInMilliseconds;
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the real throwable, checked or not, is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw rethrow(...)"
        // so the compiler accepts it, and no value is ever returned.
        throw (T) thrown;
    }
}
