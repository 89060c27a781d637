/*
 * Routes application events to the desktop user interface: once started, an instance registers
 * itself on the context's event bus, and its handleXxx methods receive license warnings,
 * make-master requests, URI references, email footer requests and add-to-project notices. Most
 * handlers build their work on the calling thread and hand dialogs or actions to the SWT display
 * through asyncExec, so setDisplay must have been called before those paths run. The
 * license-expired dialog is coordinated through a monitor-guarded dialog reference and a saved
 * user preference that dialogDismissed sets to false and the next warning resets to true. Idle
 * detection compares the Win32 tick count with the last input time.
 */
package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.documentemail.FooterRequest;
import com.jalteza.domain.document.documentemail.FooterRequestEvent;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.MakeMasterEvent;
import com.jalteza.domain.group.event.PostAddFileToProjectEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.License;
import com.jalteza.domain.identity.LicenseExpirationWarningEvent;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.internal.AIFileLockedException;
import com.jalteza.infrastructure.integration.internal.AITimeoutException;
import com.jalteza.infrastructure.integration.ui.URIEvent;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.action.AddEmailFooterAction;
import com.jalteza.ui.action.ExecuteShellCommandAction;
import com.jalteza.ui.action.ReportAddToGroupAction;
import com.jalteza.ui.action.uri.URIAction;
import com.jalteza.ui.action.uri.URIActionFactory;
import com.jalteza.ui.event.LicenseExpiredDialogListener;
import com.jalteza.ui.widget.LicenseExpiredDialog;
import com.jalteza.ui.widget.YesNoDialog;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;

/**
 * Acts both as the event-bus consumer and as the listener notified when the license-expired dialog
 * closes, so one instance owns the dialog's lifecycle.
 */
public class UIEventConsumer extends ManagedLifeCycleImpl implements EventConsumer, LicenseExpiredDialogListener {

    private static final Logger logger = Logger.getLogger(UIEventConsumer.class);

    /**
     * Suffixes appended to a resource message key, so the key
     * "docrelationship.failure.AITimeoutException" plus TITLE reads
     * "docrelationship.failure.AITimeoutException.title".
     */
    private static final String TITLE = ".title";
    private static final String EXPLAIN = ".explain";
    private static final String OVERWRITTEN = ".overwritten";
    private static final String OVERWRITING = ".overwriting";
    private static final String QUESTION = ".ask";
    private static final String BUTTON_YES = ".button.yes";
    private static final String BUTTON_NO = ".button.no";

    /**
     * Compared against the message key in an assertion, so that a key built from the literal text
     * "null" is rejected.
     */
    private static final String NULL_STRING = "null";

    /**
     * Ten seconds, measured in the millisecond ticks returned by GetTickCount, without keyboard or
     * mouse input before the user counts as idle.
     */
    private static final long IDLE_THRESHOLD = 10 * 1000;

    private UIContext context;
    private Display display;
    private Icon icon;
    private CommandLibrary commandLibrary;
    
    /**
     * One listener shared by every make-master dialog; it turns action-carrying selections into
     * menu actions.
     */
    private SelectionAdapter selectionListener;
    
    private PreferenceManager userPrefManager;
    
    private Win32 win32;
    
    /**
     * Cached local identity, looked up on the first dialog dismissal; it stays null if the lookup
     * fails, and the survey URL then gets an empty email.
     */
    private IdentityEntity me = null;
    private IdentityManager identityManager;
    private long curTime = System.currentTimeMillis();
    
    /**
     * Guards licenseExpiredDlg and the "show.license.expired.dialog" preference, so that a warning
     * and a dismissal never interleave their reads and writes of either.
     */
    private final Object licensExpiredDlgMonitor = new Object();
    private LicenseExpiredDialog licenseExpiredDlg = null;

    public UIEventConsumer(UIContext context) {
        this.context = context;
        this.selectionListener = new ActionSelectionListener(context);
        this.userPrefManager = (PreferenceManager) context.getService(UserPreferenceManager.class);
        final ApplicationContext appContext = (ApplicationContext) context.getContext(ApplicationContext.class);
        this.identityManager = (IdentityManager)context.getService(IdentityManager.class);
        win32 = new Win32Impl();
    }

    /**
     * Registers on the bus only after the parent start has finished, so events never reach a
     * consumer that is not yet started.
     */
    protected void doStart() {
        super.doStart();
        context.getEventBus().register(this);
    }

    /**
     * Unregisters before the parent pre-stop runs, so no further events arrive while the consumer
     * shuts down.
     */
    protected void doPreStop() {
        context.getEventBus().unregister(this);
        super.doPreStop();
    }

