/*
 * Runs the library's incorporate-alternate-into-master command for a document, then shows the
 * version graph with a note in the info bar, or explains a failure in a message box. The command
 * executor is fetched in the constructor, so each instance is bound to the document it was built
 * with. The version constructor delegates to the document constructor and then records the
 * version, so the graph opens at that version; the document constructor leaves the version null.
 * An IncorporateAlternateException gets a reason-specific, width-wrapped message whose links can
 * start further actions through the MenuFactory. Other ApplicationExceptions are logged and get a
 * generic message.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.IncorporateAlternateException;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class IncorporateAlternateIntoMasterAction extends AbstractAction
{
    private static final Logger logger = Logger.getLogger(IncorporateAlternateIntoMasterAction.class);

    /**
     * Name handed to AbstractAction in the document constructor.
     */
    private static final String NAME = "IncorporateAlternateIntoMasterAction";

    /**
     * Obtained once from the library in the constructor and reused on every performAction.
     */
    protected CommandExecutor executor;

    /**
     * Base64 form of the document id, returned as this action's value.
     */
    private String docId;
    private Icon titleIcon;
    private MenuFactory menuFactory;
    private VersionEntity version; // null when constructed from a document
    private DocumentEntity document;
    private CommandLibrary library;
    private VersionGraphService versionGraphService;
    private IntegrationService service;
    private PreferenceManager prefManager;
    private ImageCache imgCache;

    public IncorporateAlternateIntoMasterAction(Icon titleIcon, CommandLibrary library, VersionEntity version, MenuFactory menuFactory,
            VersionGraphService versionGraphService, IntegrationService service, PreferenceManager prefManager, ImageCache imgCache)
    {
        // Delegates first and sets version afterwards, so version is still null while the document
        // constructor runs.
        this(titleIcon, library, version.getDocument(), menuFactory, versionGraphService, service, prefManager, imgCache);
        this.version = version;
    }

    public IncorporateAlternateIntoMasterAction(Icon titleIcon, CommandLibrary library, DocumentEntity document, MenuFactory menuFactory,
            VersionGraphService versionGraphService, IntegrationService service, PreferenceManager prefManager, ImageCache imgCache)
    {
        super(NAME);

        // The two preference and image arguments are not checked; they are only passed on to
        // ViewVersionGraphAction.
        Verify.argument(titleIcon != null, "titleIcon cannot be null.");
        Verify.argument(library != null, "library cannot be null.");
        Verify.argument(document != null, "document cannot be null.");
        Verify.argument(menuFactory != null, "menuFactory cannot be null.");
        Verify.argument(versionGraphService != null, "versionGraphGraph cannot be null.");
        Verify.argument(service != null, "service cannot be null.");

        this.prefManager = prefManager;
        this.imgCache = imgCache;
        this.titleIcon = titleIcon;
        this.docId = document.getId().toBase64String();
        this.menuFactory = menuFactory;
        // The command is bound to the document now. The assert is checked only when assertions are
        // enabled, so a null executor would otherwise surface at execute.
        this.executor = library.getIncorporateAlterateIntoMasterCommand(document);
        assert (executor != null) : "command cannot be null";

        this.document = document;
        this.library = library;
        this.versionGraphService = versionGraphService;
        this.service = service;
    }

    public String getActionKey()
    {
        return "incorporate.into.master";
    }

    public String getActionValue()
    {
        return docId;
    }

    /**
     * The graph is shown only after the command succeeds. Both failure types go to showErrorDialog
     * and are not rethrown.
     */
    protected void performAction() throws ApplicationException
    {
        try
        {
            executor.execute();
            
            ViewVersionGraphAction action;
            if(version != null)
            {
                action = new ViewVersionGraphAction(library, versionGraphService, service, version, prefManager, imgCache);
            }
            else
            {
                action = new ViewVersionGraphAction(library, versionGraphService, service, document, prefManager, imgCache);
            }
            
            // The info-bar text tells the user a to-do item was removed, and it is shown with the
            // refreshed graph.
            action.setInfoBarText(Resources.get("vg.infobar.todo-removed").toString());
            
            // performAction is called directly on the graph action, not through execute.
            action.performAction();
        }
        catch (IncorporateAlternateException e)
        {
            showErrorDialog(e);
        }
        catch (ApplicationException e)
        {
            showErrorDialog(e);
        }
    }

    /**
     * Dispatches on the runtime type. The specific exception gets a reason message with clickable
     * links; other ApplicationExceptions are logged and get a fixed unknown-failure message
     * without links.
     */
    protected void showErrorDialog(Exception e)
    {
        if (e instanceof IncorporateAlternateException)
        {
            IncorporateAlternateException iae = (IncorporateAlternateException) e;

            // leave some margin inside the message box for the message text
            int width = SmartMessageBox.WIDTH - 20;

            ResourceString title = Resources.get("docrelationship.failure.title");

            SmartMessageBox msgBox = new SmartMessageBox(titleIcon, title, getErrorMessage(iae, width));
            this.addLinkListener(msgBox);
            msgBox.open();
        }
        else if (e instanceof ApplicationException)
        {
            logger.error("", e);
            ResourceString errorMessage = Resources.get("docrelationship.failure.unknown.message");
            ResourceString title = Resources.get("docrelationship.failure.title");

            SmartMessageBox msgBox = new SmartMessageBox(titleIcon, title, errorMessage);
            msgBox.open();
        }
    }

    /**
     * Link clicks arrive as NSelectionEvents that carry an action id and an argument. The
     * MenuFactory builds the named action and executes it. Plain SelectionEvents and events with a
     * null id are ignored.
     */
    private void addLinkListener(SmartMessageBox msgBox)
    {
        msgBox.addMessageListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                if (e instanceof NSelectionEvent)
                {
                    NSelectionEvent event = (NSelectionEvent) e;
                    if (event.getActionId() != null)
                    {
                        Action action = menuFactory.createAction(event.getActionId(), event.getActionArg());
                        action.execute();
                    }
                }
            }
        });
    }

    /**
     * Maps the exception's reason code to a resource key. The message is formatted with the
     * failing item and wrapped to the width using a GC on the current display. Display.getCurrent
     * returns null off the UI thread, so this must run on the UI thread.
     */
    private ResourceString getErrorMessage(IncorporateAlternateException e, int width)
    {
        GC gc = new GC(Display.getCurrent());
        ResourceString errorMessage;
        switch (e.getReason())
        {
            case IncorporateAlternateException.REASON_DOCUMENT_NOT_ALTERNATE_TODO:
                errorMessage = Resources.get("docrelationship.failure.not.alternate.todo.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_NOT_SEEN_LATEST_ALTERNATE:
                errorMessage = Resources.get("docrelationship.failure.not.seen.latest.known.alternate.message", e
                        .getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_KNOWN_ALTERNATE_NOT_RATIFIED:
                errorMessage = Resources.get("docrelationship.failure.alternate.not.ratified.message", e
                        .getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_NO_LATEST_KNOWN_MASTER:
                errorMessage = Resources.get("docrelationship.failure.no.latestKnown.master.message", e
                        .getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_KNOWN_MASTER_NOT_RATIFIED:
                errorMessage = Resources.get("docrelationship.failure.master.not.ratified.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_CAN_NOT_EDIT_MASTER:
                errorMessage = Resources.get("docrealtionship.failure.lackControl.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_MASTER_IN_TEMP_DIR:
                errorMessage = Resources.get("docrelationship.failure.master.in.temp.dir.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_MATER_ARCHIVED:
                errorMessage = Resources.get("docrelationship.failure.master.archived.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_MASTER_READ_ONLY:
                errorMessage = Resources.get("docrelationship.failure.master.readonly.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_MASTER_MODIFIED:
                errorMessage = Resources.get("docrelationship.failure.master.modified.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_MASTER_NOT_ON_DISK:
                errorMessage = Resources.get("docrelationship.failure.master.not.on.disk.message", e.getFailedOn(), gc, width);
                break;
            case IncorporateAlternateException.REASON_LATEST_MASTER_NOT_FOUND:
                errorMessage = Resources.get("docrelationship.failure.no.master.message", e.getFailedOn(), gc, width);
                break;
            // An unrecognized reason is logged and falls back to the unknown-failure text, still
            // filled with the failing item.
            default:
                logger.error("", e);
                errorMessage = Resources.get("docrelationship.failure.unknown.message", e.getFailedOn(), gc, width);
                break;
        }
        // The GC holds a native resource, so it is disposed once the message has been measured and
        // built.
        gc.dispose();
        return errorMessage;
    }


    /**
     * Always enabled. Whether incorporation is allowed is decided by the command, and a refusal is
     * reported by showErrorDialog.
     */
    public boolean isEnabled()
    {
        return true;
    }
}
