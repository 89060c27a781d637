package com.jalteza.ui.action.uri;

/**
 * Thrown when a doc URI cannot be turned into an action; the message is the text shown to the
 * user.
 */
public class URIException extends Exception
{
    public URIException(String message)
    {
        super(message);
    }
}
