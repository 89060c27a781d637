package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

import java.io.File;

/**
 * A folder was moved or renamed. The folders aren't checked for files
 * below the top-level so it is possibly that nothing inside the folder 
 * is tracked.
 */
public class FolderMovedEvent extends DispatchableEvent {

    /**
     * Both are checked non-null at construction, so the getters and toString never see null.
     */
    private File oldFolder;
    private File newFolder;

    /**
     * Constructs the <code>FolderMovedEvent</code> instance
     * 
     * @param context
     *            the Context; cannot be null
     * @param oldFolder
     * 			  the pre-move File; cannot be null
     * @param newFolder
     * 			  the post-move File; cannot be null
     */
    public FolderMovedEvent(Context context, File oldFolder, File newFolder) {
        // The dispatcher creates this for a folder rename, and for a removal followed by a
        // same-named addition, where oldFolder is the removed path.
        super(context);
        Verify.argument(oldFolder != null);
        Verify.argument(newFolder != null);
        this.oldFolder = oldFolder;
        this.newFolder = newFolder;     
    }
    
    public File getOldFolder() {
        return oldFolder;
    }

    public File getNewFolder() {
        return newFolder;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer("FolderMovedEvent");
        buffer.append(" > Old: ");
        buffer.append(oldFolder.getAbsolutePath());
        buffer.append(" > New: ");
        buffer.append(newFolder.getAbsolutePath());
        return buffer.toString();
    }
}
