/*
 * Describes one status table row: a string id, a status image name and a screaming image name,
 * plus a log method.
 */
package com.jalteza.domain.status;

import org.apache.log4j.Logger;

/** A single row in the status table */
public interface StatusRow {

    /**
     * The untracked rows share the UNTRACKED string id, differ only in status image, and have no
     * screaming image.
     */
    public static final StatusRow UNTRACKED_FRESHNESS_STATUS = new StatusRowImpl(StatusStringId.UNTRACKED, "freshness_untracked.bmp", null);
    public static final StatusRow UNTRACKED_CONTROL_STATUS = new StatusRowImpl(StatusStringId.UNTRACKED, "control_untracked.bmp", null);
    public static final StatusRow UNTRACKED_BRANCHING_STATUS = new StatusRowImpl(StatusStringId.UNTRACKED, "branch_untracked.bmp", null);

    public StatusStringId getStringId();
    
    public String getStatusImage();

    public String getScreamingImage();

    public void log(Logger log);
}
