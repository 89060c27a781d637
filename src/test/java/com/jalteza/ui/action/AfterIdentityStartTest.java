package com.jalteza.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitorImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.ui.Main;
import com.jalteza.ui.widget.dashboard.Dashboard;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Properties;

import org.eclipse.swt.widgets.Tray;
import org.junit.Test;
import com.jalteza.domain.footer.FooterManager;
import com.jalteza.domain.footer.service.FooterManagerImpl;

/**
 * Main on a data directory that holds a local identity goes past the identity check: it starts
 * the integration server (port in ais.config, in the default application directory where
 * the add-ins look), the tray icon where the desktop has a tray, the
 * global services monitor (on SystemStartedEvent), the footer refresh, opens the dashboard; Exit in the dashboard's
 * menu ends main cleanly.
 */
public class AfterIdentityStartTest
{
    @Test(timeout = 90000)
    public void startsAndExitsFromDashboardMenu() throws Exception
    {
        final MainSession session = new MainSession();
        try
        {
            final Dashboard dashboard = Main.getDashboard();
            final boolean[] visible = new boolean[1];
            final int[] trayItems = {-1};
            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    visible[0] = dashboard.getShell().isVisible();
                    Tray tray = dashboard.getDisplay().getSystemTray();
                    if (tray != null) trayItems[0] = tray.getItemCount();
                }
            });
            assertTrue(visible[0]);
            assertTrue("tray icon", trayItems[0] != 0);

            Properties ais = new Properties();
            FileInputStream in = new FileInputStream(new File(((RootDirectory) session.appContext()
                    .getService(RootDirectory.class)).getDefaultRootApplicationDirectory(), "ais.config"));
            try
            {
                ais.load(in);
            }
            finally
            {
                in.close();
            }
            new Socket("127.0.0.1", Integer.parseInt(ais.getProperty("port"))).close();

            // SystemStartedEvent starts the monitor, which finds the server stand-in
            final GlobalServicesAvailabilityMonitor monitor = (GlobalServicesAvailabilityMonitor)
                    session.appContext().getService(GlobalServicesAvailabilityMonitor.class);
            MainSession.waitFor("connection", 20000, new MainSession.Condition()
            {
                public boolean holds()
                {
                    return monitor.getAvailabilityState().isConnected();
                }
            });

            // the footer refresh at start fetched the server's footers
            final FooterManagerImpl footers = (FooterManagerImpl) session.appContext().getService(FooterManager.class);
            MainSession.waitFor("footers", 20000, new MainSession.Condition()
            {
                public boolean holds()
                {
                    return footers.findCurrentTimestamp() != -1L;
                }
            });

            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    MainSession.choose(dashboard, "Actions", "Exit");
                }
            });
            session.thread.join(30000);
            assertFalse("main ended", session.thread.isAlive());
            assertEquals(null, session.failure);
            assertTrue(Main.getShell().isDisposed());
        }
        finally
        {
            session.close();
        }
    }
}
