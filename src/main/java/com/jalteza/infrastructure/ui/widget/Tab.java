package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabItem;

/**
 * Tab is a widget that is used within an NTabFolder.  Tab is made up of an image, a title, a tool-tip and
 * a control (the control usually being a Composite). The control is placed inside a composite that
 * fills the tab and uses the tab background color.
 */
public class Tab extends TabItem {
	/**
	 * The image-only constructor also uses this as the empty title.
	 */
	protected static final String EMPTY_TOOLTIP = "";

	/**
	 * Creates a new tab within the given NTabFolder with the given image and title and toolTip.
	 * @param tabFolder the NTabFolder. Cannot be null.
	 * @param title the title for the tab.  Cannot be null.
	 * @param image the image for the tab.  Can be null.
	 * @param toolTip the toolTip for the tab.  Cannot be null.
	 */
	public Tab(final NTabFolder tabFolder, final String title, final Image image, final String toolTip) {
		// The item is created in the folder before the arguments are checked.
		super(tabFolder, SWT.NONE);

		Verify.argument(title != null, "title cannot be null.");
		Verify.argument(toolTip != null, "tooltip cannot be null.");

		setText(title);
		setImage(image);
		setToolTipText(toolTip);
	}

	/**
	 * Creates a new empty title tab within the given NTabFolder with the given image and toolTip.
	 * @param tabFolder the NTabFolder. Cannot be null.
	 * @param image the image for the tab.
	 * @param toolTip the toolTip for the tab.  Cannot be null.
	 */
	public Tab(final NTabFolder tabFolder, final Image image, final String toolTip) {
		this(tabFolder, EMPTY_TOOLTIP, image, toolTip);
	}

	/**
	 * Creates a new no-image tab within the given NTabFolder with the given title and toolTip.
	 * @param tabFolder the NTabFolder. Cannot be null.
	 * @param title the title for the tab.  Cannot be null.
	 * @param toolTip the toolTip for the tab.  Cannot be null.
	 */
	public Tab(final NTabFolder tabFolder, final String title, final String toolTip) {
		this(tabFolder, title, null, toolTip);
	}
	
	/**
	 * Performs any customized painting of the Tab. By default the method does nothing;
	 * subclasses override it to paint on the tab.
	 */ 
	public void paint() {
		//Do nothing.
	}

	/**
	 * SWT rejects subclasses of its widgets unless this check is overridden. The override is left
	 * empty so Tab and its subclasses can be created.
	 */
	protected void checkSubclass() {
		//Allow subclassing.
	}
	
	/**
	 * Wraps the control in a new composite with zero margins and the tab color. The control is
	 * moved into the wrapper, and the tab holds the wrapper, not the control. Passing null clears
	 * the tab. A wrapper created by an earlier call is disposed together with what it still holds.
	 */
	public void setControl(Control control) {
		Control previous = getControl();
		if (control == null) {
			super.setControl(null);
			disposePrevious(previous);
			return;
		}
		Composite parent = new Composite(getParent(), SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		control.setParent(parent);
		// The wrapper fills the space its parent's grid layout gives it.
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.setBackground(SWTUtils.TAB_COLOR);
		super.setControl(parent);
		disposePrevious(previous);
	}

	private void disposePrevious(Control previous) {
		if (previous != null && !previous.isDisposed() && previous != getControl()) {
			previous.dispose();
		}
	}
}
