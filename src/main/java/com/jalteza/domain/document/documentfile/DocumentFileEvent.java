/*
 * Base event that carries the DocumentFile it concerns and the wall-clock time at which the event
 * object was built; the constructor rejects a null file, so getDocumentFile and toString can rely
 * on one.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

/**
 * Base class for events about files tracked by the system.
 *
 */
public abstract class DocumentFileEvent extends DispatchableEvent {

    private DocumentFile file;
    private long eventTime = System.currentTimeMillis();

    protected DocumentFileEvent(Context context, DocumentFile file) {
        super(context);
        Verify.argument(file != null);
        this.file = file;
    }

    public DocumentFile getDocumentFile() {
        return file;
    }

    public long getEventTime() {
        return eventTime;
    }

    public String toString() {
        String className = getClass().getName();
        // Keeps only the simple class name, so an event of class a.b.FileOpenedEvent prints as
        // "FileOpenedEvent" followed by the file's canonical path.
        int index = className.lastIndexOf('.');
        if (index != -1) {
            className = className.substring(index + 1);
        }
        StringBuffer buffer = new StringBuffer(className);
        buffer.append(' ');
        buffer.append(file.getCanonicalPath());
        return buffer.toString();
    }
}
