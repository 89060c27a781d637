/*
 * Adds compare-specific text to the inherited version-graph action and limits when it is offered.
 * performAction runs the parent's action first, then fetches the graph model from the version
 * graph service and sets the compare help message in its info bar. isViewable is replaced by
 * allowCompare, which needs the parent's own viewability and a first file whose extension is
 * "doc".
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.versiongraph.VGModel;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

import java.util.List;

/**
 * Action that shows the version history for compare versions.
 */

public class ViewVersionHistoryForCompareAction extends ViewVersionGraphAction implements Viewable {

    /**
     * Creates a new ViewVersionHistoryForCompareAction object.
     */
    public ViewVersionHistoryForCompareAction(CommandLibrary library,
                                              VersionGraphService vgs,
                                              IntegrationService is,
                                              FileEntity fileEntity,
                                              PreferenceManager p,
                                              ImageCache c) {
        super(library, vgs, is, fileEntity, p, c);
        this.setName(Resources.getString("nextpagemenu.showcompare"));
        this.setDescription(Resources.getString("nextpagemenu.showcompare.help"));
    }

    protected void performAction() throws ApplicationException {
        super.performAction();
        // The model is read only after the parent action has finished, so the message is set on
        // the model as it stands then.
        VGModel model = getVersionGraphService().getVersionGraph().getVersionGraphModel();
        model.setInfoMessage(Resources.getString("vg.infobar.compare.help.compare-versions"));
    }

    public String getImageId() {
        return null;
    }

    private boolean allowCompare() {
        if (super.isViewable()) {
            List fileList = document.getFiles();
            if (null != fileList && fileList.size() > 0) {
                // Only the first file is examined; any other files in the list do not affect the
                // result.
                FileEntity single = (FileEntity) fileList.get(0);
                String fileExt = "";
                if (single instanceof EmailEntity) {
                    String attachmentName = ((EmailEntity) single).getAttachmentFileName();
                    // With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name; for
                    // "Report.DOC" the result is "doc".
                    int dotIndex = attachmentName.lastIndexOf('.');
                    fileExt = attachmentName.substring(dotIndex + 1).toLowerCase();
                } else {
                    fileExt = single.getFileExtension().toLowerCase();
                }
                // The check is case-insensitive because the extension was lowercased; "docx" does
                // not match.
                if ("doc".equals(fileExt)) {
                    return true;
                }
            }
        }
        // Reached when the parent is not viewable, the file list is null or empty, or the
        // extension is not "doc".
        return false;
    }

    public boolean isViewable() {
        return allowCompare();
    }
}
