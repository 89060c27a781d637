/*
 * Builds a dashboard's menu bar of four cascading submenus (actions, view, tools, help) and keeps
 * them and the activity center buttons in step with whatever display adapter is currently
 * selected. Tree selection, list selection and focus events from the controller all overwrite the
 * shared selectedAdapter field and rebind every activity center button. Right mouse clicks build a
 * fresh context menu from the clicked adapter. Submenu contents are filled in only when a submenu
 * is shown, so createMenu must run before any submenu opens or getTestRendering is called.
 */
package com.jalteza.ui.widget.dashboard;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.UIContext;
import com.jalteza.ui.widget.dashboard.event.DashboardFocusEvent;
import com.jalteza.ui.widget.dashboard.event.DashboardFocusListener;
import com.jalteza.ui.widget.dashboard.event.DashboardListSelectionEvent;
import com.jalteza.ui.widget.dashboard.event.DashboardListSelectionListener;
import com.jalteza.ui.widget.dashboard.event.DashboardTreeSelectionEvent;
import com.jalteza.ui.widget.dashboard.event.DashboardTreeSelectionListener;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Constructs and controls the lifecycle of the menus for a dashboard.
 */
public class DashboardMenuManager {
    private DashboardController controller;
    private MenuFactory menuFactory;
    /**
     * Last selected adapter, written by the three selection or focus listeners and by
     * createMenu(Dashboard, TreeItem), and read when submenus are populated, so a submenu always
     * reflects the most recent event.
     */
    private DisplayAdapter selectedAdapter;

    /**
     * Submenus are kept as fields so both their Show handlers and getTestRendering can clear and
     * repopulate the same Menu objects.
     */
    private Menu actionsSubmenu;
    private Menu viewSubmenu;
    private Menu toolsSubmenu;
    private Menu helpSubmenu;
    /**
     * At most one popup is kept; the previous one is disposed before a new one is built on the
     * next right click.
     */
    private Menu contextMenu;
    private Context uiContext;
    
