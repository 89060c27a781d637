/*
 * Toggle action for edit control of a document's master. At construction it works out whether the
 * current user alone can edit, everyone can edit, or neither, and stores the result; the name,
 * enabled flag and performAction all branch on it. Releasing control runs the everyone-can-edit
 * command, and taking control runs the only-I-can-edit command.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.Main;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class TakeReleaseControlAction extends AbstractAction {
    private static final Logger logger = Logger.getLogger(TakeReleaseControlAction.class);;

    public static final int I_HAVE_CONTROL = 0;
    public static final int SOMEONE_ELSE_HAS_CONTROL = 1;
    public static final int NO_ONE_HAS_CONTROL = 2;

    private CommandLibrary library;
    private DocumentEntity document;
    /**
     * -1 means not yet determined; getWhoHasControl computes a value only while the field is -1.
     */
    private int whoHasControl = -1;
    
    public TakeReleaseControlAction(CommandLibrary library, DocumentEntity document){
	super("");
	Verify.argumentNotNull(library);
	Verify.argumentNotNull(document);
	this.library = library;
	// Control is always checked and changed on the master document, not on the one passed in.
	this.document = document.getMaster();
	this.whoHasControl = getWhoHasControl();
    }

    protected int getWhoHasControl(){
	// After the constructor the stored value is returned, so the result does not follow later
	// changes to the document.
	if (whoHasControl > -1)
	    return whoHasControl;
	int control;
	try{
	Boolean canOnlyIEdit = (Boolean)library.getCanOnlyIEditCommand(document).execute();
	
	if (canOnlyIEdit){
	    control = I_HAVE_CONTROL;
	}
	else{
	    Boolean everyoneCanEdit = (Boolean)library.getCanEveryoneEditCommand(document).execute();

	    if (everyoneCanEdit)
		control = NO_ONE_HAS_CONTROL;
	    else
		control = SOMEONE_ELSE_HAS_CONTROL;
	}
	}catch(ApplicationException e){
	    logger.error("Could not determine who has control of the document. Doc Id=" + document.getId().toString(), e);
	    // If either query fails, the action treats the document as held by someone else, which
	    // makes isEnabled return false.
	    control = SOMEONE_ELSE_HAS_CONTROL;
	}

	return control;
    }
    
    @Override
    protected void performAction() throws ApplicationException {
	try{
	// When someone else has control no command runs; isEnabled returns false in that case.
	if (getWhoHasControl() == I_HAVE_CONTROL){
	    releaseControl();
	}else if (getWhoHasControl() == SOMEONE_ELSE_HAS_CONTROL){
	}else{
	    takeControl();
	}
	}catch(Exception e){
	    logger.error("Failed to change document control", e);
	    org.eclipse.swt.widgets.MessageBox msgBox = new MessageBox(Main.getShell(), SWT.OK | SWT.ICON_ERROR);
	    msgBox.setText(Resources.getString("dashboard.action.edit.failure.title"));
	    // A failed command leaves the stored state unchanged, so it still tells whether take or
	    // release was attempted.
	    if (getWhoHasControl() == I_HAVE_CONTROL){
		msgBox.setMessage(Resources.getString("dashboard.action.edit.releaseControlFailure"));
	    }
	    else{
		msgBox.setMessage(Resources.getString("dashboard.action.edit.takeControlFailure"));
	    }
	    msgBox.open();
	}
    }

    @Override
    public boolean isEnabled() {
	if (getWhoHasControl() == I_HAVE_CONTROL){
	    return canReleaseControl();
	} else if (getWhoHasControl() == NO_ONE_HAS_CONTROL){
	    return canTakeControl();
	}else{
	    return false;
	}
    }

    protected boolean canTakeControl(){
	return library.getOnlyICanEditCommand(document).canExecute();
    }

    protected boolean canReleaseControl(){
	return library.getEveryoneCanEditCommand(document).canExecute();
    }
    @Override
    public String getName() {
	String name;
	switch(getWhoHasControl()){
        case I_HAVE_CONTROL:
	    name =  Resources.getString("dashboard.action.edit.releaseControl", document);
	    break;
        case SOMEONE_ELSE_HAS_CONTROL:
	    name = Resources.getString("dashboard.action.edit.someoneElseHasControl", document);
	    break;
	// The default covers NO_ONE_HAS_CONTROL and offers to take control.
	default:
	    name = Resources.getString("dashboard.action.edit.takeControl", document);
	}
	return name;
    }

    protected void releaseControl() throws ApplicationException{
	library.getEveryoneCanEditCommand(document).execute();
    }

    protected void takeControl() throws ApplicationException{
	library.getOnlyICanEditCommand(document).execute();
    }
}
