package com.jalteza.ui;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityFactory;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.layer.Layer;

import java.io.File;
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
            delete(dir);
            throw e;
        }
        uiContext = (UIContext) uiLayer.getService(UIContextImpl.class);
        appContext = (ApplicationContext) uiContext.getContext(ApplicationContext.class);

        appContext.beginUnitOfWork();
        IdentifierFactory ids = (IdentifierFactory) appContext.getService(IdentifierFactory.class);
        identity = ((IdentityEntityFactory) appContext.getService(IdentityEntityFactory.class))
                .createLocalRepresentation(ids.create(), "tester", "tester@localhost", "Tester");
        machine = ((MachineEntityFactory) appContext.getService(MachineEntityFactory.class)).createLocalMachine("test-machine");
        machine.setIdentity(identity);
        appContext.commitUnitOfWork();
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
            delete(dir);
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }
}
