package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

import java.io.File;

/**
 * An existing local file was removed but is possibly tracked.
 */
public class FileRemovedEvent extends DispatchableEvent {

    /**
     * Only one of these is set, depending on the constructor used; the other stays null.
     */
    private FileEntity fileEntity;
    private File file;
    
    /**
     * Constructor for removed files.
     */
    public FileRemovedEvent(Context context, File file) {
        super(context);
        Verify.argument(file != null);
        this.file = file;
    }

    /**
     * Constructs the <code>FileRemovedEvent</code> instance
     * 
     * @param context
     *            the Context; cannot be null
     * @param fileEntity
     *            the FileEntity
     */
    public FileRemovedEvent(Context context, FileEntity fileEntity) {
        // This form leaves file null.
        super(context);
        this.fileEntity = fileEntity;
    }

    /**
     * The removed document file.
     */
    public FileEntity getFileEntity() {
       return fileEntity;
    }
    
    /**
     * The removed file.
     */
    public File getFile() {
        return file;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Describes the file when set, otherwise the FileEntity.
        StringBuffer buffer = new StringBuffer("FileRemovedEvent ");
        buffer.append(file != null ? file.getAbsolutePath() : String.valueOf(fileEntity));
        return buffer.toString();
    }
}
