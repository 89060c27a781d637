/*
 * Renders watch group rows in the tree. The label is the WatchGroupPath display name, and the icon
 * is an arrow that toExpandedImage switches between open and closed.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.TreeCellRenderer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class WatchGroupRenderer implements TreeCellRenderer {
	
	private static Image imgArrowOpen = null;
	private static Image imgArrowClosed = null;

	/**
	 * The arrows are static, so only the first constructor call loads them, from its own cache;
	 * later instances reuse those images.
	 */
	public WatchGroupRenderer(ImageCache imgCache) {
		if (null == imgArrowOpen) {
			imgArrowOpen = imgCache.getImage("dashboard_arrow_dwn.gif");
			imgArrowClosed = imgCache.getImage("dashboard_arrow.gif");
		}
	}
	
	public String toString(Object obj) {
		WatchGroupPath path = (WatchGroupPath) obj;
		return  path.getDisplayName();
	}

	/**
	 * Outside of toExpandedImage, the closed arrow is always shown.
	 */
	public Image toImage(Object obj) {
		return imgArrowClosed;
	}

	/**
	 * The size comes from the closed arrow's bounds, or is null if that image never loaded.
	 */
	public Point getImageSize(Object obj) {
		if (null != imgArrowClosed) {
			Rectangle bounds =  imgArrowClosed.getBounds();
			return new Point(bounds.width - bounds.x, bounds.height - bounds.y);
		}
		return null;
	}

	public String getToolTip(Object obj) {
		return "";
	}

	public Image toExpandedImage(Object obj, boolean expanded) {
		if (expanded) {
			return imgArrowOpen;
		} else {
			return imgArrowClosed;
		}
	}

}
