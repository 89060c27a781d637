/*
 * Builds a Dashboard on a TestStack, without the full program, and checks that its recent-activity
 * list follows the recent-document manager. The test reaches the list widget, its controller and
 * its model through fields read by reflection, tracks two new files through the stack, and spins
 * the display until the events have reached both the model and the widget before asserting.
 * Clearing goes through the controller, after which the manager's own list must be empty too.
 */
package com.jalteza.ui.widget.dashboard;

import static org.junit.Assert.*;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.RecentDocumentManager;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.SwtTestSupport;
import com.jalteza.ui.MenuFactoryImpl;
import com.jalteza.ui.TestStack;
import com.jalteza.ui.action.ClearRecentActivityAction;
import com.jalteza.ui.widget.dashboard.adapters.MRUAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempMRUAdapter;
import com.jalteza.ui.widget.dashboard.list.WatchList;
import com.jalteza.ui.widget.dashboard.list.WatchListModel;

import java.lang.reflect.Field;

import org.junit.Test;

public class DashboardTest
{
    /**
     * The dashboard's recent-activity list follows the recent-document events: a placeholder row
     * while empty (not counted, so clearing is not offered), the newest document on top.
     */
    @Test(timeout = 120000)
    public void recentActivityListFollowsTheRecentDocuments() throws Exception
    {
        final TestStack stack = new TestStack();
        Dashboard dashboard = null;
        try
        {
            ImageCache imageCache = (ImageCache) stack.uiContext.getService(ImageCache.class);
            // The menu factory and title bar icon are put into the UI context before the Dashboard
            // is constructed.
            stack.uiContext.put("menu.factory", new MenuFactoryImpl(stack.uiContext,
                    stack.appContext.getCommandLibrary(), imageCache, stack.shell));
            stack.uiContext.put("title.bar.icon", new Icon(imageCache.getFile("application.ico").getAbsolutePath()));
            dashboard = new Dashboard(stack.appContext, stack.uiContext, imageCache);
            Field field = Dashboard.class.getDeclaredField("list");
            field.setAccessible(true);
            final WatchList list = (WatchList) field.get(dashboard);
            field = WatchList.class.getDeclaredField("controller");
            field.setAccessible(true);
            final DashboardController controller = (DashboardController) field.get(list);
            field = Dashboard.class.getDeclaredField("listModel");
            field.setAccessible(true);
            final WatchListModel model = (WatchListModel) field.get(dashboard);

            // While empty the model counts no rows, yet its row 0 is a TempMRUAdapter placeholder,
            // and the clear action is disabled.
            assertEquals(0, model.getSize());
            assertTrue(model.getValueAt(0) instanceof TempMRUAdapter);
            assertFalse(new ClearRecentActivityAction(stack.shell, controller).isEnabled());
            // The widget still shows one item, the placeholder.
            assertTrue(list.getTestRendering().startsWith("<watchList><item "));

            // Registering a tracked file puts it on top of the recent documents.
            DocumentEntity first = stack.track(stack.newWordFile("first.doc"));
            DocumentEntity second = stack.track(stack.newWordFile("second.doc"));
            final FileEntity firstFile = (FileEntity) first.getFiles().get(0);
            final FileEntity secondFile = (FileEntity) second.getFiles().get(0);
            // spin runs the event loop until the condition holds or 20 s pass; second.doc was
            // tracked last, so it must be row 0 and first.doc row 1.
            SwtTestSupport.spin(stack.display, () -> model.getSize() == 2 && list.getItemCount() == 2
                    && secondFile.getId().equals(((MRUAdapter) list.getItem(0).getData()).getId()), 20000);
            assertEquals(firstFile.getId(), ((MRUAdapter) list.getItem(1).getData()).getId());
            // With two counted rows the clear action becomes enabled.
            assertTrue(new ClearRecentActivityAction(stack.shell, controller).isEnabled());

            controller.clearMRUList();
            // After clearing, the model counts none and the widget is back to the single
            // placeholder row.
            SwtTestSupport.spin(stack.display, () -> model.getSize() == 0 && list.getItemCount() == 1
                    && list.getItem(0).getData() instanceof TempMRUAdapter, 20000);
            assertFalse(controller.isClearMRUListEnabled());
            assertEquals(0, ((RecentDocumentManager) stack.appContext.getService(RecentDocumentManager.class))
                    .getRecentDocuments().size());
        }
        finally
        {
            // The dashboard is disposed before the stack is closed, also when an assertion fails.
            if (dashboard != null) dashboard.dispose();
            stack.close();
        }
    }
}
