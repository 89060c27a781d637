/*
 * Event that carries the changed File as given. At construction it gets its own identifier from
 * the context's IdentifierFactory service, so the context must offer that service.
 */
package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.IdentifierFactory;

import java.io.File;

/**
 * A file's contents or stamp changed.
 */
public class FileChangedEvent extends DispatchableEvent {

    public FileChangedEvent(Context context, File file) {
        super(context, ((IdentifierFactory) context.getService(IdentifierFactory.class)).create());
        this.file = file;
    }

    /**
     * Gets the file that changed.
     */
    public File getFile() {
        return file;
    }

    private File file;
}
