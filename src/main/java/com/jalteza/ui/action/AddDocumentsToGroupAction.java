package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.group.DuplicateMemberException;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.Main;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.ChromieDialog;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.NMessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Action that displays a file dialog for the user to pick files then links the
 * files to the group.
 */
public class AddDocumentsToGroupAction extends BaseAddGroupAction {
	private static final Logger logger  = Logger.getLogger(AddDocumentsToGroupAction.class);
	private Shell shell;
	private ProjectManager projectManager;
	private String[] fileNames;
    private Context context;
    private ImageCache imgCache;
    private DisplayAdapter groupAdapter;
    private DocumentEntity document;
	private FileEntity fileEntity;
	private OsFileEntityRepository fileRepository;
	private CommandLibrary library;
	private PreferenceManager prefManager;
	private DocumentFileStore documentFileStore;
	
	private MenuFactory menufactory;
	
	/**
	 * Set only by addDocumentToProject, so after several files it reflects the last add attempt.
	 * The generic error path leaves it unchanged.
	 */
	private boolean operationSuccessful = false;
	
	/**
	 * The dialog is skipped and only this document is added to the group; if it is already a
	 * member, a message box offers follow-up actions instead.
	 */
	public AddDocumentsToGroupAction(Shell hostShell, 
			Context context, 
			DisplayAdapter adapter, 
			DocumentEntity document) {
		
		this(hostShell, context, adapter);
		this.document = document;
	}
	
	/**
	 * An untracked entity is registered or stamped first; a tracked one is added by its document.
	 */
	public AddDocumentsToGroupAction(
			Shell hostShell, 
			Context context, 
			DisplayAdapter adapter, 
			FileEntity fileEntity) {
		
		this(hostShell, context, adapter);
		this.fileEntity = fileEntity;
	}
	
	/**
	 * The names are validated and added one by one, stopping at the first name that is a directory
	 * or has an unsupported extension.
	 */
	public AddDocumentsToGroupAction(
			Shell hostShell, 
			Context context, 
			DisplayAdapter adapter,
			String[] fileNames) {
		
		this(hostShell, context, adapter);
		this.fileNames = fileNames;
	}	
	
	/**
	 * With no document, entity or names given, performAction opens a file dialog. A null adapter
	 * is allowed here, but it leaves the action disabled, because every path reads the group id
	 * from it.
	 */
	public AddDocumentsToGroupAction(Shell hostShell, Context context, DisplayAdapter adapter) {
		
		super(Resources.getString("dashboard.action.add.document"), context);
		Verify.argumentNotNull(hostShell);
		Verify.argumentNotNull(context);
		shell = hostShell;
		this.context = context;
		this.groupAdapter = adapter;
		
		imgCache = (ImageCache)context.getService(ImageCache.class);
		
		fileRepository = (OsFileEntityRepository)context.getService(OsFileEntityRepository.class);
		projectManager = (ProjectManager)context.getService(ProjectManager.class);
		library = (CommandLibrary)context.getService(CommandLibrary.class);
		prefManager = (PreferenceManager)context.getService(UserPreferenceManager.class);
		
		// Used only by executeAction to build the actions chosen in the duplicate-member message
		// box.
		menufactory = (MenuFactory)context.get("menu.factory");
		
		
		documentFileStore = (DocumentFileStore)context.getService(DocumentFileStore.class);
	}

	public boolean isOperationSuccessful() {
		return operationSuccessful;
	}


	/**
	 * Brings up a file dialog for the user to select files.  Added user-selected files to the Group.
	 */
	protected void performAction() throws ApplicationException {
		
		// Sources are checked in this order and only the first non-null one is used.
		if (document != null) {
			
			// try to add the document to the project.  if it has or is the same 
			// as a document that was previously added to the project, a dialog will
			// be displayed.
			addDocumentToProject(groupAdapter.getId(), document);
		}
		else if (fileEntity != null) {

			addDocumentForFileEntity(groupAdapter.getId(), fileEntity);
		}
		else if (null != fileNames) {
			
            addFilesToGroup(groupAdapter.getId(), fileNames);
		}

		else {
		
            FileDialog fdlg = new FileDialog(shell, SWT.OPEN | SWT.APPLICATION_MODAL);
            fdlg.setText( Resources.getString("dashboard.action.add-doc.title", 
            		groupAdapter.getDisplayName()));

            String fileName = fdlg.open();
            if (null != fileName) {
            	File newFile = new File(fileName);
            	// A chosen path that no longer exists adds nothing; the user gets an error box
            	// instead.
            	if (newFile.exists())
                    addFilesToGroup(groupAdapter.getId(), new String[] {fileName});
            	else {
            		String title = Resources.getString("file-primitive.unreachable.title");
            		String message = Resources.getString("file-primitive.unreachable", newFile);
            		super.displayMessageBox(shell, SWT.ICON_ERROR | SWT.OK, title, message );
            	}
            }
		}
	}


