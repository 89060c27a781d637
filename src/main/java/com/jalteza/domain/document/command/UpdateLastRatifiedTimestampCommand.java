/*
 * Asks the document manager to update the ratify time for a set of document ids, as a synchronous
 * command allowed up to ten attempts.
 */
package com.jalteza.domain.document.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateLastRatifiedTimestampCommand extends DocumentCommandImpl {
    private static final Logger logger = Logger.getLogger(UpdateLastRatifiedTimestampCommand.class);

    private Set docIdSet;

    @Override
    public int getMaxAttempts() {
        return 10;
    }

    public UpdateLastRatifiedTimestampCommand(Context context, Set docIdSet) {
        super(context);
        Verify.argument(docIdSet != null);
        this.docIdSet = docIdSet;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        // The constructor already rejects a null set; this repeats the check on the field at
        // execution time.
        Verify.state(docIdSet != null);
        getDocumentManager().updateRatifyTime(docIdSet);
        return null;
    }
}
