/*
 * Clears the recorded history of an OS file through the clear-history executor from the command
 * library. isEnabled and performAction each fetch a fresh executor for the same file, so the
 * enabled state follows that executor's current canExecute answer.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import org.apache.log4j.Logger;

public class ClearHistoryAction extends FileAction {

    private static final Logger logger = Logger
            .getLogger(ClearHistoryAction.class);

    public ClearHistoryAction(CommandLibrary library, OsFileEntity osFileEntity) {
        super(Resources.getString("docrelationship.savenewmaster"), library,
                osFileEntity);
        this.setDescription(Resources
                .getString("docrelationship.savenewmaster.help"));

    }

    public String getActionKey() {
        return "clear.history";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalteza.infrastructure.ui.widget.AbstractAction#isEnabled()
     */
    public boolean isEnabled() {
        // Enablement is delegated entirely to the executor, so no extra checks are made here.
        CommandExecutor executor = getLibrary().getClearHistoryCommand(
                getOsFileEntity());
        return executor.canExecute();
    }

    protected void performAction() throws ApplicationException {
        CommandExecutor executor = getLibrary().getClearHistoryCommand(
                getOsFileEntity());
        try {

            executor.execute();
        } catch (IllegalStateException e) {
            // An IllegalStateException from the executor is wrapped as an ActionException. Other
            // runtime exceptions propagate unchanged.
            throw new ActionException("exception while clearing file history",
                    e);
        }
    }

}
