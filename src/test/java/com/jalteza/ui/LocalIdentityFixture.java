package com.jalteza.ui;

import com.jalteza.domain.DomainTestSupport;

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
        DomainTestSupport app = new DomainTestSupport(dir);
        try
        {
            DomainTestSupport.createLocalIdentity(app.context, EMAIL, "Tester", "tester");
        }
        finally
        {
            app.layer.stop(); // not app.stop(), which deletes the directory
        }
    }

    /** Berkeley DB's JNI part lives outside a java.library.path that names only other folders. */
    public static void useDebianBerkeleyLibrary()
    {
        DomainTestSupport.useDebianBerkeleyLibrary();
    }

    public static void delete(File file)
    {
        DomainTestSupport.delete(file);
    }

    public static void main(String[] args) throws Exception
    {
        create(new File(args[0]));
        System.out.println("local identity " + EMAIL + " in " + args[0]);
        System.exit(0);
    }
}