	public boolean isEnabled() {

	    return groupAdapter != null;
	}
	
	/**
	 * Add the list of files to the group.
	 * @param groupId  Id of the group to be added to.
	 * @param fileNames  list of file names.
	 */
	private void addFilesToGroup(Identifier groupId, String[] fileNames) {

		// One validator serves the whole loop. Its error code is read only after validate returns
		// false, so a stale code from an earlier file is never shown.
		Validator validator = new Validator();
		for (int i=0; i<fileNames.length; i++) {

			String fileName = fileNames[i];
            // The first invalid name ends the loop. Files before it remain added and files after
            // it are not tried.
            if (!validator.validate(fileName)) {
            	NMessageBox msgBox = new NMessageBox(shell, SWT.OK | SWT.ICON_ERROR | SWT.SYSTEM_MODAL);
            	if (validator.getError() == Validator.ERROR_DIRECTORY) {

                	msgBox.setText( Resources.getString("file-primitive.directory.title") );
                	msgBox.setMessage( Resources.getString("file-primitive.directory", fileName) );
            	}
            	else if (validator.getError() == Validator.ERROR_UNSUPPORTED) {

                	msgBox.setText( Resources.getString("file-primitive.unsupported-type.title"));
                	msgBox.setMessage( Resources.getString("file-primitive.unsupported-type", fileName));
            	}
            	msgBox.open();
            	
            	return;
            }
            
			// retrieve the corresponding FileEntity for the filename which could be null
			FileEntity fileEntity = fileRepository.find(new File(fileName));

			// if the returned entity is null, or if it is untracked, create a new FileEntity
			if (null == fileEntity || fileEntity.isCategoryUntracked()) {
				
				// pass in the projet id into the prestamp action so that we can permanently 
				// track the root project if the stamp is successful.
				fileEntity = trackAndPreAddFile(groupId, fileName);
			}

			// now try to add the newly registered or stamped document to the project
			if (fileEntity != null && addDocumentToProject(groupId, fileEntity.getDocument())) {

				// One info message is shown for each file that was actually added.
				showInfoMessage(fileEntity, groupAdapter.getDisplayName());
			}
		}
	}
	
	private void addDocumentForFileEntity(Identifier groupId, FileEntity fileEntity) {
		
		// if this is an untracked file, try to track is and add it to the project
		if (fileEntity.isCategoryUntracked())	{
		
			// A null result skips the add below. The stamping path always returns null, because
			// there the member was pre-added rather than added.
			fileEntity = trackAndPreAddFile(groupId, fileEntity.getPath());
		}
		
		// now try to add the newly registered or stamped document to the project
		if (fileEntity != null && addDocumentToProject(groupId, fileEntity.getDocument())) {
            
			showInfoMessage(fileEntity, groupAdapter.getDisplayName());
		}
	}
	
    /**
     * Track the specified file and pre-add it to the group.  If an error occurs 
     * or a pre-stamp action is unsuccessful, null will be returned.
     */
	private FileEntity trackAndPreAddFile(Identifier projectId, String filePath) {
		
        FileEntity fileEntity = null;
        
        // first track the file
        try {
        	// Registration failure is logged and shown to the user, and null is returned so the
        	// caller adds nothing.
        	fileEntity = (FileEntity)library.getImmediateRegisterCommand(new File(filePath)).execute();
		} 
        catch (ApplicationException e) {
    		
        	logger.error("Failed to register file " + filePath, e);
    		
    		MessageBox msgBox = new MessageBox(this.shell, SWT.OK | SWT.ICON_ERROR);
        	
        	msgBox.setText(Resources.getString("file-primitive.track.failure.title"));
        	msgBox.setMessage(Resources.getString("file-primitive.track.failure", filePath));
        	msgBox.open();
    		
        	return null;
		} 
        
        // if the file didn't get tracked, prepare it for stamping and track it
        if (fileEntity.isCategoryUntracked()) {
        	
        	// prepare the document for stamping and retrieve a writable copy
        	PrepToStampAction action = new PrepToStampAction(this.shell, fileEntity);
        	// The writable copy is read only after execute; null means preparation produced no
        	// copy, and nothing is pre-added.
        	action.execute();
        	
        	// if the file cannot be retrieved, error out.
        	File file = action.getWritableFile();
        	if (file == null) {

        		return null;
        	}
        	
        	// now create the project member and pre-add it to the project
        	DocumentFile documentFile = documentFileStore.createDocumentFile(filePath);
        	// The pre-add is done before the writable copy is tracked, and it is not undone if
        	// tracking below fails.
        	projectManager.preAddProjectMember(projectId, documentFile);
        	
			// track the writable file and tell the user when it succeeds
    		Action track = new TrackUntrackFileAction(library, file);
    		
        	// The confirmation appears only when tracking succeeds. The preference key lets the
        	// user suppress it.
        	if (track.execute()) {

            	ChromieDialog chromie = new ChromieDialog(
            			Resources.getString("dashboard.auto.track.title"), 
            			Resources.getString("dashboard.add-doc.untracked-file.message", file), null, 
            			Resources.getString("dashboard.auto.track.dontshow"), imgCache, prefManager, 
            			"suppress.dashboard.file.automatically.tracked.dlg", 
            			Resources.getInt("dashboard.auto.track.dlg.width"));   

            	chromie.open();
        	}
            
            // Returning null keeps callers from calling addProjectMember for a file that is
            // already pre-added.
            return null;
        }

        return fileEntity;
	}

