/*
 * Rewrites a file's version descriptor so that it starts a new document, using the domain context
 * and the local identity's id. validate() runs the parent checks and then sets canExecute only
 * from canClearHistory(). execute() applies the change with the save-as prompt flag set to true.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class SaveAsUnrelatedCommand extends MakeNewDocumentVersionCommand {

    OsFileEntity osFileEntity;

    public SaveAsUnrelatedCommand(Context context, OsFileEntity osFileEntity) {
        super(context, osFileEntity);

        this.osFileEntity = osFileEntity;
    }

    /**
     * Needs a non-null file entity outside the untracked category and a local identity; a null
     * entity returns false before the other checks run.
     */
    protected boolean canClearHistory() {
        return osFileEntity != null && !osFileEntity.isCategoryUntracked() &&
                hasLocalIdentity();
    }

    public void validate() throws ApplicationException {
        super.validate();
        // Overwrites whatever super.validate() stored in canExecute, so the parent's result does
        // not carry over to this command.
        super.canExecute = canClearHistory();
    }

    public OsFileEntity getOsFileEntity() {
        return osFileEntity;
    }


    public Object execute() throws ApplicationException {
        Verify.state(canExecute());
        updateFileMetadata(true);

        return null;
    }


    /**
     * Reads the current descriptor, changes it in place with makeNewDocument, then writes it back;
     * promptSaveAs is passed straight through to setVersionDescriptor.
     */
    protected void updateFileMetadata(boolean promptSaveAs) throws DocumentFileException {
        VersionDescriptor versionDescriptor = getVersionDescriptor();
        versionDescriptor.makeNewDocument(
                (DomainContext) context.getContext(DomainContext.class),
                getIdentityManager().getLocalIdentity().getId());

        setVersionDescriptor(versionDescriptor, promptSaveAs);
    }
}
