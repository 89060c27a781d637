package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;

/**
 * Used in a context menu to allow selecting from the choices represented in
 * a full drop down version of the status indicator.
 */
public class StatusContextAction extends StatusAction {

    public StatusContextAction(CommandLibrary library, StatusManager manager, 
            StatusIndicatorLocation identifier, FileEntity fileEntity) {
        super(library, manager, identifier, fileEntity);
    }
	
    /**
     * Unlike the toolbar indicator, which uses the state's image id, this menu entry shows the
     * state's status image.
     */
    @Override
    public String getImageId() {
        return state.getStatusImageId();
    }

}
