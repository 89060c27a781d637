package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.ui.Main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.NMessageBox;

/**
 * Represents a static (i.e. not chosen from a drop down) action to show the
 * user a view of the complete status image.
 * The status image is the one relevant to the latest known master of the
 * file's document.
 */
public class StaticStatusIndicatorAction extends StatusIndicatorAction {

    public StaticStatusIndicatorAction(CommandLibrary library, StatusManager manager,
            StatusIndicatorLocation identifier, FileEntity fileEntity) {
        super(library, manager, identifier, fileEntity);
    }
	
    @Override
    public String getImageId() {
        return "control_btn.bmp";
    }
	
    /**
     * Always enabled, even with no document, so a click can explain why there is nothing to show
     * instead of the button staying greyed out.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected void performAction() throws ApplicationException {
        // The status image follows the latest known master, so the version taken from the file at
        // construction is replaced before the manager is told. The cached state is not recomputed.
        if (getDocument() != null) {
            version = getDocument().getLatestKnownMasterVersion();        
            super.performAction();
        }
        else {
            // With no document, a modal information box is shown and the status manager is not
            // notified.
            String title = Resources.getString("global.dialogtitle");
            String message = Resources.getString("toolbar.untracked.message");
            MessageBox box = new NMessageBox(Main.getShell(), SWT.SYSTEM_MODAL | SWT.ICON_INFORMATION | SWT.OK);
            box.setText(title);
            box.setMessage(message);
            box.open();
        }
    }

    @Override
    public String getName() {
        return Resources.getString("toolbar.view-control.txt");
    }

    @Override
    public String getDescription() {
        return Resources.getString("toolbar.view-control.tooltip");
    }
}
