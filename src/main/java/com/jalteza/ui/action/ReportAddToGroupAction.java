package com.jalteza.ui.action;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * An action that reports a document being added to a report tab.
 * 
 */
public class ReportAddToGroupAction extends BaseAddGroupAction {

    /** The name of the report tab this action reports on */
    private final String groupName;

    /** The identifier of the document added to the report tab */
    private final Identifier fileEntityIdentifier;

    /** Used to find the document by identifier */
    private OsFileEntityRepository fileRepository;

    /**
     * Creates the action.
     * @param context the application context
     * @param groupName The name of the report tab the document was added to
     * @param fileEntityId The identifier of the document added to the report tab
     */
    public ReportAddToGroupAction(Context context, String groupName, Identifier fileEntityId) {
        super(Resources.getString("dashboard.action.add.document"), context);
        this.groupName = groupName;
        this.fileEntityIdentifier = fileEntityId;
        // The repository is looked up once, at construction.
        fileRepository = (OsFileEntityRepository) context.getService(OsFileEntityRepository.class);
    }

    /**
     * Displays an information message letting the user know what document was added to which
     * report, if the document can be found.
     * {@inheritDoc}
     */
    @Override
    public void performAction() throws ApplicationException {
        // The lookup is repeated on each run. If the document is not found, no message is shown
        // and no error is raised.
        FileEntity fileEntity = fileRepository.find(fileEntityIdentifier);
        if (fileEntity != null) {
            showInfoMessage(fileEntity, groupName);
        }
    }
}