    public Class getRegistrationKey() {
        return UIEventConsumer.class;
    }

    /**
     * Looked up lazily on first use; later calls return the cached library.
     */
    public CommandLibrary getCommandLibrary() {
        if (commandLibrary == null) {
            commandLibrary = (CommandLibrary) context.getService(CommandLibrary.class);
        }
        return commandLibrary;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }
    
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Shows the license expired dialog when the license is expired, the client is online
     * and the user is idle, unless the user has dismissed it before.
     * @param event the license expiration warning
     */

    public void handleLicenseExpirationWarningEvent(LicenseExpirationWarningEvent event) throws ApplicationException {

        if (logger.isDebugEnabled()) {
            logger.debug("@@@@ License Expiration Event, time between notifications: " + (System.currentTimeMillis() - curTime) + " @@@@");
            curTime = System.currentTimeMillis();
        }
        
        // Defaults to true when the preference has never been saved.
        boolean showLicenseExpirationDialog = userPrefManager.getBoolean("show.license.expired.dialog", true);

        synchronized(licensExpiredDlgMonitor) {
        	
            if (logger.isDebugEnabled()) {
                logger.debug("LicenseExpirationWarningEvent received: showLicenseExpDlg=" + showLicenseExpirationDialog 
                             + ", isLicenseExpired=" + isLicenseExpired(event)
                             + ", isOnline=" + isOnline()
                             + ", isIdle=" + isIdle());
            }

            // The false flag written by dialogDismissed suppresses exactly one warning: that
            // warning resets the flag to true, so the next warning may show the dialog again.
            if (showLicenseExpirationDialog) {

                // All three checks must hold: isOnline runs a command, and isIdle reads the system
                // tick counters, on every warning that reaches this line.
                if (isLicenseExpired(event) && isOnline()  && isIdle()) {
                    // A dialog that is still open is not duplicated; the reference is set when the
                    // runnable runs on the UI thread and cleared in dialogDismissed.
                    if (null == licenseExpiredDlg) {
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                licenseExpiredDlg = new LicenseExpiredDialog(UIEventConsumer.this);
                                licenseExpiredDlg.open();
                            }
                        });
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Resetting the Show Expired License Dialog flag so that it will show up when the lincense expries.");
                }
                userPrefManager.put("show.license.expired.dialog",  new Boolean(true));
                userPrefManager.save();
            }
        }
        
    }

    /**
     * Makes the overwriting file the master of the overwritten file's document. If the
     * event asks for a prompt, the user is asked first and shown any failure, with the
     * option to retry.
     */
    public void handleMakeMasterEvent(MakeMasterEvent event) throws ApplicationException {
        // The command is checked once here with canExecute; when the event asks for a prompt, a
        // fresh executor is fetched for each attempt inside the dialog loop.
        final DocumentEntity oldDocument = event.getOverwrittenFile().getVersion().getDocument();
        final CommandExecutor executor = getCommandLibrary().getMakeMasterCommand(oldDocument.getId(), event.getOverwritingFile().getFile());
        if (!executor.canExecute()) {
            logger.error("Could not execute command: " + executor.getClass().getName());
            return;
        }
        if (!event.shouldPrompt()) {
            executor.execute();
        } else {
            // The prompt runs on the UI thread, and this method returns before the user answers.
            display.asyncExec(new Runnable() {
                boolean makeMaster = false;

                public void run() {
                    // messageKey and the texts below are local so that a failure can swap in a
                    // different message set for the next round of the loop.
                    String messageKey = event.getMessageKey();
                    assert messageKey != null;
                    assert !messageKey.equals(NULL_STRING);
                    String title = Resources.getString(messageKey + TITLE, event.getOverwrittenFile().getFile());
                    ResourceString explain = Resources.get(messageKey + EXPLAIN, event.getOverwrittenFile().getFile());
                    ResourceString overwritten = Resources.get(messageKey + OVERWRITTEN, event.getOverwrittenFile());
                    ResourceString overwriting = Resources.get(messageKey + OVERWRITING, event.getOverwritingFile());
                    ResourceString question = Resources.get(messageKey + QUESTION);
                    String yesButtonText = Resources.getString(messageKey + BUTTON_YES);
                    String noButtonText = Resources.getString(messageKey + BUTTON_NO);
                    boolean finished = false;
                    // Each pass opens a new dialog; choosing yes runs the command, and a failure
                    // that maps to a known message reopens the dialog with that message, so the
                    // user can retry until success, refusal or an unrecoverable error.
                    while (!finished) {
                        YesNoDialog dialog = new YesNoDialog(icon, title, explain, question, overwritten, overwriting, yesButtonText, noButtonText);
                        dialog.addSelectionListener(selectionListener);
                        dialog.open();
                        // Any choice other than the yes button ends the loop without
                        // running the command.
                        if (dialog.getSelectedButton() == YesNoDialog.BUTTON_YES) {
                            try {
                                CommandExecutor executor = getCommandLibrary().getMakeMasterCommand(oldDocument.getId(), event.getOverwritingFile().getFile());
                                // validate is called before execute on every attempt, so an
                                // invalid state raises the same ApplicationException handling as a
                                // failed execution.
                                executor.validate();
                                executor.execute();
                                finished = true;
                            }
                            catch (ApplicationException e) {
                                // A timeout is recognised either directly or as the wrapped cause;
                                // the retry dialog then drops the overwritten and overwriting file
                                // details.
                                if(e instanceof AITimeoutException  || e.getCause() instanceof AITimeoutException) {
                                    messageKey = "docrelationship.failure.AITimeoutException";
                                    title = Resources.getString(messageKey + TITLE);
                                    explain = Resources.get(messageKey + EXPLAIN);
                                    overwritten = null;
                                    overwriting = null;
                                    question = Resources.get(messageKey + QUESTION);
                                    yesButtonText = Resources.getString(messageKey + BUTTON_YES);
                                    noButtonText = Resources.getString(messageKey + BUTTON_NO);
                                } else if( e instanceof DocumentFileException && e.getCause() instanceof AIFileLockedException ) {
                                	messageKey = "docrelationship.failure.AIFileLockedException";
                                    title = Resources.getString(messageKey + TITLE);
                                    explain = Resources.get(messageKey + EXPLAIN);
                                    overwritten = null;
                                    overwriting = null;
                                    question = Resources.get(messageKey + QUESTION);
                                    yesButtonText = Resources.getString(messageKey + BUTTON_YES);
                                    noButtonText = Resources.getString(messageKey + BUTTON_NO);
                                }  else if (e.getMessage().endsWith("failure.version.latest")) {
                                    finished = true;
                                } else {
	                                // Any other failure message becomes a resource key under
	                                // "docrelationship."; without a matching resource the error
	                                // escapes the runnable as a SystemFailureException wrapping
	                                // the original.
	                                messageKey = "docrelationship." + e.getMessage();
	                                if (!Resources.containsKey(messageKey)) {
	                                    throw new SystemFailureException(e);
	                                }
	                                title = Resources.getString(messageKey + TITLE);
	                                // The explanation uses the failure key itself, without a
	                                // suffix, formatted with the overwritten file's version.
	                                explain = Resources.get(messageKey, event.getOverwrittenFile().getVersion());
	                                overwritten = null;
	                                overwriting = null;
	                                question = null;
	                                yesButtonText = Resources.getString("docrelationship.failure.button.yes");
	                                noButtonText = Resources.getString("docrelationship.failure.button.no");
                               	}
                            }
                        }
                        else {
                            finished = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles incoming document references given as a URI
     * @param event containing document reference as a URI
     * @throws ApplicationException
     */
    public void handleUriEvent(URIEvent event) throws ApplicationException {
        // Rejects a null event before any service lookup.
        Verify.argument(event != null);
        
        PreferenceManager manager = (PreferenceManager) context.getService(UserPreferenceManager.class);
        // The stored boolean decides whether the reference is dropped here, before any work is
        // queued.
        if (manager.getBoolean("prefsdialog.general.process-uris")) {
            return;
        }

        final URIActionFactory factory = (URIActionFactory) context.getService(URIActionFactory.class);
        
        // The factory lock is taken on the UI thread; when it cannot be acquired, the URI is
        // dropped rather than queued.
        display.asyncExec(new Runnable() {
            public void run() {
                boolean lockAcquired = false;
                try {
                    lockAcquired = factory.acquireLock();
                    if (lockAcquired) {
                        URIAction action = factory.create(event.getURI());
                        action.execute();
                    }
                } finally {
                    // Releases only a lock this runnable actually acquired, even if creating or
                    // executing the action throws.
                    if (lockAcquired) {
                        factory.releaseLock();
                    }
                }
            }
        });
    }
    
    public void handleFooterRequestEvent(FooterRequestEvent event) throws ApplicationException {
        Verify.argument(event != null);
        
        FooterRequest request = event.getFooterRequest();
        
        // The action is built with the event's prompt flag and footer body on the calling thread,
        // then executed later on the UI thread.
        final AddEmailFooterAction action = new AddEmailFooterAction(context, display, event.doPrompt(), event.getFooterBody(), request);
        
        display.asyncExec(new Runnable() {
            public void run() {
                action.execute();
            }
        });
    }

    
	/**
	 * Runs on the calling thread, not through the display, and a failure is logged instead of
	 * being passed back to the caller.
	 */
	public void handlePostAddFileToProjectEvent(PostAddFileToProjectEvent event) {
		ReportAddToGroupAction action = new ReportAddToGroupAction(context, event.getGroupName(), event.getFileEntityId());
		try {
			action.performAction();
		} catch (ApplicationException e) { 
			logger.error("Failure in ReportAddToGroupAction:", e);
		}
	}

    /**
     * Inner class, so it reaches the enclosing consumer's display field when it queues the action.
     */
    private class ActionSelectionListener extends SelectionAdapter {

        private UIContext context;

        protected ActionSelectionListener(UIContext context) {
            this.context = context;
        }

        public void widgetSelected(final SelectionEvent e) {
            display.asyncExec(new Runnable() {
                public void run() {
                    // Only NSelectionEvents with an action id trigger anything; all other
                    // selections are ignored.
                    if (e instanceof NSelectionEvent) {
                        NSelectionEvent event = (NSelectionEvent) e;
                        if (event.getActionId() != null) {
                            // The menu factory is looked up from the context on each selection and
                            // builds the action from the event's id and argument.
                            MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
                            Action action = menuFactory.createAction(event.getActionId(), event.getActionArg());
                            action.execute();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the online command yields Boolean.TRUE; an ApplicationException from
     * the command counts as offline.
     */
    private boolean isOnline() {
        try {
            if (getCommandLibrary().getIsOnlineCommand().execute() == Boolean.TRUE) {
                return true;
            }
        }
        catch (ApplicationException e) {
        }
        return false;
    }

    /**
     * Asserts that the local identity and its license exist; with assertions disabled, a missing
     * identity surfaces as a NullPointerException.
     */
    private License getLicense() {
        IdentityEntity identity = identityManager.getLocalIdentity();
        assert identity != null;
        License license = identity.getLicense();
        assert license != null;
        return license;
    }

	private boolean isLicenseExpired(LicenseExpirationWarningEvent event) {
		return getLicense().isExpired();
	}
	
    private boolean isIdle() {
    	// Both counters are read as unsigned 32-bit values, for example a current tick count of
    	// 50000 and a last input of 38000 give 12000, which is at least IDLE_THRESHOLD, so the
    	// user is idle.
    	long currentTime = getTwosCompliment(OS.GetTickCount());
        long lastInputTime = getTwosCompliment(win32.getLastInputTime());
        long timeSinceAction = currentTime - lastInputTime;
        
        if(timeSinceAction < IDLE_THRESHOLD) {
        	return false;
        }
		return true;
	}

	/**
	 * Make value unsigned
	 *
	 * @param value 32 bit int value
	 * @return long with original bit level packing as 32 bit unsigned int
	 */
	private long getTwosCompliment(int value) {
        // Masking the sign-extended long keeps the low 32 bits, so -1 becomes 4294967295 instead
        // of a negative number.
        return ((long) value) & 0xFFFFFFFFL;
	}


    /**
     * Called when the license-expired dialog closes; the okSelected flag is not consulted, so
     * every dismissal takes the same path.
     */
    public void dialogDismissed(boolean okSelected) {

        if (logger.isDebugEnabled()) {
            logger.debug("dialogDismissed, current Thread: " + Thread.currentThread());
        }
        
        // Uses the commandLibrary field directly, so the library must already have been loaded
        // through getCommandLibrary, which a preceding warning's online check does.
        if (null == me) {
            try {
                me = (IdentityEntity)commandLibrary.getFindLocalIdentityCommand().execute();
            } catch (ApplicationException e) {
                me = null;
                logger.error( "Failed to get my identity: " + e, e);
            }
        }

        // Clearing the reference and writing the false flag under the monitor lets the next
        // warning reset the flag instead of reopening the dialog.
        synchronized(licensExpiredDlgMonitor) {
            licenseExpiredDlg = null;
            userPrefManager.put("show.license.expired.dialog",  new Boolean(false));
            userPrefManager.save();
        
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    // The email is appended without a separator to the URL string read from the
                    // "license.expired.survey.url" resource, and that combined string is passed to
                    // the shell command action.
                    String myEmail = (null != me ? me.getEmail() : "");
                    new ExecuteShellCommandAction(Resources.getString("license.expired.survey.url") + myEmail).execute();
                }
            });
        }
    }


}
