package com.jalteza.ui.action;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.os.windows.WindowsFileInfo;
import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.util.IoUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A base class <code>AbstractAction</code>s that present a user with a save-as dialog.
 */
public abstract class PromptAndSaveAbstractAction extends AbstractAction {

    /**
     * Presents a save prompt to the user.
     *
     * @param parent the parent Composite for the save dialog
     * @param fileEntity the FileEntity to copy to the specified path
     * @return the saved file or null if the user cancels
     * the save operation
     * @throws IOException if the copy operation fails
     */
    public File promptAndSave(Composite parent, FileEntity fileEntity)
            throws IOException, ApplicationException {
        FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);

        dialog.setText(InfrastructureResources.getString("file-primitive.saveAs.title"));
        
        // Defaults are applied only when an entity is given. The dialog then starts in My
        // Documents with the document's reference file name.
        if (fileEntity != null) {

            String fileName = fileEntity.getDocument().getReferenceFileName();

            WindowsFileInfo fileInfo = new WindowsFileInfo();
            dialog.setFilterPath(fileInfo.getMyDocumentsPath());
            if (fileName != null) {
                dialog.setFileName(fileName);
            }
        }

        String newPath = dialog.open();

        // A null path means the user cancelled. Nothing is copied in that case.
        if (newPath == null) {
            // the user canceled the action
            return null;
        }

        File file = new File(newPath);
        String ext = IoUtils.getFileExtension(file);
        // The entity's extension is appended when the chosen name has none or a different one,
        // compared case-insensitively. With extension "docx": "report" becomes "report.docx",
        // "report.DOCX" is kept, and "report.txt" becomes "report.txt.docx".
        if (null == ext || !fileEntity.getFileExtension().equalsIgnoreCase(ext)) {
            file = new File(newPath + "." + fileEntity.getFileExtension());
        }
        return fileEntity.copyFile(file);
    }

}
