/*
 * Gives the dashboard's MRU list an entry built from a caption and an image alone. The constructor
 * passes null to MRUAdapter and keeps the text and image, which getDisplayName and getIcon return.
 * The other getters report null, zero or false, and the expand setters do nothing. Both menu
 * methods take the MenuFactory stored in the context under "menu.factory".
 */
package com.jalteza.ui.widget.dashboard.adapters;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class TempMRUAdapter extends MRUAdapter {
    private Image image;

    private String displayName;

    /**
     * imgDisplay may be null, in which case getIcon returns null.
     */
    public TempMRUAdapter(String text, Image imgDisplay) {
        super(null);
        this.displayName = text;
        this.image = imgDisplay;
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

    /**
     * The cache is not consulted; the image comes straight from the constructor.
     */
    public Image getIcon(ImageCache imgCache) {
        return image;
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
        // This is checked only with assertions enabled; without them, a missing factory throws
        // NullPointerException on the call below, and a value of another type fails the cast
        // above.
        assert menuFactory != null;

        menuFactory.populateDashboardActionMenu(menu, controller, this);
    }

    public Menu getContextMenu(Composite parent, Context context,
            DashboardController controller) {
        MenuFactory menuFactory = (MenuFactory) context
                .get("menu.factory");
        assert menuFactory != null;
        return menuFactory.buildDashboardContextMenu(controller, this);
    }

}
