/*
 * Version graph form of the incorporate-alternate-into-master action, bound to one version. It
 * hands the version's document to the parent. It is shown only when that document's family status
 * is ALTERNATE_TODO and the version is the latest ratified one. It runs the executor inherited
 * from the parent and turns a caught exception into an error dialog.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.IncorporateAlternateException;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.entity.DocumentFamilyStatus;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

import org.apache.log4j.Logger;

public class VGIncorporateAlternateIntoMasterAction extends IncorporateAlternateIntoMasterAction
    implements Viewable {
    private static final Logger logger = Logger.getLogger(VGIncorporateAlternateIntoMasterAction.class);
    private VersionEntity version;

    public VGIncorporateAlternateIntoMasterAction(Icon titleIcon, CommandLibrary library,
	    VersionEntity version, MenuFactory menuFactory, VersionGraphService versionGraphService, IntegrationService service, 
		PreferenceManager prefManager, ImageCache imgCache) {
        // The version must be non-null, because its document is read before the field is assigned.
        super(titleIcon, library, version.getDocument(), menuFactory, versionGraphService, service, prefManager, imgCache);
	this.version = version;
    }

    public boolean isViewable(){
      if ( isAlternateTodo(version) && version.isLatestRatifiedVersion())
	return true;
      else
	return false;
    }
 
    protected void performAction() throws ApplicationException {
	try {
	    // Failures are shown to the user through the parent's error dialog and are not passed on
	    // to the caller.
	    executor.execute();
	} catch (IncorporateAlternateException e) {
	    super.showErrorDialog(e);
	} catch (ApplicationException e) {
	    super.showErrorDialog(e);
	}
    }
    

    private boolean isAlternateTodo(VersionEntity version) {
	return version.getDocument().getFamilyStatus().equals(
	    DocumentFamilyStatus.ALTERNATE_TODO);
    }

   
    public String getName() {
	return Resources.getString("vg.actions.removetodo");
    }

   
    public String getDescription() {
        return Resources.getString("vg.actions.removetodo.tooltip");
    }
}
