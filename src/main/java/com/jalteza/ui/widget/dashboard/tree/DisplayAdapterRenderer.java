/*
 * Renders dashboard tree cells for DisplayAdapter objects by handing label, icon and tooltip to
 * the adapter, and passes the shared image cache so the adapter can look up its own icon.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class DisplayAdapterRenderer implements CellRenderer{

    private final ImageCache imgCache;
    
    public DisplayAdapterRenderer(ImageCache imgCache) {
        this.imgCache = imgCache;
    }
    
    public String toString(Object obj) {
        DisplayAdapter adapter = (DisplayAdapter)obj;
        return adapter.getDisplayName();
    }

    public Image toImage(Object obj) {
        DisplayAdapter adapter = (DisplayAdapter)obj;
        return adapter.getIcon(this.imgCache);
    }

    /**
     * Every cell reports a fixed 18 by 18 size, whatever image the adapter returned from toImage.
     */
    public Point getImageSize(Object obj) {
        return new Point(18,18);
    }

    public String getToolTip(Object obj) {
        DisplayAdapter adapter = (DisplayAdapter)obj;
        return adapter.getToolTip();
    }

}
