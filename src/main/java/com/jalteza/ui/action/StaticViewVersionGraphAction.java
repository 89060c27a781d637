/*
 * Toolbar action that opens the version graph for a file entity and leaves the real work to
 * ViewVersionGraphAction. It is always enabled. When clicked with no file entity, it shows a modal
 * information box with the untracked message instead of calling the inherited action.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.Main;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.NMessageBox;

/**
 * Represents a static (i.e. not chosen from a drop down) action to show the
 * user a view of the version graph.
 * Note that no document information is passed, only a file.
 */
public class StaticViewVersionGraphAction extends ViewVersionGraphAction {

    public StaticViewVersionGraphAction(CommandLibrary commandLibrary,
            VersionGraphService versionGraphService, IntegrationService service, 
            FileEntity fileEntity, PreferenceManager prefManager, ImageCache imgCache) {
        super(commandLibrary, versionGraphService, service, fileEntity, prefManager, imgCache);
    }

    @Override
    public boolean isEnabled() {
        // Enabled even without a file, so a click can reach the untracked-message branch of
        // performAction rather than being greyed out.
        return true;
    }

    @Override
    protected void performAction() throws ApplicationException {
        // The inherited action is only called when a file is present; otherwise the user gets an
        // explanation in a dialog.
        if (getFileEntity() != null) {
            super.performAction();
        }
        else {
            String title = Resources.getString("global.dialogtitle");
            String message = Resources.getString("toolbar.untracked.message");
            // SYSTEM_MODAL blocks input until the user presses OK; the box carries an information
            // icon and a single OK button.
            MessageBox box = new NMessageBox(Main.getShell(), SWT.SYSTEM_MODAL | SWT.ICON_INFORMATION | SWT.OK);
            box.setText(title);
            box.setMessage(message);
            box.open();            
        }
    }

    @Override
    public String getName() {
        return Resources.getString("toolbar.view-history.txt");
    }

    @Override
    public String getDescription() {
        return Resources.getString("toolbar.view-history.tooltip");
    }

}
