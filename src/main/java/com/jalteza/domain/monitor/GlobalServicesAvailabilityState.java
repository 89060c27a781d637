package com.jalteza.domain.monitor;

/**
 * The GlobalServicesAvailabilityState contains several pieces of important information.
 * The state captures: <br><br>
 * <ul>
 *         <li> A flag indicating the identity server can be contacted </li>
 *         <li> A flag indicating the ratification server can be contacted </li>
 *         <li> The date/time that the identity server was last contacted </li>
 *         <li> The date/time that the ratification server was last contacted </li>
 * </ul>
 *         
 */
public class GlobalServicesAvailabilityState {
    /** If the global services haven't been successfully contacted, return NOT_YET_CONTACTED. */
    public static final long NOT_YET_CONTACTED = 0;
    
    /** Indicates whether the identity server is accessible. */
    boolean identityServerAvailable;
    
    /** Indicates whether the ratification server is accessible.   */
    boolean ratificationServerAvailable;
    
    /** The DateTime that the identity server was last successfully monitored */
    long lastIdentityServerContactTime;
    
    /** The DateTime that the ratification server was last successfully monitored */
    long lastRatificationServerContactTime;

    /**
     * Copies all four fields so an event holds a snapshot independent of the monitor's live state.
     * copy must be non-null.
     */
    public GlobalServicesAvailabilityState(GlobalServicesAvailabilityState copy) {
        identityServerAvailable = copy.identityServerAvailable;
        ratificationServerAvailable = copy.ratificationServerAvailable;
        lastIdentityServerContactTime = copy.lastIdentityServerContactTime;
        lastRatificationServerContactTime = copy.lastRatificationServerContactTime;
    }
    
    /**
     * Contact times start at NOT_YET_CONTACTED (0), so 0 means the server has never been reached.
     */
    public GlobalServicesAvailabilityState(boolean ids, boolean rs) {
        identityServerAvailable = ids;
        ratificationServerAvailable = rs;
        lastRatificationServerContactTime = NOT_YET_CONTACTED;
        lastIdentityServerContactTime = NOT_YET_CONTACTED ;
    }
    
    public String toString() {
        return "GlobalServicesAvailabilityState\n" +
               "   IdentityServiceContacted, " + "[" + identityServerAvailable + "]" + ", " + lastIdentityServerContactTime + "\n" +
               "   RatificationServiceContacted, " + "[" +  ratificationServerAvailable + "]" + ", " + lastRatificationServerContactTime;
    }
    
    /**
     * True only when both servers are available.
     */
    public boolean isConnected() {
    	return identityServerAvailable && ratificationServerAvailable;
    }
    public boolean isIdentityServerAvailable() {
        return identityServerAvailable;
    }
    
    /**
     * Sets the identityServerAvailable flag.
     * 
     * @param identityServerAvailable - boolean
     */
    public void setIdentityServerAvailable(boolean identityServerAvailable) {
        this.identityServerAvailable = identityServerAvailable;
    }
    
    public boolean isRatificationServerAvailable() {
        return ratificationServerAvailable;
    }
    
    /**
     * Sets the ratificationServerAvailable flag.
     * 
     * @param ratificationServerAvailable - boolean
     */
    public void setRatificationServerAvailable(boolean ratificationServerAvailable) {
        this.ratificationServerAvailable = ratificationServerAvailable;
    }
    
    public long getLastIdentityServerContactTime() {
        return lastIdentityServerContactTime;
    }
    
    /**
     * Set only after a successful check, so it can be older than the availability flags.
     */
    public void setLastIdentityServerContactTime(long lastIdentityServerContactTime) {
        this.lastIdentityServerContactTime = lastIdentityServerContactTime;
    }
    
    public long getLastRatificationServerContactTime() {
        return lastRatificationServerContactTime;
    }
    
    public void setLastRatificationServerContactTime(long lastRatificationServerContactTime) {
        this.lastRatificationServerContactTime = lastRatificationServerContactTime;
    }
}
