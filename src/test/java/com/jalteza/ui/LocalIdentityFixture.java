package com.jalteza.ui;

import com.jalteza.application.ApplicationClientLayerImpl;
import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.layer.Layer;

import java.io.File;
import java.nio.file.Files;

/**
 * Test support: a data directory that already holds a confirmed local identity for the local
 * machine, made through the program's own entity classes (the application layer is started on
 * the directory, the identity stored, the layer stopped again). Main started afterwards on the
 * same directory (system property ice.user.appdir, which this sets) passes the identity check.
 * For tries: {@code java com.jalteza.ui.LocalIdentityFixture <dir>}.
 */
public class LocalIdentityFixture
{
    public static final String EMAIL = "tester@localhost";

    /** A fresh temporary data directory holding a local identity; sets the system properties. */
    public static File create() throws Exception
    {
        File dir = Files.createTempDirectory("ice-identity").toFile();
        try
        {
            create(dir);
        }
        catch (Exception | Error e)
        {
            delete(dir);
            throw e;
        }
        return dir;
    }

    /**
     * Stores a confirmed local identity in the data directory dir and points the system
     * properties ice.user.appdir (at dir) and ice.network.mode (at local) there.
     */
    public static void create(File dir) throws Exception
    {
        dir.mkdirs();
        System.setProperty("ice.user.appdir", dir.getPath());
        System.setProperty("ice.network.mode", "local");
        useDebianBerkeleyLibrary();
        Layer layer = new ApplicationClientLayerImpl();
        layer.instantiateRegisteredServices();
        try
        {
            layer.start();
            ApplicationContext context = (ApplicationContext) layer.getContext();
            context.beginUnitOfWork();
            IdentifierFactory ids = (IdentifierFactory) context.getService(IdentifierFactory.class);
            IdentityEntity identity = ((IdentityEntityFactory) context.getService(IdentityEntityFactory.class))
                    .createLocalRepresentation(ids.create(), EMAIL, "Tester", "tester");
            identity.setStatusConfirmed();
            MachineEntity machine = ((IdentityManager) context.getService(IdentityManager.class)).getLocalMachine();
            machine.setIdentity(identity);
            machine.setStatusConfirmed();
            context.commitUnitOfWork();
        }
        finally
        {
            layer.stop();
        }
    }

    /** Berkeley DB's JNI part lives outside a java.library.path that names only other folders. */
    public static void useDebianBerkeleyLibrary()
    {
        if (System.getProperty("sleepycat.db.libfile") != null) return;
        File[] dirs = new File("/usr/lib").listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++)
        {
            File lib = new File(dirs[i], "libdb_java-5.3.so");
            if (lib.exists()) System.setProperty("sleepycat.db.libfile", lib.getPath());
        }
    }

    public static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }

    public static void main(String[] args) throws Exception
    {
        create(new File(args[0]));
        System.out.println("local identity " + EMAIL + " in " + args[0]);
        System.exit(0);
    }
}
