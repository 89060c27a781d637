package com.jalteza.domain.resource;

import com.jalteza.domain.DomainContext;
import com.jalteza.infrastructure.resource.ResourceMacroFactory;
import com.jalteza.infrastructure.resource.ResourceServiceBaseImpl;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.TextMetrics;

import java.util.Set;

/**
 * The ResourceService for the NxtPG domain.
 *
 */
public class DomainResourceServiceImpl extends ResourceServiceBaseImpl
{

    //=========================================================================
    // Fields
    //=========================================================================

    private ResourceServiceBaseImpl infrastructureResourceService;
    /**
     * Keys owned by the infrastructure service; get() sends these keys there. It is null before
     * doStart() and after doStop().
     */
    private Set infrastructureKeys;

//=========================================================================
// Constructors
//=========================================================================

    /**
     * Construct the domain resource service.
     *
     * @param context the parent domain context
     * @param macroFactory the factory for resource macros
     */
    public DomainResourceServiceImpl(DomainContext context, ResourceMacroFactory macroFactory)
    {
        super(context, macroFactory, "ClientResources");
    }

    //=========================================================================
    // BasicService methods
    //=========================================================================

    /**
     * Called when the service is started.
     *
     * <P>
     * Subclasses should override this method, but should remember to call
     * super.doStart() if appropriate.
     * </P>
     */
    protected void doStart()
    {
        // The base service is started first, so it is ready before infrastructure keys are loaded
        // into it.
        super.doStart();

        // Get the infrastructure resource service
        infrastructureResourceService = (ResourceServiceBaseImpl)getContext().getContext(
            (infrastructureContextClass == null) ?
            (infrastructureContextClass =
                 classForName("com.jalteza.infrastructure.InfrastructureContext")) :
                infrastructureContextClass).getService(
                    (resourceServiceClass == null) ?
                    (resourceServiceClass =
                         classForName(
                             "com.jalteza.infrastructure.resource.ResourceService")) :
                    resourceServiceClass);

        // Load the infrastructure strings.
        infrastructureKeys = infrastructureResourceService.getKeys();
        // From here on infrastructureKeys is non-null. get() and containsKey() dereference it and
        // the infrastructure service, so they need the service started.
        loadResources(infrastructureKeys, false);

        // Wire the initialized resource service as our Resources convenience class' delegate.
        Resources.init(this);
    }

    /**
     * Called when the service is stopped.
     *
     * <P>
     * Subclasses should override this method, but should remember to call
     * super.doStop() if appropriate.
     */
    protected void doStop()
    {
        // Resources is unhooked before the fields are cleared, so callers going through it stop
        // reaching this service first. Passing null logs no warning.
        Resources.init(null);
        infrastructureKeys = null;
        infrastructureResourceService = null;
        // The base service stops last, the reverse of the doStart() order.
        super.doStop();
    }

    //=========================================================================
    // ResourceService methods
    //=========================================================================

    /**
     * Determine if a key is valid. Keys come from resources.
     *
     * @param key the key
     *
     * @return true if key exists; else false
     */
    public boolean containsKey(String key)
    {
        // Domain keys are checked first; the infrastructure service is asked only on a miss.
        return super.containsKey(key) || infrastructureResourceService.containsKey(key);
    }

    /**
     * Get the ResourceString of a key.
     *
     * @param key the key
     * @param evalArg the evaluation object
     * @param textMetrics the text metrics
     * @param lineWidth the line width
     *
     * @return the ResourceString of the key
     */
    public ResourceString get(String key, Object evalArg,
                              TextMetrics textMetrics, int lineWidth)
    {
        // Infrastructure keys always go to the infrastructure service, even if the domain also
        // defines the same key.
        if (infrastructureKeys.contains(key))
            return infrastructureResourceService.get(this, key, evalArg, textMetrics, lineWidth);

        return super.get(this, key, evalArg, textMetrics, lineWidth);
    }

    // Loads a class by name; a missing class is rethrown as NoClassDefFoundError.
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked ClassNotFoundException becomes an unchecked error, with the original
            // kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Filled on first use in doStart() and shared by all instances, so each class name is looked
     * up once.
     */
    static Class infrastructureContextClass;
    static Class resourceServiceClass;
}
