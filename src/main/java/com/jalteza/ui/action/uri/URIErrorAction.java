/*
 * Stands for a URI that could not be handled, holding the original URI text and a message for the
 * user. When run, performAction logs the URI and shows the message in an error dialog only when a
 * message is present.
 */
package com.jalteza.ui.action.uri;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;

import org.apache.log4j.Logger;

public class URIErrorAction extends URIAction
{

    Logger logger = Logger.getLogger(URIErrorAction.class);
    private String uriString;
    private String errorString;

    public URIErrorAction(Context context, String uriString, String errorString)
    {
        super("URIErrorAction", context, null);
        this.uriString = uriString;
        this.errorString = errorString;
    }

    protected void performAction() throws ApplicationException
    {
        logger.info("Failed to process the URI: " + this.uriString);
        // A null message means the failure is only logged and no dialog is shown.
        if (errorString == null)
            return;

        displayErrorDialog(errorString);
    }

    public String getErrorMessage()
    {
        return this.errorString;
    }

    public String getURIString()
    {
        return this.uriString;
    }
}
