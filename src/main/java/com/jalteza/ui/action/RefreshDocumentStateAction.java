package com.jalteza.ui.action;

import com.jalteza.application.RefreshDocumentStateEvent;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Action that triggers a refresh of the document state based on the local
 * reference change to the file.
 */
public class RefreshDocumentStateAction extends FileAction {
    private static Logger logger = Logger.getLogger(RefreshDocumentStateAction.class);
    
    private Context context;

    /**
     * Constructor that initializes the name and description of the action with the specified
     * library and osFileEntity
     * @param context the application context
     * @param library the command library which provides the commands used by this action
     * @param osFileEntity the OSFileEntity whose document state is refreshed
     */
    public RefreshDocumentStateAction(Context context, CommandLibrary library,
                                      OsFileEntity osFileEntity) {
        super(Resources.getString("nextpagemenu.refresh.app"), library, osFileEntity);
        // The library is checked only after the superclass has already received it.
        Verify.argument(context != null, "context cannot be null.");
        Verify.argument(library != null, "commandLibrary cannot be null.");
        setDescription(Resources.getString("nextpagemenu.refresh.app.help"));
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    public String getActionKey() {
        return "refresh.document.state";
    }

    /**
     * Return true if the FileEntity represents a file under control of the application and
     * the application is online, false if not.
     *
     * @return true if the FileEntity is tracked and the application is online, false if not
     */
    @Override
    public boolean isEnabled() {
        // Both conditions must hold. isOnline() executes a command on every call.
        return isFileTracked() && isOnline();
    }

    /**
     * Determine whether the opened file is older than the
     * server-ratified version. If the opened file is newer or the same version as the
     * server-ratified version or there is no version available, this method returns false.
     * 
     * @return true if opened file is older than the server-ratified version and false otherwise.
     */
    public boolean needsRefresh() {
        if (getOsFileEntity() != null) {
            final VersionEntity openedVersion = getOsFileEntity().getVersion();
            // The opened version is assumed non-null whenever an OS file entity is present.
            VersionEntity newerVersion = openedVersion.getDocument().getServerRatifiedVersion();
            
            if (newerVersion != null) {
                // Both a different id and a strictly lower sequence are required. For example,
                // opened sequence 3 against ratified sequence 5 is true. The same id, or an equal
                // or higher sequence, is false.
                if (openedVersion.getId().equals(newerVersion.getId()) == false &&
                    openedVersion.getSequence() < newerVersion.getSequence()) {
                    return true;
                }
            }
        }
    
        return false;
    }
    
    /**
     * {@inheritDoc}
     * Dispatches a refresh of the document state asynchronously.
     */
    @Override
    protected void performAction() throws ApplicationException {
        Verify.state(getOsFileEntity() != null);        
        // The event runs asynchronously, so this method returns before the refresh completes.
        new RefreshDocumentStateEvent(context, getOsFileEntity()).dispatchAsynchronously();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getImageId() {
        // The disabled case is checked first. needsRefresh() is consulted only for enabled
        // actions.
        if (isEnabled() == false) {
            return "no.image";
        }
        
        if (needsRefresh()) {
            return "freshness_no.bmp";
        }
        return "freshness_yes.bmp";
    }
    
    /**
     * Tells whether or not the application is online.
     *
     * @return <b>true</b> if it is online or <b>false</b> if not
     */
    private boolean isOnline() {
        try {
            // Compared by reference with Boolean.TRUE. A null or any other result counts as
            // offline, as does an ApplicationException.
            if (getLibrary().getIsOnlineCommand().execute() != Boolean.TRUE) {
                return false;
            }
        } catch (ApplicationException e) {
            return false;
        }
        
        return true;
    }    
}
