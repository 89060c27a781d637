/*
 * Lets the user pick a Word, Excel or PowerPoint file from disk and attach it to the given
 * version's document family, either as that version's next version or as an alternate.
 * performAction runs the steps in order: a getting-started dialog, then a file picker limited to
 * the document's extension. Next, prepToStamp checks that the file exists, is writable and has no
 * unsaved edits, and a family check opens the version graph instead if the file already belongs to
 * the same master. Otherwise a command from the CommandLibrary is executed; the next-or-alternate
 * question is asked only when the version has no preferred child and the local identity can edit
 * the document. An ApplicationException from the command becomes a dialog whose resource keys are
 * built from the exception message.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.widget.ChromieDialog;
import com.jalteza.ui.widget.ErrorDialogWithReport;
import com.jalteza.ui.widget.ThreeButtonDialog;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class GraftFileAction extends FileAction
{
    /**
     * Suffix and prefix that handleApplicationException wraps around an exception message to form
     * resource keys.
     */
    private static final String RESOURCE_KEY_TITLE = ".title";
    private static final String RESOURCE_KEY_PREFIX = "vg.actions.graft-file.";

    private static final Logger logger = Logger.getLogger(GraftFileAction.class);

    /**
     * Set once in the constructor and read by every dialog and service lookup below.
     */
    private Shell shell;
    private Context context;
    private VersionEntity versionEntity;

    /**
     * Only these three extensions pass the check in performAction. The comparison uses equals, so
     * it is case sensitive.
     */
    private static String DOC_EXT = "doc";
    private static String XLS_EXT = "xls";
    private static String PPT_EXT = "ppt";

    public GraftFileAction(Context context, Shell shell, CommandLibrary library, VersionEntity versionEntity)
    {
        // versionEntity must be non-null here, because its display file entity is read before the
        // field is stored.
        super(Resources.getString("vg.actions.graft-file"), library, versionEntity.getOSFileEntityForDisplay());
        setDescription(Resources.getString("vg.actions.graft-file.tooltip"));

        this.context = context;
        this.shell = shell;
        this.versionEntity = versionEntity;
    }

    /**
     * Fixed key "graft.file" that identifies this action.
     */
    public String getActionKey()
    {
        return "graft.file";
    }

    /**
     * Enabled only for a version the local user has already seen; false when no version is held.
     */
    public boolean isEnabled()
    {
        if(versionEntity != null)
        {
            return versionEntity.hasBeenSeen();
        }

        return false;
    }

    protected void performAction() throws ApplicationException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuffer("Executing GraftFileAction for version ID: ").append(versionEntity.getId()).toString());
        }

        // Shown at the start of every run; the ChromieDialog gets a preference key so the user can
        // suppress it.
        showChubbsDialog();

        String extension = versionEntity.getDocument().getFileExtension();

        // Verify.argument rejects any document whose extension is not exactly doc, xls or ppt, so
        // nothing below runs for other types.
        Verify.argument(extension != null && (extension.equals(DOC_EXT) || extension.equals(XLS_EXT) || extension.equals(PPT_EXT)));
        String filename = promptForFile(extension);

        // Null means the picker was cancelled, or promptForFile rejected a file with the wrong
        // ending after warning the user.
        if (filename == null)
        {
            return;
        }

        File file = new File(filename);

        // prepToStamp returns false after showing its own message, or when the user cancelled, so
        // this method just stops.
        if (!prepToStamp(file))
        {
            return;
        }

        // if the file picker selection is already in this version's document
        // family, open this family member rather than adding a copy
        VersionEntity inFamilyVersionEntity = getVersionIfInSameFamily(versionEntity, file);
        // The chosen file is already a member of this family. The user is told so, and the graph
        // opens on that member instead of adding a duplicate.
        if (inFamilyVersionEntity != null)
        {
            displayMessageBox(shell,
                    SWT.OK,
                    Resources.getString("vg.actions.graft-file.family-member.title"),
                    Resources.getString("vg.actions.graft-file.family-member.message"));

            // These services are looked up only on this path, to build the graph action for the
            // matching version.
            VersionGraphService versionGraphService = (VersionGraphService) context.getService(VersionGraphService.class);
            IntegrationService integrationService = (IntegrationService) context.getService(IntegrationService.class);
            PreferenceManager prefManager = (PreferenceManager) context.getService(UserPreferenceManager.class);
            ImageCache imgCache = (ImageCache) context.getService(ImageCache.class);

            ViewVersionGraphAction vgAction = new ViewVersionGraphAction(getLibrary(), versionGraphService, integrationService,
                    inFamilyVersionEntity, prefManager, imgCache);
            vgAction.execute();
            return;
        }

        // Alternate is the default. The user can change it only when the dialog below is shown.
        boolean makeAlternate = true;
        IdentityManager idMgr = (IdentityManager)context.getService(IdentityManager.class);
        // The choice is offered only when this version has no preferred child and the local
        // identity may edit the document; otherwise the file always becomes an alternate.
        if (versionEntity.getPreferredChild() == null && versionEntity.getDocument().canEdit(idMgr.getLocalIdentity()))
        {
            // user can promote the new file
            int selection = getAlternateOrNewVersion();

            // The selected button is one for next, two for alternate and three for cancel. Any other value
            // keeps the alternate default.
            switch(selection)
            {
                case ThreeButtonDialog.BUTTON_ONE: // NEXT
                    makeAlternate = false;
                    break;
                
                case ThreeButtonDialog.BUTTON_TWO: // ALTERNATE
                    makeAlternate = true;
                    break;

                case ThreeButtonDialog.BUTTON_THREE: // CANCEL
                    return;

                default:
                    break;
            }
        }

        // Both library commands take the current version and the chosen file. They differ only in
        // where the new version is placed.
        CommandExecutor executor;
        if (makeAlternate)
        {
            executor = getLibrary().getMakeAlternateCommand(versionEntity, file);
        }
        else
        {
            // make file the next version
            executor = getLibrary().getMakeNewVersionCommand(versionEntity, file);
        }
        // An ApplicationException is shown to the user and ends the action quietly. Any other
        // exception is wrapped in an ActionException and propagates to the caller.
        try
        {
            executor.execute();
        }
        catch(ApplicationException e)
        {
            handleApplicationException(e);
        }
        catch(Exception e)
        {
            throw new ActionException("exception while making file the next version or alternate for graft file", e);
        }
    }

    /**
     * returns false if the file cannot be stamped due to an, e.g, read-only
     * attr
     */
    private boolean prepToStamp(File file)
    {
        // - does the file exist ?
        //      NO : tell user to browse to it
        if (!file.exists())
        {
            // Missing file: the user is told it is unreachable, and the action stops.
            displayMessageBox(shell,
                    SWT.ICON_ERROR|SWT.OK,
                    Resources.getString("file-primitive.unreachable.title"),
                    Resources.getString("file-primitive.unreachable",
                            file));
            return false;
        }
        // - is the file writable ?
        //      NO : offer to make it writable
        //            OK : make it writable, give up if that fails
        //      YES: continue
        if (isReadOnly(file))
        {
            // Read-only file: the user confirms before the attribute is changed.
            int button = displayMessageBox(shell,
                    SWT.ICON_WARNING|SWT.OK|SWT.CANCEL,
                    Resources.getString("file-primitive.readonly.make-writable.title"),
                    Resources.getString("file-primitive.readonly.make-writable",
                            file));
            // Only OK tries to clear the attribute. On Cancel the file cannot be stamped, so the
            // method returns false.
            if(button != SWT.OK)
            {
                return false;
            }
            // makeWritable may fail; the action then stops after the warning.
            if(!makeWritable(file))
            {
                displayMessageBox(shell,
                        SWT.ICON_WARNING|SWT.OK|SWT.CANCEL,
                        Resources.getString("file-primitive.readonly.cant-make-writable.title"),
                        Resources.getString("file-primitive.readonly.cant-make-writable",
                                file));
                return false;
            }
        }
        // - is the file open with unsaved changes ?
        //      YES : ask the user to save it first
        try
        {
            // The DocumentFileStore wraps the file so the code can ask whether it is currently
            // open in its application.
            DocumentFileStore docFileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
            DocumentFile docFile = docFileStore.createDocumentFile(file);
            // Returns true for a file that is closed, or open but unmodified. An open file with
            // unsaved changes falls through to the save prompt and returns false.
            if (!docFile.isOpen() || !docFile.isModified())
            {
                return true;
            }
            displayMessageBox(shell,
                    SWT.ICON_WARNING|SWT.OK,
                    Resources.getString("file-primitive.dirty.save.title"),
                    Resources.getString("file-primitive.dirty.save",
                            file));
            return false;
        }
        catch(DocumentFileException e)
        {
            // Any DocumentFileException is logged and shown as a generic failure, and stamping is
            // refused.
            logger.error("Exception using DocumentFile: ", e);
            displayMessageBox(shell,
                    SWT.ICON_ERROR|SWT.OK,
                    Resources.getString("file-primitive.generic.failure.title"),
                    Resources.getString("file-primitive.generic.failure"));
            return false;
        }
    }

    /**
     * Chooses the dialog wording by whether the document is its own master ("make master" texts)
     * or not ("make next" texts). Returns the ThreeButtonDialog's selected button; performAction
     * maps one to next, two to alternate and three to cancel.
     */
    private int getAlternateOrNewVersion()
    {
        String title;
        ResourceString message;
        String nextText;
        String alternateText;
        String cancelText;

        DocumentEntity document = versionEntity.getDocument();
        if (document.getMaster().equals(document))
        {
            title = Resources.getString("vg.actions.graft-file.make-master.title");
            message = Resources.get("vg.actions.graft-file.make-master.message");
            nextText = Resources.getString("vg.actions.graft-file.make-master.button.master");
            alternateText = Resources.getString("vg.actions.graft-file.make-master.button.alt");
            cancelText = Resources.getString("vg.actions.graft-file.make-master.button.cancel");
        }
        else
        {
            title = Resources.getString("vg.actions.graft-file.make-next.title");
            message = Resources.get("vg.actions.graft-file.make-next.message");
            nextText = Resources.getString("vg.actions.graft-file.make-next.button.next");
            alternateText = Resources.getString("vg.actions.graft-file.make-next.button.alt");
            cancelText = Resources.getString("vg.actions.graft-file.make-next.button.cancel");
        }

        // The dialog is created with a null parent rather than the action's shell.
        ThreeButtonDialog dialog = new ThreeButtonDialog(null, title, message,
                nextText, alternateText,cancelText);
        dialog.open();

        return dialog.getSelectedButton();
    }
    
    /**
     * Builds the getting-started dialog from resource strings. The preference key
     * "suppress.chubby.dialog.graft.file" lets the ChromieDialog remember the user's don't-show
     * choice through the user PreferenceManager.
     */
    private void showChubbsDialog()
    {
        String title = Resources.getString("vg.actions.graft-file.getting-started.title");
        String chromieMessage = Resources.getString("vg.actions.graft-file.getting-started.message");
        String dontShowText = Resources.getString("vg.actions.graft-file.getting-started.message.dontshow");
        
        ImageCache imgCache = (ImageCache)context.getService(ImageCache.class);
        PreferenceManager prefManager = (PreferenceManager)context.getService(UserPreferenceManager.class);
        
        String prefKey = "suppress.chubby.dialog.graft.file";
        ChromieDialog chromie = new ChromieDialog(title,
                                                  chromieMessage,
                                                  null,
                                                  dontShowText,
                                                  imgCache,
                                                  prefManager,
                                                  prefKey);
        chromie.open();
    }
    
    /**
     * Opens a modal file picker filtered to "*." plus the extension and returns the chosen path.
     * It returns null on cancel, or when the name does not end with the extension.
     */
    private String promptForFile(String extension)
    {
        Verify.argument(extension != null && extension.length() > 0);

        FileDialog fdlg = new FileDialog(shell, SWT.OPEN | SWT.APPLICATION_MODAL);

        fdlg.setFilterExtensions(new String[] {"*." + extension});
        fdlg.setText(Resources.getString("vg.actions.graft-file.browse"));

        String fileName = fdlg.open();

        if (fileName != null)
        {
            // The filter does not prevent a typed name with another ending, so the ending is
            // checked again here. For example, extension "xls" and a chosen "notes.txt" shows the
            // warning with "an Excel", and null is returned.
            if (!fileName.endsWith(extension))
            {
                String fileType = "similar";
                if (DOC_EXT.equals(extension))
                {
                    fileType = "a Word";
                }
                else if (XLS_EXT.equals(extension))
                {
                    fileType = "an Excel";
                }
                else if (PPT_EXT.equals(extension))
                {
                    fileType = "a PowerPoint";
                }

                String title = Resources.getString("vg.actions.graft-file.diff-file-type.title");
                String message = Resources.getString("vg.actions.graft-file.diff-file-type.message", fileType);

                displayMessageBox(shell, SWT.ICON_WARNING | SWT.OK, title, message);
                fileName = null;
            }
        }

        return fileName;
    }

    /**
     * Looks the file up in the OsFileEntityRepository. It returns the file's version only when
     * that version's document has the same master id as the reference document. Null when the file
     * is unknown, has no version, or belongs to another family.
     */
    private VersionEntity getVersionIfInSameFamily(VersionEntity referenceVersion, File file)
    {
        VersionEntity returnValue = null;

        OsFileEntityRepository repository = (OsFileEntityRepository)context.getService(OsFileEntityRepository.class);

        OsFileEntity fileEntity = repository.find(file);
        if (fileEntity != null)
        {
            VersionEntity candidateVersion = fileEntity.getVersion();
            if (candidateVersion != null)
            {
                // is candidateVersion in same document family as referenceVersion ?
                if (referenceVersion.getDocument().getMasterId().equals(candidateVersion.getDocument().getMasterId()))
                {
                    returnValue = candidateVersion;
                }
            }
        }

        return returnValue;
    }

    /**
     * Plain error box on the action's shell, used when both resource lookups for an exception
     * succeed.
     */
    private void displayErrorDialog(String title, String message)
    {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(title);
        box.setMessage(message);
        box.open();
    }

    /**
     * Fallback dialog with a report option for an exception without its own resources; it reuses
     * the save-as-master unknown-failure texts.
     */
    private void displayErrorDialogWithReport()
    {
        String title = Resources.getString("vg.actions.saveasmaster.failure.unknown.title");
        String message = Resources.getString("vg.actions.saveasmaster.failure.unknown");
        ErrorDialogWithReport reportDlg = new ErrorDialogWithReport(title, message);
        reportDlg.open();
    }

    /**
     * Maps an ApplicationException to resource strings by its message. For a message "locked", the
     * keys are "vg.actions.graft-file.locked.title" and "vg.actions.graft-file.locked", and the
     * document is passed as the message argument.
     */
    private void handleApplicationException(ApplicationException e)
    {
        logger.debug("", e);
        
        String titleKey = new StringBuffer(RESOURCE_KEY_PREFIX).append(e.getMessage()).append(RESOURCE_KEY_TITLE).toString();
        String title = Resources.getString(titleKey);
        
        String messageKey = new StringBuffer(RESOURCE_KEY_PREFIX).append(e.getMessage()).toString();
        String message = Resources.getString(messageKey, versionEntity.getDocument());
        
        // A result that still starts with the key prefix is treated as a missing resource. It is
        // logged, and the generic report dialog is shown instead.
        if(title.startsWith(RESOURCE_KEY_PREFIX) || message.startsWith(RESOURCE_KEY_PREFIX))
        {
            logger.warn(new StringBuffer("Exception retrieving resource for key: ").append(titleKey).append(" or key: ").append(messageKey).toString());
            logger.warn("Exception that caused resource lookup: ", e);
            displayErrorDialogWithReport();
        }
        else
        {
            displayErrorDialog(title, message);
        }
    }

    /**
     * Any file that Java reports as not writable counts as read-only.
     */
    protected boolean isReadOnly(File file)
    {
        return !file.canWrite();
    }

    /**
     * Calls the Win32 SetFileAttributes wrapper on the absolute path. When that call reports
     * failure, success is still returned if the file has become writable anyway.
     */
    protected boolean makeWritable(File file)
    {
        Win32Impl impl = new Win32Impl();
        // 128 = FILE_ATTRIBUTE_NORMAL, clears the read-only attribute
        if(!impl.SetFileAttributes(file.getAbsolutePath(), 128))
        {
            return file.canWrite();
        }

        return true;
    }

}
