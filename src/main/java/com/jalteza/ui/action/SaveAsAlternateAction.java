package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.command.CommandExecutor;

/**
 * Action that creates an alternative document from this document
 * by running the save-as-related command.
 *
 */
public class SaveAsAlternateAction extends FileAction {

    /**
     * Constructor that initializes the name and description of the action with the specified
     * library and osFileEntity
     *
     * @param library the command library which provides the commands used by this action
     * @param osFileEntity the OSFileEntity from which the related document is created.
     */
    public SaveAsAlternateAction(CommandLibrary library, OsFileEntity osFileEntity) {
        super(Resources.getString("docrelationship.saveasalt"), library, osFileEntity);
        // The description is left empty.
        setDescription("");
    }

    /**
     * {@inheritDoc}
     */
    public String getActionKey() {
        return "create.related.document";
    }

    public boolean isEnabled() {
        // The online check comes first, so no save-as-related command is requested while offline.
        if (!isOnline()) {
            return false;
        }
        CommandExecutor saveAsRelatedCommand = getLibrary().getSaveAsRelatedCommand(getOsFileEntity());
        return saveAsRelatedCommand.canExecute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction() throws ApplicationException {
        CommandExecutor saveAsRelatedCommand = getLibrary().getSaveAsRelatedCommand(getOsFileEntity());
        // Both conditions are checked again at execution time. If either fails, nothing runs and
        // no error is raised.
        if (isOnline() && saveAsRelatedCommand.canExecute()) {
            saveAsRelatedCommand.execute();
        }
    }

    /**
     * Tells whether or not the application is online.
     *
     * @return <b>true</b> if it is online or <b>false</b> if not
     */
    private boolean isOnline() {
        try {
            // Compared by reference with Boolean.TRUE. A null result or an ApplicationException
            // counts as offline.
            if (getLibrary().getIsOnlineCommand().execute() == Boolean.TRUE) {
                return true;
            }
        } catch (ApplicationException e) {
            return false;
        }

        return false;
    }
}
