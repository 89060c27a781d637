/*
 * Renders the book end row as a single space, with no image in any state and an empty tooltip, so
 * the row takes up height but shows nothing.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.util.TreeCellRenderer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Takes a blank string <code>" "</code> and renders it.
 */
public class WatchItemBookEndRenderer implements TreeCellRenderer {

	public String toString(Object obj) {
		return " ";
	}

	public Image toImage(Object obj) {
		return null;
	}

	public Point getImageSize(Object obj) {
		return null;
	}

	public String getToolTip(Object obj) {
		return "";
	}

	public Image toExpandedImage(Object obj, boolean expanded) {
		return null;
	}

}
