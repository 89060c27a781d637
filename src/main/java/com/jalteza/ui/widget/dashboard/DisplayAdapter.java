/*
 * Contract for one dashboard row: an identifier, label, tooltip, icon drawn from a caller-supplied
 * ImageCache, timestamp, expand flags and the underlying data object, plus two hooks that fill an
 * actions menu or build a context menu from the DashboardController and Context.
 * DashboardUtility.getIconStateForAdapter reads rows through its ItemAdapter and ActivityAdapter
 * implementations.
 */
package com.jalteza.ui.widget.dashboard;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public interface DisplayAdapter {
    public Identifier getId();
    public String getDisplayName();
    public String getToolTip();
    public Image getIcon(ImageCache imgCache);
    public long getTimestamp();
    public void setExpanded(boolean expanded);
    public boolean isExpanded();
    public void setExpandable(boolean canHaveChildren);
    public boolean isExpandable();
    public Object getData();

    public void populateActionsMenu(Menu menu, DashboardController controller, Context context);

    public Menu getContextMenu(Composite parent, Context context, DashboardController controller);
}
