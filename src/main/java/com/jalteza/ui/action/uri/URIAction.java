package com.jalteza.ui.action.uri;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.Main;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.NMessageBox;

public abstract class URIAction extends AbstractAction {
    protected Context context;
    
    /**
     * Query parameters passed in from the URI string.
     */
    protected Map params;
   
    
    /**
     * 
     * @param params - the query parameters passed in from 
     * the URI string.
     */
    public URIAction(String name, Context context, Map params) {
        super(name);
        this.context = context;
        this.params = params;
    }
    
    protected abstract void performAction() throws ApplicationException;

    /**
     * Show an error dialog with the given message
     */
    protected void displayErrorDialog(String message) {
        displayDialogHelper(message, SWT.ICON_ERROR);
    }

    /**
     * Show an OK dialog with the given message
     */
    protected void displayOKDialog(String message) {
        displayDialogHelper(message, SWT.ICON_INFORMATION);
    }
    
    private void displayDialogHelper(final String message, final int style) {
        String title = Resources.getString("global.dialogtitle");
        MessageBox box = new NMessageBox(Main.getShell(), SWT.SYSTEM_MODAL | SWT.OK | style);
        box.setText(title);
        box.setMessage(message);
        box.open();
    }

    /**
     * Show an OK and Cancel dialog with the given message
     */
    protected boolean displayOKCancelDialog(String message) {
        String title = Resources.getString("global.dialogtitle");
        MessageBox box = new NMessageBox(Main.getShell(), SWT.SYSTEM_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        box.setText(title);
        box.setMessage(message);
        int returnValue = box.open();
        return (returnValue == SWT.OK);
    }

    
}
