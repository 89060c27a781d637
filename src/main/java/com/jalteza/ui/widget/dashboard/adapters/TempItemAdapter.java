/*
 * Stands in on the dashboard for an item that has only a caption. The constructor's text becomes
 * the display name, the other getters report null, zero or false, and the expand setters ignore
 * their argument. Both menu methods fetch a MenuFactory from the context and hand it the
 * controller and this adapter.
 */
package com.jalteza.ui.widget.dashboard.adapters;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class TempItemAdapter implements DisplayAdapter {

    private String displayName;

    private Identifier id;

    /**
     * The text is stored as given, so a null text gives a null display name.
     */
    public TempItemAdapter(String text) {
        this.displayName = text;
    }

    public Identifier getId() {
        return null;
   }

    public String getDisplayName() {
        return displayName;
    }

    public String getToolTip() {
        return null;
    }

    public Image getIcon(ImageCache imgCache) {
        return null;
    }

    public long getTimestamp() {
        return 0;
    }

    public void setExpanded(boolean b) {
    }

    public boolean isExpanded() {
        return false;
    }

    public void setExpandable(boolean b) {
    }

    public boolean isExpandable() {
        return false;
    }

    public Object getData() {
        return null;
   }

    public void populateActionsMenu(Menu menu, DashboardController controller,
            Context context) {

        MenuFactory menuFactory = (MenuFactory) context
                .get("menu.factory");
        // This is checked only when assertions are enabled; without them, a missing factory throws
        // NullPointerException on the next line.
        assert menuFactory != null;
        menuFactory.populateDashboardActionMenu(menu, controller, this);
    }

    public Menu getContextMenu(Composite parent, Context context,
            DashboardController controller) {
        // The parent composite is not used; the factory builds the menu from the controller and
        // this adapter alone.
        MenuFactory menuFactory = (MenuFactory) context
                .get("menu.factory");
        assert menuFactory != null;
        return menuFactory.buildDashboardContextMenu(controller, this);

    }
}
