package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.IdentifierFactory;

import java.io.File;

/**
 * User issued event to register a document with a repository.
 */
public class RegisterDocumentEvent extends DispatchableEvent {
    
    /**
     * Registers a document to the default repository.
     * 
     * @param context the dps context.
     * @param file the file to register.
     */
    public RegisterDocumentEvent(Context context, File file) {
        // The event id is a fresh identifier from the context's IdentifierFactory, not derived
        // from the file. The context must supply that service.
        super(context, ((IdentifierFactory) context.getService(IdentifierFactory.class)).create());
        this.file = file;
    }

    /**
     * Gets the file to registrer.
     */
    public File getFile() {
        return file;
    }

    /**
     * The file to be registered with the repository.
     */
    private File file;
}
