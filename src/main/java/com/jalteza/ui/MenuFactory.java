/*
 * Declares how the UI builds its menus and the actions behind their items. This covers the
 * dashboard's action, view, tools and help menus, the dashboard context menu, the system tray menu
 * and the lists returned by buildAIMenu and buildAIContextMenu. Actions are picked by a string
 * key. The createAction overloads differ only in the data passed along with that key: a file, a
 * file entity, dashboard paths, a display adapter, a project identifier or plain data. Callers
 * create a menu first and then pass it to a populate method to be filled.
 */
package com.jalteza.ui;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.ui.widget.dashboard.Dashboard;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.tree.WatchGroupPath;
import com.jalteza.ui.widget.dashboard.tree.WatchItemPath;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

public interface MenuFactory {
     /**
      * Fills the given menu in place, using the controller and the selected item's adapter.
      */
     void populateDashboardActionMenu(Menu menu, DashboardController controller, DisplayAdapter displayAdapter);

    void populateDashboardViewMenu(Menu parent, Dashboard dashboard, DashboardController dashboardController, DisplayAdapter selectedItem);

    void populateDashboardToolsMenu(Menu menu, DashboardController controller);

    void populateDashboardHelpMenu(Menu menu, DashboardController controller);

    /**
     * Each createAction variant pairs the key with the data its action needs; the key alone picks
     * the action.
     */
    Action createAction(String actionKey, File file);

    Action createAction(String actionKey, FileEntity file);

    Action createAction(String actionKey, Object data);

    Action createAction(String actionKey, DashboardController dashboardController, WatchGroupPath path, WatchItemPath watchItemPath);

    Action createAction(String actionKey, DisplayAdapter displayAdapter, String[] filesToAdd);

    Action createAction(String actionKey, DisplayAdapter displayAdapter, String data);

    Action createAction(String actionKey, DisplayAdapter displayAdapter, Object data);

    Action createAction(String actionKey, DisplayAdapter displayAdapter);

    Action createAction(String actionKey);

    Action createAction(String actionKey, Identifier projectId);

    Action createAction(String actionKey, DashboardController dashboardController, DisplayAdapter watchItemDisplayAdapter);

    /**
     * Builds the action behind a dashboard button named by buttonId, for the given watch item.
     */
    Action createDashboardButtonAction(DashboardController dashboardController, String buttonId, DisplayAdapter watchItemDisplayAdapter);

    /**
     * Returns an untyped List, and may fail with UnitOfWorkException while reading data for the
     * file.
     */
    List buildAIMenu(File file) throws UnitOfWorkException;

    /**
     * isFolder tells the builder whether the path is a folder or a file, since both arrive as a
     * File.
     */
    List buildAIContextMenu(File file, boolean isFolder) throws UnitOfWorkException;

    Menu buildSystemTrayMenu(Shell shell);

    Menu buildDashboardContextMenu(DashboardController controller, DisplayAdapter selectedItem);

    /**
     * Builds a menu under the given parent from a caller-supplied list of actions.
     */
    Menu buildVGMenu(Composite parent, List actions);

    /**
     * Menu key constants; for example MENUKEY_FOLDER_LINK is "folder.link.menu".
     */
    public final static String MENUKEY_FILE_LINK = "file.link.menu";
    public final static String MENUKEY_FOLDER_LINK = "folder.link.menu";
    public final static String MENUKEY_INVITATION_LINK = "invitation.link.menu";
}
