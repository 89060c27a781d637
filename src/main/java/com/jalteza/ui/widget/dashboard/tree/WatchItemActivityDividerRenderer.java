/*
 * Renders the divider row of the activity tree as localized text from the resource bundle, with no
 * image in any state and an empty tooltip.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.TreeCellRenderer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class WatchItemActivityDividerRenderer implements TreeCellRenderer {

	public String toString(Object obj) {
		return Resources.getString("dashboard.activity.divider.text");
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
