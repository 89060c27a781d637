/*
 * Toolbar action for a status indicator, built from either a version or a file entity. It adds
 * only the icon choice to StatusAction, taking the image id from the state the parent fetched at
 * construction.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;

/**
 * Represents a status indicator action in the toolbar.
 */
public class StatusIndicatorAction extends StatusAction {

    public StatusIndicatorAction(CommandLibrary library, StatusManager manager, 
            StatusIndicatorLocation identifier, VersionEntity version) {
        super(library, manager, identifier, version);
    }

    public StatusIndicatorAction(CommandLibrary library, StatusManager manager, 
            StatusIndicatorLocation identifier, FileEntity fileEntity) {
        super(library, manager, identifier, fileEntity);
    }

    @Override
    public String getImageId() {
        return state.getImageId();
    }

}
