/*
 * Starts a set of notification generators and connects each one to the event bus. The constructor
 * stores the domain context and a fixed array of generator classes. doStart first gets the
 * EventBus from that context, then creates each generator by reflection through its public
 * one-argument Context constructor and calls register on the bus. If any generator fails to be
 * created, the error is logged and rethrown as a RuntimeException, so later entries in the array
 * are not created.
 */
package com.jalteza.domain.notification;

import com.jalteza.domain.DomainContext;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * Generates notifications to external user groups that clients should act in various ways.
 */
public class NotificationServiceImpl
        extends ManagedLifeCycleImpl
        implements NotificationService {

    private static final Logger logger = 
            Logger.getLogger(NotificationServiceImpl.class);

    /**
     * The context passed to each generator on construction.
     */
    private Context context;

    /**
     * A list of all classes which provide notification generation capabilities.
     */
    private Class[] generators;

    /**
     * The Event bus to which the generators will register.
     */
    private EventBus eventBus;


    /*
    ===============================================================================================
    CONSTRUCTOR
    ===============================================================================================
    */
    
    /**
     * Create the service for the given domain context, which must not be null.
     */
    public NotificationServiceImpl(DomainContext aContext) {
        super();

        Verify.argument(aContext != null);
        this.context = aContext;

        // Generators are created and registered in this array order. Each class must implement
        // NotificationGenerator and declare a public constructor whose single parameter is exactly
        // Context.
        this.generators = new Class[] {
            LicenseExpirationGenerator.class
            , ApplicationUpdateGenerator.class
            , FirstTrackGenerator.class
        };
    }


    /*
    ================================================================================================
    METHODS
    ================================================================================================
    */

    protected void doStart() {

        this.eventBus = (EventBus) this.context.getService(EventBus.class);
        // This check only runs when assertions are enabled; otherwise a missing bus reaches the
        // register calls.
        assert (this.eventBus != null);

        this.createAndRegisterGenerators();
    }

    /**
     * Create the list of generators and register them with the event bus.
     */
    private void createAndRegisterGenerators() {
        
        // Built once and reused for every generator. The lookup type is Context even though the
        // value passed is this DomainContext.
        Class[] paramTypes = new Class[] {
                Context.class
        };
        Object[] paramVals = new Object[] {
                this.context
        };
        
        // Declared outside the try so each catch block can name the class that failed.
        Class aClass = null;
        for (int i = 0; i < this.generators.length; i++) {
            try {
                aClass = this.generators[i];

                // Without assertions, a class that is not a generator fails at the cast below with
                // a ClassCastException, which none of these catches handle.
                assert (NotificationGenerator.class.isAssignableFrom(aClass));

                Constructor aConstructor = aClass.getConstructor(paramTypes);

                NotificationGenerator notificationGenerator =
                        (NotificationGenerator) aConstructor.newInstance(paramVals);

                notificationGenerator.register(this.eventBus);
            }
            catch (InvocationTargetException e) {
                logger.error("Unable to invoke generator: " + aClass.getName(), e);
                // Rethrowing stops the loop, and generators already registered stay on the bus.
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e) {
                logger.error("Unable to find generator class constructor: " + aClass.getName(), e);
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                logger.error("Illegal access while creating generator: " + aClass.getName(), e);
                throw new RuntimeException(e);
            }
            catch (InstantiationException e) {
                logger.error("Unable to instaniate generator class: " + aClass.getName(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The service is looked up under the NotificationService interface, not under this class.
     */
    public Class getRegistrationKey() {
        return NotificationService.class;
    }

}
