package com.jalteza.infrastructure.network;

import com.jalteza.infrastructure.InfrastructureClientLayerImpl;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.preference.SystemPreferenceManagerImpl;
import com.jalteza.infrastructure.rootdirectory.RootApplicationDirectoryImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectoryImpl;

import java.io.File;
import java.io.IOException;

import org.junit.rules.TemporaryFolder;

import standin.server.GlobalServerStandIn;

/**
 * Test support: the infrastructure layer with only the given network services (after the root
 * directories and system preferences they rest on), started in network mode local on a data
 * directory in the test's temporary folder; and the global server stand-in on its local port.
 */
public final class NetworkTestLayer {

    private NetworkTestLayer() {
    }

    public static InfrastructureLayer start(TemporaryFolder temp, Class[] services) throws IOException {
        System.setProperty("ice.network.mode", "local");
        System.setProperty("ice.user.appdir", temp.newFolder("appdir").getPath());
        Class[] classes = new Class[3 + services.length];
        classes[0] = RootApplicationDirectoryImpl.class;
        classes[1] = RootDirectoryImpl.class;
        classes[2] = SystemPreferenceManagerImpl.class;
        System.arraycopy(services, 0, classes, 3, services.length);
        InfrastructureLayer layer = new InfrastructureClientLayerImpl();
        layer.setServiceClasses(classes);
        layer.instantiateRegisteredServices();
        layer.start();
        return layer;
    }

    public static GlobalServerStandIn startServer() throws IOException {
        GlobalServerStandIn server =
            new GlobalServerStandIn(GlobalServerStandIn.loadLocalPrefs(), new File("stubs/server-files"), null);
        server.start();
        return server;
    }
}
