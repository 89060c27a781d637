/*
 * Closed set of indicator slots, each pairing a number with a display label; status classes use
 * these as keys when registering with an indicator mapping.
 */
package com.jalteza.domain.status;

public class StatusIndicatorLocation {
    public static final StatusIndicatorLocation FRESHNESS_INDICATOR = new StatusIndicatorLocation(0, "Freshness");
    public static final StatusIndicatorLocation CONTROL_INDICATOR = new StatusIndicatorLocation(1, "Control");
    public static final StatusIndicatorLocation BRANCHING_INDICATOR = new StatusIndicatorLocation(2, "Branching");
    public static final StatusIndicatorLocation OLD_VERSION_INDICATOR = new StatusIndicatorLocation(3, "OldVersion");
    public static final StatusIndicatorLocation ALT_VERSION_OPENED_INDICATOR = new StatusIndicatorLocation(4, "AlternateOpened");

    private int location;
    private String text;

    private StatusIndicatorLocation(int location, String text) {
        this.location = location;
        this.text = text;
    }

    /**
     * Equality uses only the location number and ignores the text, and hashCode returns that same
     * number to stay consistent with it.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusIndicatorLocation)) {
            return false;
        }
        StatusIndicatorLocation other = (StatusIndicatorLocation) o;
        if (location != other.location) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return location;
    }

    /**
     * Returns the label, not the number.
     */
    public String toString() {
        return text;
    }
}
