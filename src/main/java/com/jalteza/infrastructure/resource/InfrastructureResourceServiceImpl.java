/*
 * Resource service bound to the "ClientResources" bundle. Its initialization runs the base setup,
 * then loads resources, then registers this instance behind the static InfrastructureResources
 * helpers.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.infrastructure.InfrastructureContext;

import java.util.Collections;

public class InfrastructureResourceServiceImpl extends ResourceServiceBaseImpl
{
    public static final String CLIENT_BUNDLE_NAME = "ClientResources";

    public InfrastructureResourceServiceImpl(InfrastructureContext context, ResourceMacroFactory macroFactory) 
    {
        super(context, macroFactory, CLIENT_BUNDLE_NAME);    
    }
    
    public void doInitialize(String stackName)
    {
        super.doInitialize(stackName);
        loadResources(Collections.EMPTY_SET, true);
        // Runs last, so static lookups only start to reach this service after its resources are
        // loaded.
        InfrastructureResources.init(this);
    }
}
