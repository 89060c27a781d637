package com.jalteza.ui.action;

import com.jalteza.domain.document.documentemail.FooterRequest;
import com.jalteza.domain.footer.FooterManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.infrastructure.util.TimerServiceImpl;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.AddFooterDialog;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Action that executes when email footers are first accepted into the system. It
 * will display a dialog interface containing the message that was received,
 * and give users guidance in decorating (stamping) their email message body.
 * If the dialog is closed in any fashion, or it times out without being
 * heard from, the footer issuer will be notified to leave the message body
 * as it is.
 */
public class AddEmailFooterAction extends AbstractAction {

    private static final Logger logger = Logger.getLogger(AddEmailFooterAction.class);

    private static final String NAME = "AddEmailFooterAction";
    
    /**
     * The resource is in seconds and is converted to milliseconds once, at class load; e.g. 30
     * becomes 30000.
     */
    private static final int DEFAULT_FOOTER_TIMEOUT = Resources.getInt("emailfooterdialog.timeout") * 1000;
    
    private Context context;
    
    private Display display;
    
    private String exchangeID;
    
    private String officeVersion;
    
    private String footerBody;
    
    private boolean doPromptFooterOkDialog;
 
    private boolean showRtfWarning;
    
    private boolean displayHTML;
    
    private PreferenceManager prefManager;

    /**
     * The request must be non-null, since its exchange id is read while arguments are verified.
     */
    public AddEmailFooterAction(
    		Context context, 
    		Display display,
    		boolean doPromptFooterOkDialog,
    		String footerBody,
    		FooterRequest request) {
    	
    	super(NAME);
    	Verify.argumentNotNull(context, "context");
        Verify.argumentNotNull(request.getExchangeId(), "exchangeID");
        Verify.argumentNotNull(display, "display");
    	
        this.context = context;
        this.display = display;
        this.exchangeID = request.getExchangeId();
        this.officeVersion = request.getOfficeVersion();
        this.footerBody = footerBody;
        this.doPromptFooterOkDialog = doPromptFooterOkDialog;
        this.showRtfWarning = request.isRTFMimeType();
        // Every type except plain text is shown as HTML, so RTF is shown as HTML and also gets the
        // RTF warning texts.
        this.displayHTML = !request.isTXTMimeType();
        this.prefManager = (PreferenceManager)context.getService(UserPreferenceManager.class);
    }

    protected void performAction() throws ApplicationException {
        
        logger.info("[FOOTER PROCESSING] Executing AddEmailFooterAction");

        assert display != null : "must have a non-null display";

        // Runs on the calling thread, so performAction blocks while the dialog is open.
        new AddEmailFooterRunnable(exchangeID).run();

    }
    
    private class AddEmailFooterRunnable implements Runnable {
    	
        private FooterManager footerManager;

        private Icon icon;
        
        private int dialogTimeout;

        /**
         * The user preference overrides the resource default. It is in milliseconds, because it is
         * passed straight to Timer.schedule.
         */
        AddEmailFooterRunnable(String exchangeID) {

            Verify.argumentNotNull(exchangeID, "exchangeID");
            footerManager = 
                (FooterManager)context.getService(FooterManager.class);
            icon = (Icon)context.get("title.bar.icon");
            dialogTimeout = prefManager.getInt(
            		"emailfooterdialog.timeout", DEFAULT_FOOTER_TIMEOUT);
        }

        /**
         * Every outcome, including an exception, ends in sendReplyMessage, so the issuer always
         * gets a reply.
         */
        public void run() {

            try {
            
                // if we were not supplied a footer body, inform the issuer that there 
                // will be no footer attached
                
                if (ObjectUtils.isEmpty(footerBody)) {
                	
                    logger.info("[FOOTER PROCESSING] Footer body is null.");
            		sendReplyMessage(false);
                    return;
				}
                
                // if we weren't supplied with the flag indicating that the footer dialog 
                // is to be presented to the user, just pass the footer body through
                
                else if (!doPromptFooterOkDialog) {
                	
                    logger.info("[FOOTER PROCESSING] Footer included without prompting.");
            		sendReplyMessage(true);
                    return;
                }
                
                // if we got here, all checks have been passed and we should
                // present the footer dialog to the user
                
                AddFooterDialog dialog = constructFooterDialog();

                // instatiate the time-out timers
                TimerService timerService = (TimerService) 
            	context.getService(TimerServiceImpl.class);
                Timer timer = timerService.create("Add Email Footer Timer", true);
                TimedOutTask task = new TimedOutTask(dialog);

                if (dialog != null) {
                    
                	// open the dialog and wait for the user to either accept or close the dialog
                	timer.schedule(task, dialogTimeout);
                	logger.info("[FOOTER PROCESSING] Opening footer dialog.");
                    // Blocks until the user closes the dialog or the timeout task closes it.
                    // Either way the reply is decided from the selected button.
                    dialog.open();
                    logger.info("[FOOTER PROCESSING] Footer dialog closed.");
                    // Cancelling after close stops a pending timeout from firing once the dialog
                    // is gone.
                    timer.cancel();
                    
                    int selectedButton = dialog.getSelectedButton();

                    // the first button attaches the footer; any other outcome
                    // replies without it
                    if (selectedButton == AddFooterDialog.BUTTON_FIRST) {

                		sendReplyMessage(true);
                    }
                    else {
                    	
                		sendReplyMessage(false);
                    }
                }
                else {
                    
            		sendReplyMessage(false);
                }
            }
            catch (Exception e) {

                logger.error("[FOOTER PROCESSING] Caught exception while executing the AddEmailFooterAction: " + e.getMessage());
        		sendReplyMessage(false);
            }
        }
        
