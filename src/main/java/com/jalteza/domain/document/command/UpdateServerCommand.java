/*
 * Runs the document manager's server update as a synchronous command that takes no arguments, with
 * canExecute left to the inherited validation.
 */
package com.jalteza.domain.document.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class UpdateServerCommand extends DocumentCommandImpl {

    public UpdateServerCommand(Context context) {
        super(context);
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        getDocumentManager().updateServer();
        return null;
    }

}
