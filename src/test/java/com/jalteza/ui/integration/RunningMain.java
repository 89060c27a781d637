package com.jalteza.ui.integration;

import com.jalteza.application.ApplicationContext;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.ui.GtkDialogs;
import com.jalteza.domain.DomainTestSupport;
import com.jalteza.ui.LocalIdentityFixture;
import com.jalteza.ui.Main;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.UIContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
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
        dir = LocalIdentityFixture.create();
        server = startServer(new File(dir, "system_prefs.properties"));
        // these jobs need no dashboard (and a second dashboard in one JVM trips over the first)
        File userPrefs = new File(dir, "user_prefs.properties");
        Files.write(userPrefs.toPath(), new String(Files.readAllBytes(userPrefs.toPath()), StandardCharsets.ISO_8859_1)
            .replace("dashboard.show.on.startup=true", "dashboard.show.on.startup=false").getBytes(StandardCharsets.ISO_8859_1));
        // the stand-in's only drive is the data directory's docs folder, so Main watches that
        File docs = new File(dir, "docs");
        docs.mkdirs();
        System.setProperty("win32.drives", docs.getPath());
        setField("uiContext", null);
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
                if (config.lastModified() >= begin)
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
        display.syncExec(() -> {}); // Main's event loop runs
        // the availability monitor's first look at the global server stand-in
        waitFor(() -> Boolean.TRUE.equals(appContext.getCommandLibrary().getIsOnlineCommand().execute()), 30000);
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

    /** An empty Word file (OLE2 compound file) in the folder docs of the data directory. */
    public File newWordFile(String name) throws Exception
    {
        return DomainTestSupport.newWordFile(dir, name, new byte[512]);
    }

    /**
     * The document's custom property of that name, or that name in its current stamp (the name
     * followed by "." and the value of "NextPage ExtendedVersionId"); null when it has none.
     */
    public static String property(File file, String name) throws Exception
    {
        Map properties = properties(file);
        if (properties.containsKey(name))
            return (String) properties.get(name);
        return (String) properties.get(name + "." + properties.get("NextPage ExtendedVersionId"));
    }

    /**
     * The file's custom properties, read as the add-in stand-in reads them; read again while the
     * program is writing its stamp into the file, which leaves it unreadable for a moment.
     */
    public static Map properties(File file) throws Exception
    {
        Method read = AddInStandIn.class.getDeclaredMethod("readProperties", File.class);
        read.setAccessible(true);
        for (int tries = 1;; tries++)
        {
            try
            {
                return (Map) read.invoke(null, file);
            }
            catch (InvocationTargetException e)
            {
                if (tries == 20)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Waits until the program's asynchronous stamping of the file is over: its content unchanged
     * for 1.5 s (at most 20 s).
     */
    public static void settle(File file) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        byte[] last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end)
        {
            byte[] now = Files.readAllBytes(file.toPath());
            if (last == null || !java.util.Arrays.equals(last, now))
            {
                last = now;
                since = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - since >= 1500)
                return;
            Thread.sleep(100);
        }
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
            {
                // a message box left open (GTK's own modal loop) is answered, so the shutdown runs
                main.asyncExec(() -> GtkDialogs.answer(main, SWT.OK, new int[1]));
                main.asyncExec(Main::shutDown);
            }
            thread.join(30000);
        }
        finally
        {
            if (server != null)
                server.stop();
            LocalIdentityFixture.delete(dir);
        }
    }

    /**
     * The global server stand-in on a free loopback port; the data directory's system preferences
     * (the local.* server keys) are pointed at it, so no other stand-in on the usual port answers.
     */
    private static GlobalServerStandIn startServer(File systemPrefs) throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        Properties prefs = GlobalServerStandIn.loadLocalPrefs();
        List lines = Files.readAllLines(systemPrefs.toPath(), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            if (line.startsWith("local.") && line.contains(".port="))
                lines.set(i, line.substring(0, line.indexOf('=') + 1) + port);
        }
        Files.write(systemPrefs.toPath(), lines, StandardCharsets.ISO_8859_1);
        for (Iterator i = prefs.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (key.startsWith("local.") && key.endsWith(".port"))
                prefs.setProperty(key, String.valueOf(port));
        }
        GlobalServerStandIn server = new GlobalServerStandIn(prefs, new File("stubs/server-files"), null);
        server.start();
        return server;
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
