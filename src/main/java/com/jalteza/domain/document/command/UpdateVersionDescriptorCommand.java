/*
 * Writes a new version descriptor into a document file and announces the change. execute() acts
 * only when the underlying file is writable. forceUpdate chooses between replacing the descriptor
 * outright and updating it, and on success a FileChangedEvent for the file is dispatched
 * asynchronously. A DocumentFileException is logged as a warning and not rethrown, so no event is
 * sent and the command still returns null.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.document.event.FileChangedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;

public class UpdateVersionDescriptorCommand extends DocumentCommandImpl {
    private static final Logger logger = Logger.getLogger(UpdateVersionDescriptorCommand.class);

    private DocumentFile documentFile;
    private VersionDescriptor updatedVersionDescriptor;
    private boolean forceUpdate;

    public UpdateVersionDescriptorCommand(Context context, DocumentFile documentFile, VersionDescriptor updatedVersionDescriptor, boolean forceUpdate) {
        super(context);

        Verify.argument(documentFile != null);
        this.documentFile = documentFile;
        // Unlike documentFile, this value is not checked for null here.
        this.updatedVersionDescriptor = updatedVersionDescriptor;
        this.forceUpdate = forceUpdate;
    }

    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        Verify.state(documentFile != null, "documentFile cannot be null");

        File file = documentFile.getFile();
        Verify.state(file != null);
        // A file that cannot be written is skipped without any update, event or log entry.
        if (file.canWrite()) {
            try {
                if (forceUpdate) {
                    documentFile.setVersionDescriptor(updatedVersionDescriptor);
                } else {
                    documentFile.updateVersionDescriptor(updatedVersionDescriptor);
                }
                // Reached only after the descriptor call returns normally, so listeners are told
                // only of changes that were written.
                new FileChangedEvent(context, documentFile.getFile()).dispatchAsynchronously();
            } catch (DocumentFileException e) {
                logger.warn("Unable to restamp file: " + documentFile.getFile().getAbsolutePath() +
                        " We'll try again the next time we see it. " +
                        e.getMessage());
            }
        }
        return null;
    }
}
