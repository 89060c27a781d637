/*
 * Checks the service lifecycle of a layer. Recorder services write their start and stop into a
 * shared static list. Upper takes a Lower in its constructor, so the order of creation follows
 * that dependency rather than the order of registration. The second test replaces a registered
 * service first by another class, then by a proxy; the proxy takes part in no lifecycle and
 * rejects calls.
 */
package com.jalteza.infrastructure.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalteza.infrastructure.InfrastructureClientLayerImpl;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LayerImplTest {

    /**
     * Shared by all services and both tests, and cleared at the start of each test.
     */
    static final List events = new ArrayList();

    public interface Greeter extends ManagedLifeCycle {
        String greet();
    }

    /**
     * The start is recorded after the base start, and the stop is recorded before the base stop.
     */
    public static class Recorder extends ManagedLifeCycleImpl {
        protected void doStart() {
            super.doStart();
            events.add("start " + getClass().getSimpleName());
        }

        protected void doStop() {
            events.add("stop " + getClass().getSimpleName());
            super.doStop();
        }

        /**
         * Each service registers under its own class, so the layer can look it up by that class.
         */
        public Class getRegistrationKey() {
            return getClass();
        }
    }

    public static class Upper extends Recorder {
        /**
         * The constructor parameter makes the layer create Lower first, although Upper is listed
         * first.
         */
        public Upper(Lower lower) {
        }
    }

    public static class Lower extends Recorder {
    }

    public static class English extends Recorder implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    public static class French extends Recorder implements Greeter {
        public String greet() {
            return "bonjour";
        }
    }

    @Test(timeout = 30000)
    public void servicesStartInCreationOrderAndStopInReverse() {
        events.clear();
        Layer layer = new InfrastructureClientLayerImpl();
        layer.setServiceClasses(new Class[] { Upper.class, Lower.class });
        try {
            // Services are not listed before instantiateRegisteredServices has run, and asking for
            // them raises IllegalArgumentException.
            layer.getServices(Upper.class);
            fail("a service that was never created is not listed");
        } catch (IllegalArgumentException expected) {
        }
        layer.instantiateRegisteredServices();
        layer.start();
        layer.stop();
        // Starting follows the order of creation, Lower then Upper, and stopping runs in reverse.
        assertEquals(Arrays.asList("start Lower", "start Upper", "stop Upper", "stop Lower"), events);
    }

    @Test(timeout = 30000)
    public void aServiceCanBeReplacedByAnotherClassOrByAProxy() {
        events.clear();
        Layer layer = new InfrastructureClientLayerImpl();
        layer.setServiceClasses(new Class[] { English.class, Lower.class });
        layer.replaceServiceClass(Greeter.class, French.class);
        // getService already answers with the replacement class, French, before
        // instantiateRegisteredServices has run.
        assertEquals("bonjour", ((Greeter) layer.getService(Greeter.class)).greet());
        assertTrue(layer.isRegisteredService(French.class));
        assertFalse(layer.isRegisteredService(English.class));

        // The Greeter proxy records nothing, so only Lower's start and stop appear in the list.
        layer.replaceServiceClassesWithProxies(new Class[] { Greeter.class });
        layer.instantiateRegisteredServices();
        layer.start();
        layer.stop();
        assertEquals(Arrays.asList("start Lower", "stop Lower"), events);
        try {
            ((Greeter) layer.getService(Greeter.class)).greet();
            // A call on the proxy raises UnsupportedOperationException.
            fail("a proxy service answers no call");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
