/*
 * One menu action whose behaviour, label and enabled state all follow the current state of the
 * application update service. performAction picks the first of four outcomes in a fixed priority
 * order: cancel a running download, install a deferred update, install when constructed with
 * install set, or check for updates. getName and isEnabled read the same service state on every
 * call, so the menu reflects the latest download and install status.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.update.ApplicationUpdateService;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.widget.AbstractAction;

import org.apache.log4j.Logger;

public class CheckForUpdateAction extends AbstractAction {
    private static final Logger logger = Logger
            .getLogger(CheckForUpdateAction.class);

    private final Context context;

    private final ApplicationUpdateService applicationUpdateService;
    
    private final IdentityManager identityManager;
    
    /**
     * Chooses installing over checking, but only when no download is running and no install is
     * deferred.
     */
    private final boolean install;
    
    public CheckForUpdateAction(Context context, boolean install) {
        super(Resources.getString("systraymenu.software-update.check"));
        this.context = context;
        this.install = install;
        
        applicationUpdateService = (ApplicationUpdateService) this.context
                .getService(ApplicationUpdateService.class);
        
        identityManager = (IdentityManager) context.getService(IdentityManager.class);
    }

    protected void performAction() throws ApplicationException {
        
        // The order matters: while downloading, the action cancels even if install is true.
        if(applicationUpdateService.isDownloading()){
            applicationUpdateService.cancelUpdate();
            
        } else if(applicationUpdateService.isInstallDeferred()){
            applicationUpdateService.installUpdate();
            
        } else if(install){
            applicationUpdateService.installUpdate();            
        } else {
            applicationUpdateService.checkForUpdate(); 
        }
    }

    
    public String getActionKey() {
        return "register.nextpage";
    }
    
    public String getName() {
        // The labels mirror performAction: "postpone" while downloading and "install-deferred"
        // while an install waits. A running install gets its own label even though performAction
        // has no branch for it.
        if(applicationUpdateService.isDownloading()){
            return Resources.getString("systraymenu.software-update.postpone");
        } else if(applicationUpdateService.isInstallDeferred()){
            return Resources.getString("systraymenu.software-update.install-deferred");
        } else if(applicationUpdateService.isInstalling()){
            return Resources.getString("systraymenu.software-update.installing");            
        } else {
            return super.getName();            
        }        
    }
    
    public boolean isEnabled() {
        // While downloading or with a deferred install, the action stays enabled even without a
        // network or with an expired licence, so the user can still postpone or install.
        if(applicationUpdateService.isDownloading() || applicationUpdateService.isInstallDeferred()){
            return true;
        } else if(!applicationUpdateService.isNetworkAvailable() || identityManager.getLocalIdentity().getLicense().isExpired() || applicationUpdateService.isInstalling()){
            return false;            
        } else {
            return super.isEnabled();
        }
    }
}
