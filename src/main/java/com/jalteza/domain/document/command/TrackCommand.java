/*
 * Starts tracking a file. validate() asks the document manager whether the file can be tracked.
 * execute() then creates a document file for the file's canonical path in the DocumentFileStore,
 * records the file as open when that document file reports being open, and finally has the
 * document manager track it.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class TrackCommand extends DocumentCommandImpl {
    private static final Logger logger = Logger.getLogger(TrackCommand.class);

    private File file;

    public TrackCommand(Context context, File file) {
        super(context);
        // Rejects a null file at construction, so later steps use it without checks.
        Verify.argument(file != null);
        this.file = file;
    }

    public void validate() throws ApplicationException {
        super.validate();
        this.canExecute = getDocumentManager().canTrack(file);
    }

    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        DocumentFileStore documentFileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
        assert documentFileStore != null;
        try {
            DocumentFile documentFile = documentFileStore.createDocumentFile(file.getCanonicalPath());
            if (documentFile.isOpen()) {
                documentFileStore.addOpenFile(file);
            }
        } catch (IOException ioe) {
            logger.error("", ioe);
        }
        getDocumentManager().track(file);
        return null;
    }
}
