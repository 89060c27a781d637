package com.jalteza.ui.action.uri;

/**
 * Implementing classes will define how to process specific
 * parameters and produce the "correct" action for that parameter.
 * 
 * 
 */
public interface URIActionFactory {

    public static final String NEXTPAGE_SCHEME = "doc";
    public static final String NEXTPAGE_AUTHORITY = "np";
    public static final String URI_WITHOUT_SIGNATURE_KEY = "URINOSIG";

    public URIAction create(String uri);   
    /**
     * perform any set up, locking, etc. needed by the factory
     * WARNING: If you call this, you preferably want to be calling
     * releaseLock() at some point.
     * @return true if the lock was able to be acquired, false otherwise
     */
    public boolean acquireLock();
    
    public void releaseLock();
}