    public DashboardMenuManager(UIContext uiContext, DashboardController controller) {
        this.controller = controller;
        this.uiContext = uiContext;
        // The factory is looked up under the "menu.factory" key, so it must already be registered
        // in the UI context before this manager is constructed.
        this.menuFactory = (MenuFactory) uiContext.get ("menu.factory");

        this.controller.addTreeSelectionListener(new DashboardTreeSelectionListener() {
            @Override
            public void itemSelected(DashboardTreeSelectionEvent event) {
                // The tree path's data object is expected to be the DisplayAdapter for the
                // selected node.
                TreePath selectedPath = event.getTreePath();
                selectedAdapter = (DisplayAdapter) selectedPath.getData();
                updateActivityCenterButtonActions(selectedAdapter) ;
            }
        });
        this.controller.addFocusListener( new DashboardFocusListener() {
            @Override
            public void focusGained(DashboardFocusEvent e) {
                selectedAdapter = e.getAdapter() ;
                updateActivityCenterButtonActions(selectedAdapter) ;
            }
        }) ;
        this.controller.addListSelectionListener(new DashboardListSelectionListener() {
            @Override
            public void itemSelected(DashboardListSelectionEvent event) {
                // For list selections the adapter is carried directly as the table item's data.
                TableItem selectedItem = event.getItem();
                selectedAdapter = (DisplayAdapter) selectedItem.getData();
                updateActivityCenterButtonActions(selectedAdapter) ;
            }
        });

        this.controller.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                // right mouse button opens the context menu
                if (e.button==SWTUtils.MOUSE_RIGHT_BUTTON) {
                    // The controller is expected to put the clicked DisplayAdapter in the event's
                    // data field.
                    DisplayAdapter adapter = (DisplayAdapter)e.data ;
                    // Disposes the earlier popup so repeated right clicks do not pile up live
                    // menus.
                    if (null != contextMenu && !contextMenu.isDisposed()) contextMenu.dispose() ;
                    
                    // An adapter may return null, meaning it has no context menu, in which case
                    // nothing is shown.
                    contextMenu = adapter.getContextMenu(controller.getFocusWidget(), uiContext, controller) ;
                    if (null!=contextMenu) contextMenu.setVisible(true) ;
                }
            }
        }) ;
        
    }
    
    /**
     * Updates the actions assigned to the buttons on the activity center based on
     * the current selection.
     * @param selectedAdapter
     */
    private void updateActivityCenterButtonActions(DisplayAdapter selectedAdapter) {
    	// The set is raw, so each element is cast to String; every button id gets a new action
    	// built by the factory for this adapter, replacing the action it had before.
    	Set buttonIds = controller.getActivityCenter().getButtonsIds() ;
    	for (Iterator iterator = buttonIds.iterator(); iterator.hasNext(); ) {
    		String buttonId = (String) iterator.next();
    		Action action = menuFactory.createDashboardButtonAction(controller, buttonId, selectedAdapter) ;
    		controller.getActivityCenter().setButttonAction(buttonId, action) ;
    	}
    }
    
    /**
     * Takes the adapter from the tree item's TreePath data before building the bar, so the Show
     * handlers and button actions have a selection from the start.
     */
    public Menu createMenu(Dashboard dashboard, TreeItem selectedItem) {
        TreePath selectedPath = (TreePath) selectedItem.getData();
        selectedAdapter = (DisplayAdapter) selectedPath.getData();        
        return createMenu(dashboard);
    }
    
    
    /**
     * Creates the menu bar for the given dashboard and submenus that are displayed when one of the
     * main menus is pressed.
     * 
     * @param dashboard
     * @return
     */
    private Menu createMenu(final Dashboard dashboard) {
        // =================================================================
        // Start with creating the dashboard menu.
        // =================================================================

        Menu menu = new Menu(dashboard, SWT.BAR);

        // Attaching the bar to the dashboard is what makes it visible; the submenus below are
        // parented on the same dashboard.
        dashboard.setMenuBar(menu);

        // =================================================================
        // Now, let's create menu items, each with a submenu as the child.
        // The submenu for each top menu is created "on demand" when a user
        // clicks on the menu item. We dynamically generate the submenu at
        // that point because the selected object influences the menu items
        // available.
        // =================================================================

        MenuItem itemActions = new MenuItem(menu, SWT.CASCADE);
        itemActions.setText(Resources.getString("dashboard.menu.actions")); //$NON-NLS-1$

        actionsSubmenu = new Menu(dashboard, SWT.DROP_DOWN);
        itemActions.setMenu(actionsSubmenu);
        actionsSubmenu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                // Removes every existing item before repopulating, so the actions list is rebuilt
                // from the current adapter each time it opens instead of accumulating duplicates.
                Menu menu = (Menu) event.widget;
                MenuItem[] menuItems = menu.getItems();
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].dispose();
                }
                selectedAdapter.populateActionsMenu(actionsSubmenu, controller, uiContext);
            }
        });

        MenuItem itemView = new MenuItem(menu, SWT.CASCADE);
        itemView.setText(Resources.getString("dashboard.menu.view")); //$NON-NLS-1$

        viewSubmenu = new Menu(dashboard, SWT.DROP_DOWN);
        itemView.setMenu(viewSubmenu);
        viewSubmenu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                Menu menu = (Menu) event.widget;
                MenuItem[] menuItems = menu.getItems();
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].dispose();
                }

                // View entries depend on both the dashboard and the selected adapter, so they are
                // regenerated on every show.
                menuFactory.populateDashboardViewMenu(viewSubmenu, dashboard, controller, selectedAdapter);
            }
        });
        
        MenuItem itemTools = new MenuItem(menu, SWT.CASCADE);
        itemTools.setText(Resources.getString("dashboard.menu.tools")); //$NON-NLS-1$
        
        toolsSubmenu = new Menu(dashboard, SWT.DROP_DOWN);
        itemTools.setMenu(toolsSubmenu);
        toolsSubmenu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                Menu menu = (Menu) event.widget;
                MenuItem[] menuItems = menu.getItems();
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].dispose();
                }
                // Tools entries are rebuilt on each show but depend only on the controller.
                menuFactory.populateDashboardToolsMenu(toolsSubmenu, controller);
            }
        });
        
        MenuItem itemHelp = new MenuItem(menu, SWT.CASCADE);
        itemHelp.setText(Resources.getString("dashboard.menu.help")); //$NON-NLS-1$
        
        helpSubmenu = new Menu(dashboard, SWT.DROP_DOWN);
        itemHelp.setMenu(helpSubmenu);
        helpSubmenu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {                
                Menu menu = (Menu) event.widget;
                // Help is filled only while it is empty, on its first show, and its items are then
                // kept for later shows instead of being rebuilt.
                boolean doPopulateMenu = (0 == menu.getItems().length) ;
                if (doPopulateMenu) {
                    menuFactory.populateDashboardHelpMenu(helpSubmenu, controller);
                }
            }
        });
        
        // Binds the activity center buttons to the adapter chosen for this menu bar, since no
        // selection event may have fired yet.
        this.updateActivityCenterButtonActions(selectedAdapter) ;

        return menu;
    }
    
    /**
     * Produces a text rendering of all menus by forcing the same clear-and-populate steps the Show
     * handlers run, including help, then appending one item element per entry inside actions,
     * view, tools and help tags, followed by a contextMenu section. For example, one enabled
     * action labelled Open gives <dropdownMenu><actions><item label="Open" enabled="true"
     * /></actions>...
     */
    public String getTestRendering() {

        StringBuffer sb = new StringBuffer("<dropdownMenu>");

        MenuItem[] menuItems = actionsSubmenu.getItems();
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].dispose();
        }
        selectedAdapter.populateActionsMenu(actionsSubmenu, controller, uiContext);
        sb.append("<actions>");
        generateMenuRendering(sb, actionsSubmenu);
        sb.append("</actions>");

        menuItems = viewSubmenu.getItems();
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].dispose();
        }

        // The dashboard is taken from the controller here, because no Dashboard argument is
        // available outside createMenu.
        menuFactory.populateDashboardViewMenu(viewSubmenu, controller.getDashBoard(), controller, selectedAdapter);
        sb.append("<view>");
        generateMenuRendering(sb, viewSubmenu);
        sb.append("</view>");

        menuItems = toolsSubmenu.getItems();
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].dispose();
        }
        
        menuFactory.populateDashboardToolsMenu(toolsSubmenu, controller);
        sb.append("<tools>");
        generateMenuRendering(sb, toolsSubmenu);
        sb.append("</tools>");
        
        menuItems = helpSubmenu.getItems();
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].dispose();
        }
        menuFactory.populateDashboardHelpMenu(helpSubmenu, controller);
        sb.append("<help>");
        generateMenuRendering(sb, helpSubmenu);
        sb.append("</help>");
        
        sb.append("</dropdownMenu>");
        
        sb.append("<contextMenu>");
        // The popup is built fresh from the focus widget, not taken from the contextMenu field; a
        // null result leaves the contextMenu element empty.
        Menu popupMenu = selectedAdapter.getContextMenu(controller.getFocusWidget(), uiContext, controller) ;
        if (null != popupMenu) generateMenuRendering(sb, popupMenu);
        sb.append("</contextMenu>");

        return sb.toString();
    }

    /**
     * Lists only the direct items of the menu; cascading children are not descended, and label
     * text is appended exactly as returned by getText.
     */
    private void generateMenuRendering(StringBuffer sb, Menu menu) {
        MenuItem[] menuItems = menu.getItems();
        for (int i = 0; i < menuItems.length; i++) {
            MenuItem menuItem = menuItems[i];
            sb.append("<item label=\"").append(menuItem.getText()).append("\" enabled=\"")
                .append(menuItem.getEnabled() ? "true" : "false").append("\" />");
        }
    }
}
