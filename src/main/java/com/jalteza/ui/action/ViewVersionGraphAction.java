/*
 * Opens the version graph window on a document or a specific version. A file-entity constructor,
 * which accepts null, derives both from the file. A document constructor requires a non-null
 * document. A version constructor takes the document from the version and keeps the version.
 * performAction warns about an untracked file when neither is set. Otherwise it restores and opens
 * the graph, clears the model, raises the window, loads the version (or else the document), and
 * then applies the optional info-bar text and the optional modeless help dialog. Both isViewable
 * and isEnabled depend only on whether a document is set.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.Main;
import com.jalteza.ui.widget.ChromieDialog;
import com.jalteza.ui.widget.VersionGraph;
import com.jalteza.ui.widget.versiongraph.VGModel;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.NMessageBox;
import org.eclipse.swt.widgets.Shell;

public class ViewVersionGraphAction extends FileAction {
	
	private static final Logger logger = Logger.getLogger(ViewVersionGraphAction.class);
	
	private IntegrationService service;
	protected DocumentEntity document;
	protected VersionEntity version;
	private ImageCache imgCache;
	private PreferenceManager prefManager;
	private String infoBarText;
	/**
	 * Off by default; callers turn it on before running to show the one-off help dialog.
	 */
	private boolean showChromieHelpDialog = false;
	private VersionGraphService versionGraphService;
	
	public ViewVersionGraphAction(CommandLibrary commandLibrary, VersionGraphService vgs, 
		IntegrationService service, FileEntity fileEntity, PreferenceManager prefManager,
		ImageCache imgCache) {
			
		super(Resources.getString("nextpagemenu.versionhistory"), commandLibrary, fileEntity);
		
    versionGraphService = vgs;
		this.service = service;
		this.imgCache = imgCache;
		this.prefManager = prefManager;
		this.setDescription(Resources.getString("nextpagemenu.versionhistory.help"));
		
		// With a null file entity, document and version stay null until another constructor or a
		// setter fills them.
		if (fileEntity != null) {
			document = fileEntity.getDocument();
			version = fileEntity.getVersion();
		}
	}

	public ViewVersionGraphAction(CommandLibrary library, VersionGraphService vgs,
                                IntegrationService service, DocumentEntity document, 
                                PreferenceManager prefManager, ImageCache imgCache) {
		// Delegates with a null file entity, so the null-check on document runs only after the
		// base setup has finished.
		this(library, vgs, service, (FileEntity)null, prefManager, imgCache);
		
		Verify.argument(document != null, "document cannot be null.");
		this.document = document;
	}

	public ViewVersionGraphAction(CommandLibrary library, VersionGraphService vgs,
                            IntegrationService service, VersionEntity version,
                            PreferenceManager prefManager, ImageCache imgCache) {
		// version.getDocument() is called before any check, so a null version throws here rather
		// than failing the Verify check.
		this(library, vgs, service, version.getDocument(), prefManager, imgCache);
		this.version = version;
	}
  
  protected VersionGraphService getVersionGraphService() {
    
    return versionGraphService;
  }
  
	public void setInfoBarText(String text) {
		this.infoBarText = text;
	}
	
	public String getActionKey() {
		return "show.version.graph";
	}
	
	public void setShowChromieHelpDialog(boolean showChromieHelpDialog) {
		this.showChromieHelpDialog = showChromieHelpDialog;
	}
	
  protected void performAction() throws ApplicationException {
    
    if (logger.isDebugEnabled()) {
      logger.debug("@@@@ Executing ViewVersionGraphAction @@@@");
    }
     
    // Both fields can be null only through the file-entity constructor or the setters, since the
    // other constructors require a document.
    if (null == document && null == version) {
        
        //Untracked file: tell the user there is no history to show.
        
			Shell  dlgParent = Main.getDashboard();    
		  // The first shell of the current display, if there is one, replaces the dashboard as the
		  // message box's parent.
		  Shell[] appParents = Display.getCurrent().getShells();        
      
			if (null != appParents && appParents.length>0)
		       dlgParent = appParents[0];
      
      NMessageBox msgBox = new NMessageBox(dlgParent, SWT.OK|SWT.ICON_WARNING|SWT.SYSTEM_MODAL);
     	msgBox.setText(Resources.getString("toolbar.untracked.title"));
		  msgBox.setMessage(Resources.getString("toolbar.untracked.message"));
	    msgBox.open();
			
			return;
    }

    VersionGraph versionGraph = versionGraphService.getVersionGraph();
    // A visible but minimized window is restored before open so the graph actually appears.
    if (versionGraph.isVisible() && versionGraph.getMinimized()) {
      versionGraph.setMinimized(false);
    }
    
    versionGraph.open();
    
    VGModel model = versionGraph.getVersionGraphModel();
    
    // clear the current document before setting the new one
    model.setDocument(null);

    //Bring the version graph window to the front.
    
    // The window is raised only after open(), once it exists.
    versionGraph.forceActive();
    
    // A version takes precedence; the document is loaded only when no version is set.
    if (null != version) 
    	model.setVersion(version);
    else
    	model.setDocument(document);	
    
    // An empty string is treated like null, so no info message is set.
    if (null != infoBarText && infoBarText.length()>0) {
    	model.setInfoMessage(infoBarText);
    }
		if (showChromieHelpDialog) {
			ChromieDialog chubbs = 
				new ChromieDialog(Main.getShell(),
										Resources.getString("dashboard.view-history.not-in-proj.title"),
										Resources.getString("dashboard.view-history.not-in-proj.message"),
										Resources.getString("global.button.ok"),
										Resources.getString("global.check.dont.show.again"),
										imgCache,
										prefManager,
										"suppress.mru.show.version.map.chromie.help",
										Resources.getInt("dashboard.view-history.not-in-proj.dlg.size"));
			//Open as a modeless dialog
			chubbs.setBlockOnOpen(false);
			chubbs.open();
		}
  }
  
	public void setDocumentEntity(DocumentEntity document) {
		this.document = document;
	}
	
	public void setVersionEntity(VersionEntity version) {
		this.version = version;
	}  
  
	public boolean isViewable() {

		// Only the document matters here; with document null the action is hidden even if a
		// version is set.
		if (null == document)     
			return false;
    
		return true;
	}
	
	public boolean isEnabled() {
		
		if (null == document)
			return false;
    
		return true;
	}
	
	public String getImageId() {
		return "view_version_map.bmp";
	}
}
