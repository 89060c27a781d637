/*
 * Holds the three row values exactly as passed to the constructor and returns them through
 * getters, with no setters.
 */
package com.jalteza.domain.status;

import org.apache.log4j.Logger;

public class StatusRowImpl implements StatusRow {
    private StatusStringId stringId;
    private String statusImage;
    private String screamingImage;

    public StatusRowImpl(StatusStringId stringId, String statusImage, String screamingImage) {
        this.stringId = stringId;
        this.statusImage = statusImage;
        this.screamingImage = screamingImage;
    }

    public StatusStringId getStringId() {
        return stringId;
    }

    public String getStatusImage() {
        return statusImage;
    }

    public String getScreamingImage() {
        return screamingImage;
    }

    /**
     * Logs at debug level; a null image, as in the untracked rows, prints as null.
     */
    public void log(Logger log) {
        log.debug("Status: " + getStringId() + " " + getStatusImage() + " " + getScreamingImage());
    }

    /**
     * Shows only the string id, leaving out both image names.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("StringId=").append(stringId);

        return buffer.toString();
    }
}
