/*
 * Base for actions that show and act on a status indicator at one location for one version. Both
 * constructors check the manager and location, settle the version (given directly or read from the
 * file entity), then ask the StatusManager once for the indicator state. That stored state
 * supplies the key, value, name, tooltip and enabled flag, and running the action reports the
 * selection to the manager with the same location and version.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusIndicatorState;
import com.jalteza.domain.status.StatusManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.util.Verify;

public abstract class StatusAction extends FileAction {

    protected StatusManager manager;
    protected StatusIndicatorState state;
    protected StatusIndicatorLocation identifier;
    protected VersionEntity version; 

    protected StatusAction(CommandLibrary library, StatusManager manager, 
            StatusIndicatorLocation identifier, VersionEntity version) {
        // No file entity is tied to an action built from a version alone.
        super("", library, null);
        Verify.argument(manager != null, "manager cannot be null.");
        Verify.argument(identifier != null, "identifier cannot be null.");
        this.version = version;
        setMembers(manager, identifier);
    }

    protected StatusAction(CommandLibrary library, StatusManager manager, 
            StatusIndicatorLocation identifier, FileEntity fileEntity) {
        super("", library, fileEntity);
        Verify.argument(manager != null, "manager cannot be null.");
        Verify.argument(identifier != null, "identifier cannot be null.");
        // With a null file entity the version stays null and is still passed to the manager.
        if (fileEntity != null) {
            version = fileEntity.getVersion();
        }
        setMembers(manager, identifier);            
    }

    private void setMembers(StatusManager manager, StatusIndicatorLocation identifier) {
        this.manager = manager;
        this.identifier = identifier;
        // Needs the version assigned first, which is why both constructors set it before calling
        // here; the state is not refreshed later.
        this.state = manager.getStatusIndicatorState(identifier, version);   
    }

    @Override
    protected void performAction() throws ApplicationException {
        manager.statusIndicatorSelected(identifier, version);
    }

    @Override
    public String getActionKey() {
        // The key joins the location and the state's string id with a colon, so one location in
        // different states gives different keys.
        return new StringBuffer(identifier.toString())
            .append(":").append(state.getStringId().toString()).toString();
    }

    @Override
    public String getActionValue() {
        //-- use the status indicator's evaluation argument as the action's value if it's an Entity
        Object evalArg = state.getEvalArg();
        if (evalArg instanceof Entity) {
            return ((Entity)evalArg).getId().toBase64String();
        }
        return super.getActionValue();
    }

    @Override
    public String getName() {
        return state.getToolTip().toString();
    }

    @Override
    public String getDescription() {
        return state.getToolTip().toString();
    }

    @Override
    public boolean isEnabled() {
        return state.isEnabled();
    }

}
