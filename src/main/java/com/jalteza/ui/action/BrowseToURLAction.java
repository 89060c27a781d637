/*
 * Opens a URL by delegating to ExecuteShellCommandAction. If that action fails with an
 * ActionException, the failure is logged and reported as a fatal error message that includes the
 * URL, through this action's error reporter. The shorter constructors chain to the full one,
 * supplying an empty description or a default name.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.ErrorMessage;
import com.jalteza.infrastructure.ui.widget.ErrorReporter;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class BrowseToURLAction extends AbstractAction {

    private static final Logger logger = Logger
    .getLogger(BrowseToURLAction.class);    

    private String url;

    /**
     * 
     * @param name
     * @param url
     * @param description
     *            may be null
     */
    public  BrowseToURLAction(String name, String url, String description) {
        super(name);
        // A null URL is rejected at construction, so performAction never runs with a missing URL.
        Verify.argument(url != null, "URL cannot be null.");
        this.url = url;
        setDescription(description);

    }
    
    public  BrowseToURLAction(String name, String url) {
        this(name, url, "");        
    }

    public String getActionKey() {

        // The action key is the display name, so two instances created with the same name share a
        // key.
        return this.getName();
    }

    public String getActionValue() {
        return url;
    }

    public BrowseToURLAction(final String url) {
        this("Browse To URL Action", url);
    }
    
    protected void performAction() throws ApplicationException {

        try {
            // Only ActionException is handled here. Any other ApplicationException from the shell
            // action propagates to the caller.
            new ExecuteShellCommandAction(url).performAction();
        } catch (ActionException e) {
            logger.error("", e);
            ErrorMessage message = new ErrorMessage(ErrorMessage.ERROR_FATAL,
                    Resources.getString("browsetourlaction.error.dialog.title"),
                    Resources.getString("browsetourlaction.error.dialog.message",
                            url));
            ErrorReporter reporter = this.getErrorReporter();
            reporter.reportError(message);
        }

    }

}
