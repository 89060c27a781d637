/*
 * Lets the user pick one entry from a ListModel that is shown in an NList. The chosen row is kept
 * as an index in selection and turned back into a model value by getSelection. Open, default
 * selection in the list, Cancel and Esc all hide the dialog instead of closing it, so the caller
 * can still read getSelection afterwards. Cancel and Esc reset the index to -1, and getSelection
 * then returns null.
 */
package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.NList;
import com.jalteza.infrastructure.ui.widget.list.ListModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FileChoiceDialog extends NDialog {
	private NList fileList = null;
	private ListModel listModel = null;
	/**
	 * Index into listModel of the chosen row, or -1 when nothing was chosen or the choice was
	 * cancelled.
	 */
	int selection = -1;
	
	/**
	 * A dialog that prompts the user to choose from a list of files.
	 * 
	 * @param parent	The parent composite.  Can be null.
	 * @param style	The style of the dialog.
	 * @param model	The list model containing the list of options to choose from.
	 * @param titleIcon	The icon shown in the title bar.
	 */
	public FileChoiceDialog(Composite parent, int style, ListModel model, Icon titleIcon) {
		super(parent, style);
		setBounds(0, 0, 400, 280);
		setText(Resources.getString("filechoicedialog.title"));
		listModel = model;
		setImage(titleIcon);
		// listModel must be assigned before this call, because createContents builds the NList
		// from it.
		createContents();
	}
	
	private void createContents() {
		Text label = new Text(this, SWT.NO_FOCUS | SWT.WRAP);
		label.setText(Resources.getString("filechoicedialog.prompt"));
		// The prompt is measured with wrapping at a fixed width of 368, and the result becomes the
		// size hints, so the label is tall enough for every wrapped line.
		Point textSize = label.computeSize(368, SWT.DEFAULT);
		GridData layoutData = new GridData();
		layoutData.widthHint = textSize.x;
		layoutData.heightHint = textSize.y;
		label.setLayoutData(layoutData);
		label.setEditable(false);
		// Giving the read-only Text the dialog background makes it look like a plain label.
		label.setBackground(getBackground());		
		// The prompt never keeps focus; pass it on to the list
		label.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				fileList.forceFocus();
			}

			public void focusLost(FocusEvent e) {
				
			}
			
		});
		
		fileList = new NList(this, SWT.FULL_SELECTION | SWT.BORDER, listModel);
		// The first row is selected up front, so pressing Open without clicking picks index 0.
		fileList.select(0);
		fileList.setLayoutData(new GridData(GridData.FILL_BOTH));
		fileList.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection in the list, such as a double-click, works the same as the
				// Open button.
				selection = fileList.getSelectionIndex();
				hideDialog();
			}
		});
		
		Canvas buttonCanvas = new Canvas(this, SWT.NONE);
		buttonCanvas.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		buttonCanvas.setLayout(new GridLayout(2, false));
		
		Button openButton = new Button(buttonCanvas, SWT.NONE);
		openButton.setText(Resources.getString("filechoicedialog.open.button.label"));
		openButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		openButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selection = fileList.getSelectionIndex();
				hideDialog();
			}			
		});
		openButton.setFocus();
		
		Button cancelButton = new Button(buttonCanvas, SWT.NONE);
		cancelButton.setText(Resources.getString("filechoicedialog.cancel.button.label"));
		cancelButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selection = -1;
				hideDialog();
			}
		});
		// Key events go to the control that has focus, so the Esc handler is attached to each
		// focusable control and to the dialog itself.
		cancelButton.addKeyListener(new EscKeyListener());
		openButton.addKeyListener(new EscKeyListener());
		fileList.addKeyListener(new EscKeyListener());
		addKeyListener(new EscKeyListener());
		
		// This runs after openButton.setFocus, so the list ends up with keyboard focus, not the
		// button.
		fileList.forceFocus();
	}

	class EscKeyListener implements KeyListener {

		public void keyPressed(KeyEvent e) {
			
		}

		/**
		 * Esc is handled when the key is released, and it does the same as Cancel.
		 */
		public void keyReleased(KeyEvent e) {
			if(e.keyCode == SWT.ESC) {
				selection = -1;
				FileChoiceDialog.this.setVisible(false);
			}
		}
	}

	/**
	 * The dialog is hidden, not closed, so its widgets and listModel stay available for
	 * getSelection.
	 */
	private void hideDialog() {
		setVisible(false);
	}
	
	/**
	 * Returns the selected object or null if none was chosen.
	 */
	public Object getSelection() {
		if (selection >= 0) {
			return listModel.getValueAt(selection);
		}
		
		return null;
	}
}
