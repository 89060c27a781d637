package com.jalteza.domain.footer.resource;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.util.ListResourceBundle;

/**
 *  This is a programatic resource using ListResourceBundle to
 *  allow for dynamic composition. You must set the Context before
 *  calling getContents. Normal resource is returned as typical 
 *  resource.
 */
public class FooterResources extends ListResourceBundle {
    
    /**
     * All bundle instances share this static context. setContext must run before the bundle's
     * first lookup.
     */
    private static Context context;
    
    public static void setContext( Context context )
    {
        FooterResources.context = context;
    }
    
    protected Object[][] getContents() {
        
        // ListResourceBundle loads contents lazily, so a missing setContext fails on the first key
        // lookup.
        Verify.state( context != null, "context has not been initialized with setContext" );
        
        final Object[][] resources = {
            { "key1", "value1" },
            { "key2", "value <string/> value" }
        };
        
        return resources;
    }
}