        /**
         * The timeout task calls this on the display thread; the close is posted, so it runs once
         * the task has returned.
         */
        private void closeDialog(final AddFooterDialog dialog) {

            if (dialog != null) {

            	display.asyncExec( new Runnable() {

                    public void run() { dialog.close(); }
                });
            }
        }

        private AddFooterDialog constructFooterDialog() {

            String title        = Resources.get("email.footer.title").toString();
            String topLine      = Resources.get("email.footer.message").toString();
            String bottomLine   = null;
            String button1Text  = Resources.get("email.footer.button1").toString();
            String button2Text  = Resources.get("email.footer.button2").toString();
            String button3Text  = Resources.get("email.footer.checkbox").toString();

            MenuFactory menuFactory = 
                (MenuFactory)context.get("menu.factory");

            // The factory must return a ShowPreferenceDialogAction for this key, or the cast fails
            // and the catch in run replies without a footer.
            ShowPreferenceDialogAction button3Action = 
                (ShowPreferenceDialogAction)menuFactory.createAction("show.preferences");

            // RTF changes only the top line, the second button and the checkbox text. The title
            // and first button stay the same.
            if (showRtfWarning) {

                topLine = Resources.get("email.footer.rtf.message").toString();
                button2Text = Resources.get("email.footer.rtf.button2").toString();
                button3Text = Resources.get("email.footer.rtf.checkbox").toString();
            }

            AddFooterDialog dialog = new AddFooterDialog(
                    context, icon, title, topLine, footerBody, displayHTML,
                    bottomLine, button1Text, button2Text, button3Text);

            // Add a secondary action class for button 3 so we can access the manager
            // associated with this interface.
            button3Action.setParent(dialog);

            return dialog;
        }

        /**
         * getSeconds returns total seconds, not the remainder after minutes; e.g. 90000 ms gives 1
         * minute and 90 seconds.
         */
        private int getMinutes(int milliseconds)    {   return (milliseconds / 1000) / 60;  }
        private int getSeconds(int milliseconds)    {   return milliseconds / 1000;         }
        	
        private void sendReplyMessage(boolean doAttachFooter) {
        	
        	// if we are attaching a footer and this is Outlook 10, present a
        	// warning.  This warning won't prevent us from attempting to send
        	// the footer back to the client.
        	if (doAttachFooter && "10".equals(officeVersion)) {
        		
        		// The same preference key is given to the message box together with the don't-show
        		// text.
        		if (!prefManager.getBoolean("notify.of.xp.outlook.security")) {
            		
            		SmartMessageBox smartMessageBox;
            		String dontShowText = Resources.get("email.footer.xpsecurity.dontshow").toString();
            		String preferenceKey = "notify.of.xp.outlook.security";
            		
            		ResourceString title = Resources.get("email.footer.title");
            		ResourceString warningText = Resources.get("email.footer.xpsecurity.warning");
            		smartMessageBox = new SmartMessageBox (SWT.DIALOG_TRIM | SWT.ON_TOP, icon, 
            				title, warningText, true, dontShowText, prefManager, preferenceKey);
            	
	                smartMessageBox.show();

	                // The box is disposed only if showing it did not already dispose it.
	                if ( ! smartMessageBox.isDisposed() ) {
	                	smartMessageBox.dispose();
	                }
            	}
        	}
        	try {
                
                // NOTE: we always send a response to the caller
            	footerManager.sendReply(exchangeID, footerBody, doAttachFooter);
            } 
            catch (ApplicationException e) {
                
                logger.error("[FOOTER PROCESSING] Unable to handle footer response event", e);
            }
        }
        
        private class TimedOutTask extends TimerTask {

            private AddFooterDialog dialog;

            TimedOutTask(AddFooterDialog dialog) {

                this.dialog = dialog;
            }

            /**
             * Runs on the timer thread, so it posts the timeout to the display thread, where SWT
             * widgets must be accessed.
             */
            public void run() {

                display.asyncExec(this::timedOut);
            }

            /**
             * A dialog the user already closed is disposed, so nothing happens. Whether it is
             * topmost is only logged and does not change the close.
             */
            private void timedOut() {

                if (dialog != null && ! dialog.isDisposed()) { 

                    logger.info("[FOOTER PROCESSING] footer request timed out: " + exchangeID);

                    if (dialog.isTopMost()) {
                        
                        logger.info("[FOOTER PROCESSING] Dialog is the top most window upon closing");
                    }
                    else {
                        
                        logger.error("[FOOTER PROCESSING] NOT the top most window upon closing");
                    }
                    closeDialog(dialog);
                }
            }
        }
    }
}
