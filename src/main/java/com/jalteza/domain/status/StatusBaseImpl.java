/*
 * Wraps one status row and one notification row for a document or version, and answers display
 * questions by preferring the notification while it is significant and falling back to the status
 * row otherwise. Text lookups resolve the chosen string id through the resource service, evaluated
 * against the version when there is one, else the document. acknowledge runs an acknowledgement
 * command through a repeatable work strategy.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.persistence.work.command.RepeatableWorkStrategyImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.resource.ResourceService;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.WorkStrategy;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.GC;

public abstract class StatusBaseImpl {
    private static final Logger logger = Logger.getLogger(StatusManager.class);
    private StatusRow statusRow;
    private NotificationRow notificationRow;
    private DocumentEntity document;
    private VersionEntity version;
    private ResourceService resourceService;
    private Context context;

    /**
     * Rows and context are required. Document, version and resource service are not checked: the
     * service is passed on as is, and getEvalArg returns null when both entities are null.
     */
    public StatusBaseImpl(StatusRow statusRow, NotificationRow notificationRow, DocumentEntity document, VersionEntity version, Context context, ResourceService resourceService) {
        Verify.argument(statusRow != null);
        Verify.argument(notificationRow != null);
        Verify.argument(context != null);
        this.statusRow = statusRow;
        this.notificationRow = notificationRow;
        this.document = document;
        this.version = version;
        this.context = context;
        this.resourceService = resourceService;
    }

    public StatusStringId getStringId() {
        // A significant notification supplies the text; otherwise the steady status row does, and
        // every text getter below follows this choice.
        if (notificationRow.isSignificant()) {
            return notificationRow.getStringId();
        } else {
            return statusRow.getStringId();
        }
    }

    public ResourceString getShort() {
        // Each text getter pairs the chosen string id with the evaluation argument; the GC
        // overloads also hand over the graphics context.
        return getStringId().getShort(getResourceService(), getEvalArg());
    }

    public ResourceString getShort(GC gc) {
        return getStringId().getShort(getResourceService(), gc, getEvalArg());
    }

    public ResourceString getLong() {
        return getStringId().getLong(getResourceService(), getEvalArg());
    }

    public ResourceString getLong(GC gc) {
        return getStringId().getLong(getResourceService(), gc, getEvalArg());
    }

    public ResourceString getToolTip() {
        return getStringId().getTooltip(getResourceService(), getEvalArg());
    }

    public ResourceString getToolTip(GC gc) {
        return getStringId().getTooltip(getResourceService(), gc, getEvalArg());
    }

    public String getSummaryImageId() {
        String imageId = notificationRow.getImageId();
        // Unlike getStringId, this prefers the notification's image whenever it is non-null,
        // whether or not the notification is significant.
        return imageId != null ? imageId : statusRow.getStatusImage();
    }

    public String getStatusImageId() {
        return statusRow.getStatusImage();
    }

    public String getImageId() {
        // Status indicators only scream while a significant notification
        // is being displayed.
        if (null != notificationRow && notificationRow.isSignificant()) {
            return statusRow.getScreamingImage();
        }
        return statusRow.getStatusImage();
    }

    public StatusClass getStatusClass() {
        return notificationRow.getStatusClass();
    }

    private ResourceService getResourceService() {
        return resourceService;
    }

    public Object getEvalArg() {
        // The version takes priority, so texts are evaluated against the version rather than its
        // document whenever both are present.
        if (version != null) {
            return version;
        } else {
            return document;
        }
    }

    public void acknowledge() {
        logger.debug("Acknowledge " + getStatusClass() + "  " + notificationRow);
        // The unit-of-work manager is looked up from the context on each call; the command carries
        // the status class that owns the notification row, together with the row, document and
        // version.
        UnitOfWorkManager uowManager = (UnitOfWorkManager) context.getService(UnitOfWorkManager.class);
        WorkStrategy workStrategy = new RepeatableWorkStrategyImpl(uowManager);
        try {
            workStrategy.execute(new AcknowledgeNotificationCommand(context, getStatusClass(), notificationRow, document, version));
        } catch (ApplicationException e) {
            logger.error("Unable to acknowledge notification:", e);
        }
    }
}
