/*
 * Shows a modal prompt with a label, a single-line text field, and OK and Cancel buttons, and
 * returns what the user typed. OK stays disabled until the field holds at least one non-blank
 * character. OK stores the trimmed text and Cancel stores null, and each then closes the dialog.
 * show reads that stored value right after open, so callers get the user's answer only if open
 * returns once the dialog has closed, as the constructor requests with setBlockOnOpen(true).
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PromptForInputDialog extends NDialog {

    /**
     * Stays null unless OK is pressed, so closing the dialog any other way also yields null.
     */
    private String groupName;
    private String promptText;
    private static final int TEXT_WIDTH = 180;

    public PromptForInputDialog(Composite parent, String title, String prompt) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        Verify.argumentNotNull(title);
        Verify.argumentNotNull(prompt);
        promptText = prompt;
        this.setText(title);
        setBlockOnOpen(true);
        // Must run after promptText is assigned, because the label copies it when it is built.
        createContents();
    }

    private void createContents() {
        Canvas msgCanvas = new Canvas(this, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        msgCanvas.setLayoutData(gridData);
        msgCanvas.setLayout(new GridLayout(2, false));
        
        final Label prompt = new Label(msgCanvas, SWT.NONE);
        prompt.setText(promptText);
        
        final Text text = new Text(msgCanvas, SWT.BORDER | SWT.SINGLE);
        GridData textData = new GridData(GridData.FILL_HORIZONTAL);
        // Gives the field a preferred width of 180 pixels, which pack uses; FILL_HORIZONTAL still
        // lets it stretch with the dialog.
        textData.widthHint = TEXT_WIDTH;
        text.setLayoutData(textData);
        
        Canvas btnCanvas = new Canvas(this, SWT.NONE);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        btnCanvas.setLayoutData(gridData);
        final Button btnOK = new Button(btnCanvas, SWT.NONE);
        btnOK.setText(InfrastructureResources.getString("global.button.ok"));
        // Disabled at first because the field starts empty; the modify listener below toggles it.
        btnOK.setEnabled(false);
        GridData okButtonData = new GridData(GridData.END);
        okButtonData.widthHint = SWTUtils.getButtonWidth(btnOK);
        btnOK.setLayoutData(okButtonData);
        btnOK.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Trims before storing, so typing "  abc " returns "abc".
                groupName = text.getText().trim();
                close();
            }
        });
        // Two equal-width columns place OK and Cancel side by side in that order.
        btnCanvas.setLayout(new GridLayout(2, true));
        Button btnCancel = new Button(btnCanvas, SWT.NONE);
        btnCancel.setText(InfrastructureResources.getString("global.button.cancel"));
        GridData cancelButtonData = new GridData(GridData.END);
        cancelButtonData.widthHint = SWTUtils.getButtonWidth(btnCancel);
        btnCancel.setLayoutData(cancelButtonData);
        btnCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                groupName = null;
                close();
            }
        });
        // Listens for text modification, which fires after every change from typing, pasting or
        // cutting, so the check sees the current text.
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                String inputText = text.getText();
                if (inputText == null) {
                    btnOK.setEnabled(false);
                }
                inputText = inputText.trim();
                // A blank entry such as "   " trims to length 0 and keeps OK disabled.
                if (inputText.length() > 0) {
                    btnOK.setEnabled(true);
                } else {
                    btnOK.setEnabled(false);
                }
            }
        });
        setDefaultButton(btnOK);
        // Sizes the dialog to its layouts' preferred sizes, including the text width hint.
        pack();
    }
        
    /**
     * Opens the dialog and returns the value input by the user, trimmed. If
     * the user cancelled the dialog, null is returned.
     * 
     * @return The trimmed text input by the user, or null if the user
     *         cancelled.
     */
    public String show() {
        // The returned value depends on which button, if any, closed the dialog.
        open();
        return groupName;
    }

   
}
