/*
 * A canvas that builds a bold variant of its inherited font, stacks its children in a single grid
 * column with no vertical gap, and sets its background to a shared tab color whenever it paints.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * ActionsPane
 * 
 * SWT widget for hosting actions.
 * 
 */
public class ActionsPane extends Canvas {
	
	private Font BOLD_FONT;

	public ActionsPane(final Composite parent) {
		super(parent, SWT.NONE);
		
		FontData fontData = getFont().getFontData()[0];
		// The bold font is an operating-system resource owned by this pane; the dispose listener
		// below frees it when the pane is disposed.
		BOLD_FONT = new Font(getDisplay(), fontData.getName(), fontData.getHeight(), SWT.BOLD);
		
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		// GridLayout reads these fields each time it lays out children, so setting them after
		// setLayout still takes effect.
		layout.verticalSpacing = 0;
		layout.marginWidth = 2;
		
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				BOLD_FONT.dispose();
			}
			
		});
		
		addPaintListener(new PaintListener() {
			
			public void paintControl(final PaintEvent e) {
				setBackground(SWTUtils.TAB_COLOR);
			}


		});
	}
	
	/**
	 * Add an action group to this pane.
	 * 
	 * @param title the title of the group
	 * @param actionLinks the links in the group
	 */
	public void addActionGroup(final String title, final ActionLink[] actionLinks) {
	}
}
