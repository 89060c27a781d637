package com.jalteza.ui.action;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.os.windows.WindowsFileInfo;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * <p>AbstractAction which is intended to to copy the given file out of the Recycle Bin
 * and into a location not in the Recycle Bin.</p>
 * <p>The user is prompted for a destination from a file dialog.</p>
 */
public class RestoreFromRecycleBinAction extends AbstractAction {

    /** messages logger */
    private static final Logger logger = Logger.getLogger(RestoreFromRecycleBinAction.class);

    /** defines the name of this AbstractAction */
    private static final String NAME = "Restore From Recycle Bin Action";

    /** the object which will provide Windows specific file operations */
    private WindowsFileInfo windowsInfo;

    /** the File in the Recycle Bin which will be restored */
    private File fileToRestore;

    /** a UI component to be used as a parent for displayed dialogs */
    private Composite parent;

    /**
     * Constructs an AbstractAction which will save a copy of the FileEntity.
     * @param parent a UI component to be used as a parent of any dialogs
     * @param fileEntity a FileEntity whose file exists in the Recycle Bin
     */
    public RestoreFromRecycleBinAction(Composite parent, FileEntity fileEntity) {
        // The entity's path must name an existing file in the Recycle Bin. The checks are done in
        // the File constructor.
        this(parent, new File(fileEntity.getPath()));
    }

    /**
     * Constructs an AbstractAction which will save a copy of the File.
     * @param parent a UI component to be used as a parent of any dialogs
     * @param fileToRestore a File which exists in the Recycle Bin
     */
    public RestoreFromRecycleBinAction(Composite parent, File fileToRestore) {
        super(NAME);

        Verify.argument(parent != null);
        Verify.argument(fileToRestore != null);
        // Existence is checked only here. A file removed later is not rechecked before copying.
        Verify.argument(fileToRestore.exists());

        windowsInfo = new WindowsFileInfo();
        // This check applies only when assertions are enabled.
        assert windowsInfo.isInRecycleBin(fileToRestore);

        this.parent = parent;
        this.fileToRestore = fileToRestore;
    }

    /**
     * Does the work to restore the given file out of the Recycle Bin.
     * @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction()
     */
    @Override
    protected void performAction() throws ApplicationException {
        assert (!parent.isDisposed());

        // default to the Display Name of the file
        File originalFile = null;

        try {
            // If the display name cannot be resolved, the error is logged and the dialog opens
            // without a default name.
            originalFile = windowsInfo.getDisplayNameFile(fileToRestore);
        } catch (IOException e) {
            logger.error("", e);
        }

        // present the user with a file dialog
        FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN);
        // if the parent of the original file exists, default to it
        if (originalFile != null && originalFile.getParentFile() != null
                && originalFile.getParentFile().exists()) {
            // The full original path is used as the default only when its parent folder still
            // exists.
            fileDialog.setFileName(originalFile.getAbsolutePath());
        }
        String newPath = fileDialog.open();

        if (newPath == null) {
            // the user canceled the action
            return;
        }

        File destinationFile = new File(newPath);
        try {
            // A failed copy is logged and not rethrown, so the action still completes normally.
            IoUtils.copyFile(fileToRestore, destinationFile);
        } catch (IOException e) {
            logger.error("Description of what failed:", e);
        }
    }

}
