/*
 * Compares two versions chosen in the version graph by running the compare command from the
 * command library. performAction first makes sure both versions have something to display and that
 * both displayed files have a "doc" extension, and shows a message box otherwise. After a
 * successful compare it clears the graph's info message and selects the first version. Failures
 * become dialogs: a StageFileException supplies its own title and message, other application
 * errors get a generic message, and unexpected runtime errors open a report dialog unless
 * assertions are enabled.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.StageFileException;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.widget.ErrorDialogWithReport;
import com.jalteza.ui.widget.versiongraph.VGModel;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class CompareAction extends AbstractAction implements Viewable {

    private static final Logger logger = Logger.getLogger(CompareAction.class);

    private VersionEntity versionA;

    private VersionEntity versionB;

    private VGModel vgModel;

    private Icon titleIcon;
    
    private CommandLibrary library;


    /**
     * The icon and both versions must be non-null. vgModel and library are dereferenced in
     * performAction, so they must be set before it runs.
     */
    public CompareAction(VGModel vgModel, VersionEntity versionA,
            VersionEntity versionB, CommandLibrary library, Icon titleIcon) {

        super(Resources.getString("vg.actions.compare.twoselections"));
        Verify.argument(titleIcon != null, "icon cannot be null.");
        Verify.argument(versionA != null, "first version entity cannot be null.");
        Verify.argument(versionB != null, "second version entity cannot be null.");
    
        this.vgModel = vgModel;
        this.versionA = versionA;
        this.versionB = versionB;
        this.titleIcon = titleIcon;
        this.library =  library;
    }

    public VersionEntity getVersionA() {
        return versionA;
    }

    public void setVersionA(VersionEntity versionA) {
        this.versionA = versionA;
    }

    public VersionEntity getVersionB() {
        return versionB;
    }

    public void setVersionB(VersionEntity versionB) {
        this.versionB = versionB;
    }

    protected void performAction() throws ApplicationException {
        // A version passes this check if it has either a file or an email entity to display.
        if ((null == versionA.getFileEntityForDisplay() && null == versionA
                .getEmailEntityForDisplay())
                || (null == versionB.getFileEntityForDisplay() && null == versionB
                        .getEmailEntityForDisplay())) {

            ResourceString title = Resources
                    .get("vg.actions.compare.error.nofile.title");
            ResourceString message = Resources
                    .get("vg.actions.compare.error.nofile.msg");

            displayMessageBox(title, message);
            return;
        }

        // An email-only version passes the first check but fails here, because allowCompare needs
        // a file entity, so the user sees the "not word" message.
        if (!allowCompare(versionA, versionB)) {

            ResourceString title = Resources
                    .get("vg.actions.compare.error.notword.title");
            ResourceString message = Resources
                    .get("vg.actions.compare.error.notword.msg");

            displayMessageBox(title, message);
            return;
        }

        try {

            library.getCompareCommand(versionA, versionB).execute();
            vgModel.setInfoMessage(null);
            // The first version becomes the graph selection only after the compare command
            // completes without exception.
            vgModel.setSelectedVersion(versionA);

        } catch (StageFileException e) {

            ResourceString title = e.getUserTitle();
            ResourceString message = e.getUserMessage();

            displayMessageBox(title, message);
            logger.warn("Failed to execute the comparecommand:  "
                    + e.getMessage());

        } catch (ApplicationException e) {

            ResourceString title = Resources
                    .get("compare.error.general.title");
            ResourceString message = Resources
                    .get("compare.error.general.message");

            displayMessageBox(title, message);
            logger.error("Exception executing compare command: ", e);

        } catch (RuntimeException re) {
            // unexpected runtime exception - unknown situation;
            // rethrown when assertions are enabled
            boolean assertsEnabled = false;
            // The assignment inside assert runs only when assertions are enabled, so
            // assertsEnabled becomes true only under -ea and the exception is then rethrown.
            assert assertsEnabled = true;
            if (assertsEnabled) {
                throw re;
            }
            logger.debug("", re);
            this.displayErrorDialogWithReport();

        } catch (Error e) {
            // unexpected error while executing compare command
            // - unknown situation; rethrown when assertions are enabled
            boolean assertsEnabled = false;
            // Same assertion trick as for RuntimeException, so an Error is rethrown only when
            // assertions are enabled.
            assert assertsEnabled = true;
            if (assertsEnabled) {
                throw e;
            }
            logger.debug("", e);
            this.displayErrorDialogWithReport();
        }

    }

    /**
     * The report dialog is triggered from exception conditions.
     */
    private void displayErrorDialogWithReport() {

        // no specific message available - show generic error
        String title = Resources
                .getString("compare.error.general.title");
        String message = Resources
                .getString("compare.error.general.message");

        ErrorDialogWithReport reportDlg = new ErrorDialogWithReport(title,
                message);
        reportDlg.open();

    }

    private void displayMessageBox(ResourceString title, ResourceString message) {
        // Every message box here uses the title icon that was checked for null in the constructor.
        SmartMessageBox msgBox = new SmartMessageBox(titleIcon, title, message);
        msgBox.open();
    }

    /**
     * Both display file entities must exist and both extensions must equal "doc" ignoring case.
     * For example, a.doc and b.DOC are allowed, but a.doc and b.docx are rejected.
     */
    private boolean allowCompare(VersionEntity versionA, VersionEntity versionB) {
        FileEntity fileEntityA = versionA.getFileEntityForDisplay();
        FileEntity fileEntityB = versionB.getFileEntityForDisplay();

        if (fileEntityA != null && fileEntityB != null) {
            String extensionA = fileEntityA.getFileExtension();
            String extensionB = fileEntityB.getFileExtension();

            if (null != extensionA && extensionA.equalsIgnoreCase("doc")
                    && null != extensionB && extensionB.equalsIgnoreCase("doc")) { 
                return true;
            }
        }
        return false;
    }

    public boolean isViewable() {
        // Uses the same extension check as performAction, so the action is viewable only for pairs
        // it would actually compare.
        return this.allowCompare(versionA, versionB);

    }

}
