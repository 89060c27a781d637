package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.layer.Layer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Shell;

/**
 * Test support: the program's whole layer stack, started as Main starts it, on a fresh data
 * directory that holds a local machine and identity made through the entity classes; a display
 * and the main shell Main.getShell() hands out.
 */
public class TestStack
{
    public final File dir;
    public final MessageForwardingDisplay display;
    public final Shell shell;
    public final Layer uiLayer;
    public final UIContext uiContext;
    public final ApplicationContext appContext;
    public final MachineEntity machine;
    public final IdentityEntity identity;

    public TestStack() throws Exception
    {
        dir = Files.createTempDirectory("ice-test").toFile();
        System.setProperty("ice.user.appdir", dir.getPath());
        System.setProperty("ice.network.mode", "local");
        display = new MessageForwardingDisplay();
        shell = new Shell(display);
        Field mainShell = Main.class.getDeclaredField("shell");
        mainShell.setAccessible(true);
        mainShell.set(null, shell);

        uiLayer = new UIClientLayerImpl();
        try
        {
            uiLayer.instantiateRegisteredServices();
            uiLayer.start();
        }
        catch (RuntimeException | Error e)
        {
            display.dispose();
            DomainTestSupport.delete(dir);
            throw e;
        }
        uiContext = (UIContext) uiLayer.getService(UIContextImpl.class);
        appContext = (ApplicationContext) uiContext.getContext(ApplicationContext.class);

        identity = DomainTestSupport.createLocalIdentity(appContext, LocalIdentityFixture.EMAIL, "Tester", "tester");
        machine = ((IdentityManager) appContext.getService(IdentityManager.class)).getLocalMachine();
    }

    /**
     * Tracks the file and waits for the program's asynchronous registration to make its
     * document.
     */
    public DocumentEntity track(File file) throws Exception
    {
        CommandLibrary library = appContext.getCommandLibrary();
        library.getTrackCommand(file).execute();
        long end = System.currentTimeMillis() + 20000;
        DocumentEntity document = null;
        while (document == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            document = (DocumentEntity) library.getFindDocumentCommand(file).execute();
        }
        return document;
    }

    /** An empty Word file (OLE2 compound file) in the data directory. */
    public File newWordFile(String name) throws IOException
    {
        return DomainTestSupport.newWordFile(dir, name, new byte[512]);
    }

    public void close()
    {
        try
        {
            uiLayer.stop();
        }
        finally
        {
            display.dispose();
            DomainTestSupport.delete(dir);
        }
    }
}
