package com.jalteza.ui.event;

/**
 * This interface is used to listen to version graph events.
 */
public interface VersionGraphListener 
{
    /**
     * This method is called whenever the version graph is updated
     * @param e  The event to be processed
     */
    public void versionGraphUpdated( VersionGraphEvent e );

    /**
     * This method is called whenever the infobar message is updated.
     * @param e  The event to be processed
     */
    public void infoBarMessageUpdated( VersionGraphEvent e );



}
