package com.jalteza.ui.integration;

import com.jalteza.application.ApplicationContext;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.ui.LocalIdentityFixture;
import com.jalteza.ui.Main;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.UIContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;

import standin.addin.AddInStandIn;
import standin.server.GlobalServerStandIn;

/**
 * Test support: Main itself, run on its own thread on a data directory holding a local identity
 * (LocalIdentityFixture), with the global server stand-in; waits until Main has started its
 * integration server (port in ais.config), and shuts Main down through Main.shutDown.
 */
public class RunningMain
{
    public final File dir;
    public final Display display;
    public final UIContext uiContext;
    public final ApplicationContext appContext;
    public final File aisConfig;
    private final Thread thread;
    private final GlobalServerStandIn server;

    public RunningMain() throws Exception
    {
        GlobalServerStandIn started = new GlobalServerStandIn(GlobalServerStandIn.loadLocalPrefs(), new File("stubs/server-files"), null);
        try
        {
            started.start();
        }
        catch (java.net.BindException inUse)
        {
            started = null; // one already serves the port
        }
        server = started;
        dir = LocalIdentityFixture.create();
        setField("uiContext", null);
        Main.setDashboard(null);
        final long begin = System.currentTimeMillis() - 1000;
        thread = new Thread(() -> Main.main(new String[0]), "ice-main");
        thread.setDaemon(true);
        thread.start();
        UIContext context = null;
        File config = null;
        long end = System.currentTimeMillis() + 60000;
        while (thread.isAlive() && System.currentTimeMillis() < end)
        {
            context = (UIContext) field("uiContext");
            if (context != null && context.get("menu.factory") != null)
            {
                config = new File(((RootDirectory) context.getService(RootDirectory.class)).getDefaultRootApplicationDirectory(), "ais.config");
                if (config.lastModified() >= begin && Main.getDashboard() != null)
                    break;
            }
            Thread.sleep(100);
        }
        if (!thread.isAlive() || System.currentTimeMillis() >= end)
        {
            close();
            throw new IllegalStateException("Main did not start");
        }
        uiContext = context;
        appContext = (ApplicationContext) context.getContext(ApplicationContext.class);
        display = (Display) field("display");
        aisConfig = config;
    }

    public MenuFactory menuFactory()
    {
        return (MenuFactory) uiContext.get("menu.factory");
    }

    /** An add-in stand-in connected to Main's integration server and registered for .doc. */
    public AddInStandIn addIn() throws Exception
    {
        AddInStandIn addIn = new AddInStandIn(aisConfig, "doc");
        addIn.connect();
        addIn.register();
        return addIn;
    }

    /** Runs the call on the display thread and returns its result. */
    public Object ui(final Callable call) throws Exception
    {
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        display.syncExec(() -> {
            try
            {
                result[0] = call.call();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        return result[0];
    }

    /** Polls the condition (on the test thread) until it holds or the time is up. */
    public static boolean waitFor(Callable condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (Boolean.TRUE.equals(condition.call()))
                return true;
            Thread.sleep(100);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    public void close() throws Exception
    {
        try
        {
            Display main = (Display) field("display");
            if (main != null && !main.isDisposed())
                main.asyncExec(Main::shutDown);
            thread.join(30000);
        }
        finally
        {
            if (server != null)
                server.stop();
            LocalIdentityFixture.delete(dir);
        }
    }

    private static void setField(String name, Object value) throws Exception
    {
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object field(String name) throws Exception
    {
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
