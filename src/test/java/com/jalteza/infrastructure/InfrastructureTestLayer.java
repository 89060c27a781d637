package com.jalteza.infrastructure;

import com.jalteza.infrastructure.layer.Layer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test support: the program's infrastructure layer, started on a data directory of its own
 * (system property ice.user.appdir) in network mode local.
 */
public final class InfrastructureTestLayer {

    public final File directory;
    public final Layer layer;

    /** Starts the layer on a new temporary data directory. */
    public InfrastructureTestLayer() throws IOException {
        this(new File(Files.createTempDirectory("ice").toFile(), "data"));
    }

    /** Starts the layer on the given data directory. */
    public InfrastructureTestLayer(File directory) {
        this.directory = directory;
        System.setProperty("ice.network.mode", "local");
        System.setProperty("ice.user.appdir", directory.getPath());
        layer = new InfrastructureClientLayerImpl();
        layer.instantiateRegisteredServices();
        layer.start();
    }

    public Object get(Class serviceClass) {
        return layer.getService(serviceClass);
    }

    /** Stops and disposes the layer; the data directory stays. */
    public void stop() {
        layer.stop();
        layer.dispose();
    }

    /** Stops the layer and removes its data directory. */
    public void stopAndDelete() {
        try {
            stop();
        } finally {
            delete(directory.getParentFile());
        }
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
