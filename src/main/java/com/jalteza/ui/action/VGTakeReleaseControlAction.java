/*
 * Takes or releases edit control of a document's master. If the local identity holds the
 * document's edit key, running releases editing to everyone; otherwise it makes the local identity
 * the only editor. The local identity is looked up once in the constructor. checkStatus recomputes
 * the mode whenever the version or document changes and whenever the name or description is read,
 * and isEnabled and performAction pick the matching command from that mode.
 */
package com.jalteza.ui.action;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;

import org.apache.log4j.Logger;

public class VGTakeReleaseControlAction extends AbstractAction {
	
	private static final Logger logger = Logger.getLogger(VGTakeReleaseControlAction.class);
	
	private VersionEntity version;
	private DocumentEntity document;
	private ApplicationContext appContext;
	private IdentityEntity me;
	/**
	 * True means running the action takes control; false means it releases it.
	 */
	private boolean isTakingControl = true;
	
	public VGTakeReleaseControlAction(ApplicationContext appContext, VersionEntity version) {
		super(Resources.getString("vg.actions.control"));
		super.setDescription(Resources.getString("vg.actions.control.tooltip"));
		
		this.version = version;
		this.document = version.getDocument().getMaster();
		this.appContext = appContext;

		// If the lookup fails, me stays null, and checkStatus then always picks the take-control
		// mode.
		try {
			this.me = (IdentityEntity) 
				appContext.getCommandLibrary().getFindLocalIdentityCommand().execute();
		} catch (ApplicationException e) {
			logger.error("Exception getting local identity:", e);
		}                
		
    // checkStatus decides between taking and releasing control; its non-null assertion runs only
    // with assertions enabled.
    checkStatus();
	}
	
	protected void performAction() throws ApplicationException {
		if (isTakingControl) {
			appContext.getCommandLibrary().getOnlyICanEditCommand(document).execute();
		} else {
			appContext.getCommandLibrary().getEveryoneCanEditCommand(document).execute();
		}			
	}
	
	public void setVersion(VersionEntity version) {
		this.version = version;
		this.document = version.getDocument().getMaster();
    checkStatus();
	}

	public void setDocument(DocumentEntity document) {
		// The master of the given document is stored, as in the constructor and setVersion, so the
		// edit key is always checked on the master.
		this.document = document.getMaster();
    checkStatus();
	}
	
	/**
	 * Does not call checkStatus itself, so enablement reflects the mode from the last recompute,
	 * for example the last getName call.
	 */
	public boolean isEnabled() {				
		if (isTakingControl) {
			return appContext.getCommandLibrary().getOnlyICanEditCommand(document).canExecute();
		} else {
			return appContext.getCommandLibrary().getEveryoneCanEditCommand(document).canExecute();
		}
	}
  
  private void checkStatus() {

		assert null != document;
		// Control is released when the local identity holds the edit key, and taken otherwise.
		isTakingControl = null == me || !document.hasEditKey(me);
  }
  
  public String getName() {
   
    checkStatus();
    return super.getName();
  }
  
  public String getDescription() {
    
    checkStatus();
    return super.getDescription();
  }
  
}
