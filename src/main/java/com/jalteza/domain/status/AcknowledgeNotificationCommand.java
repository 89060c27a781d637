/*
 * Wraps one notification acknowledgement as a command run through the CommandImpl base with a
 * session context. The constructor captures the status class, row, document and optional version,
 * and execute() swaps in refetched document and version before passing all of them to the status
 * class's acknowledgeNotification.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.util.Verify;

public class AcknowledgeNotificationCommand extends CommandImpl
{
    private StatusClass statusClass;
    private NotificationRow notificationRow;
    private DocumentEntity document;
    private VersionEntity version;

    
    
    /**
     * Status class, row and document are required and fail Verify.argument when null; version may
     * be null and is then passed on as null.
     */
    protected AcknowledgeNotificationCommand(Context sessionContext, StatusClass statusClass, NotificationRow notificationRow,
                                             DocumentEntity document, VersionEntity version) 
    {
        super(sessionContext);
                
        Verify.argument(statusClass != null);

        Verify.argument(notificationRow != null);
        
        Verify.argument(document != null);

        this.statusClass = statusClass;
        this.notificationRow = notificationRow;
        this.document = document;
        this.version = version;
    }

    public Object execute() throws ApplicationException
    {
        // Refetching comes first so acknowledgeNotification works on the objects refetch() returns
        // rather than the ones captured at construction.
        refetchObjects();
        
        statusClass.acknowledgeNotification(notificationRow, document, version);
        
        return null;
    }

    private void refetchObjects()
    {
        if (document != null)
        {
            document = (DocumentEntity)(document.refetch());
        }

        if (version != null)
        {
            version = (VersionEntity)(version.refetch());
        }
    }

    /**
     * Uses the base class's default retry limit, with no override for this command.
     */
    public int getMaxAttempts()
    {
        return DEFAULT_MAX_ATTEMPTS;
    }
    
}