	/**
	 * Returns true and sets operationSuccessful only when the member was added. A duplicate, or an
	 * IllegalArgumentException from the manager, is reported to the user and returns false.
	 */
	private boolean addDocumentToProject(Identifier projectId, DocumentEntity document) {
		
		try {
			
			projectManager.addProjectMember(projectId, document);
		} 
		catch (DuplicateMemberException e) {

			ResourceString title   = Resources.get("dashboard.action.add.document.alreadyExists.title");
			ResourceString message = Resources.get("dashboard.action.add.document.alreadyExists", document);

			SmartMessageBox msgBox = new SmartMessageBox(
					SWT.DIALOG_TRIM | SWT.ON_TOP, 
					(Icon)context.get("title.bar.icon"), 
					title, message);
			
			// set the callback for the message box
			msgBox.addMessageListener(
					new SelectionAdapter() {

						public void widgetSelected(SelectionEvent e) {
		
							// A choice in the message box is passed on to executeAction.
							executeAction(e);
						}
					});
			
	        msgBox.open();

			operationSuccessful = false;
			return false;
		} 
		catch (IllegalArgumentException e) {
			
			logger.error(e);

			String title = Resources.getString("dashboard.action.add.document.error.unknown.title");
			String message = Resources.getString("dashboard.action.add.document.error.unknown", 
					document.getReferenceFileName());
			
			NMessageBox msgBox = new NMessageBox(Main.getShell(), SWT.OK|SWT.ICON_ERROR);
			msgBox.setText(title);
			msgBox.setMessage(message);
			msgBox.open();
			
			// Unlike the duplicate case, operationSuccessful is left as it was.
			return false;
		}
		
		operationSuccessful = true;
		return true;
	}

	/**
	 * Forward the event to the factory to create the requested action.
	 * 
	 * @param e The event fired from the message box widget.
	 */	
	protected void executeAction(SelectionEvent e) {
		
		// The cast assumes the message box fires NSelectionEvent; any other SelectionEvent throws
		// ClassCastException. A null action id means no follow-up action.
		NSelectionEvent event = (NSelectionEvent)e;
		if (event.getActionId() != null) {
			
			Action action = menufactory.createAction(
				event.getActionId(), event.getActionArg());
			
			action.execute();
		}		
	}
	
	private class Validator {
		private static final String EXT_WORD       = ".doc";
		private static final String EXT_EXCEL      = ".xls";
		private static final String EXT_POWERPOINT = ".ppt";
		
		public static final int NO_ERROR               = -1;
		public static final int ERROR_UNTRACKED_FILE   = 0;
		public static final int ERROR_DIRECTORY        = 1;
		public static final int ERROR_UNSUPPORTED      = 2;
		
		private int error = NO_ERROR;

		public int getError() {

			return error;
		}
		
		private boolean validate(String value) {
			
			File file = new File(value);
			// A directory is rejected before its name is checked, so "docs.doc" as a folder
			// reports ERROR_DIRECTORY.
			if (file.isDirectory()) {

				error = ERROR_DIRECTORY;
				return false;
			}

			// verify that the extension is either Word, Excel, or Powerpoint
            String fname = file.getName().toLowerCase();
            // The match is a case-insensitive suffix test: "Plan.DOC" passes, while "plan.docx"
            // fails because it does not end in ".doc".
            if ( fname.endsWith(EXT_WORD) == false 
                 && fname.endsWith(EXT_EXCEL) == false 
                 && fname.endsWith(EXT_POWERPOINT) == false ) {
            
                error = ERROR_UNSUPPORTED;
                return false;
            }
			return true;
		}
	}
}
