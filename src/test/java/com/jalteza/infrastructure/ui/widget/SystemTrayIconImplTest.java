/*
 * Tests that SystemTrayIconImpl puts one item in the system tray with the given tooltip and an
 * image, turns the tray item's SWT events into mouse events for its listeners, and removes the
 * item on hideIcon. The test is skipped through Assume when the display has no system tray.
 */
package com.jalteza.infrastructure.ui.widget;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCachePathImpl;
import com.jalteza.infrastructure.ui.util.WindowsImageCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.Assume;
import org.junit.Test;

public class SystemTrayIconImplTest {

    @Test(timeout = 20000)
    public void trayItemShowsTheIconAndItsClicksReachTheMouseListeners() {
        SwtTestSupport.withDisplay(display -> {
            Tray tray = display.getSystemTray();
            Assume.assumeNotNull(tray);
            Shell shell = new Shell(display);
            // The icon file comes from a WindowsImageCache under the name systemTray.ico; only its
            // path is handed to Icon.
            String icon = new WindowsImageCache(new ImageCachePathImpl(), null).getFile("systemTray.ico").getPath();
            SystemTrayIconImpl trayIcon = new SystemTrayIconImpl(shell, "ICE", new Icon(icon));
            List<String> clicks = new ArrayList<String>();
            trayIcon.addMouseListener(new MouseAdapter() {
                public void mouseUp(MouseEvent e) {
                    clicks.add("up" + e.button);
                }

                public void mouseDoubleClick(MouseEvent e) {
                    clicks.add("double" + e.button);
                }
            });
            assertTrue(trayIcon.showIcon());
            // Exactly one item after showIcon, so the test expects the tray to hold no items
            // before.
            assertEquals(1, tray.getItemCount());
            TrayItem item = tray.getItem(0);
            assertEquals("ICE", item.getToolTipText());
            assertNotNull(item.getImage());

            // Selection, DefaultSelection and MenuDetect arrive as mouseUp with button 1,
            // mouseDoubleClick with button 1 and mouseUp with button 3, in that order, as the
            // joined list string shows.
            item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            item.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
            item.notifyListeners(SWT.MenuDetect, new org.eclipse.swt.widgets.Event());
            assertEquals("[up1, double1, up3]", clicks.toString());

            trayIcon.hideIcon();
            assertEquals(0, tray.getItemCount());
        });
    }
}
