package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Superclass of commands that will add a new version of a document
 * to the current file being looked at.  
 */
public abstract class MakeNewDocumentVersionCommand 
extends DocumentCommandImpl {
	private Logger logger = Logger.getLogger(MakeNewDocumentVersionCommand.class);
	
	/**
	 * A null docFile marks a command that could not resolve a version or file. Such a command
	 * leaves all these fields null.
	 */
	private VersionEntity versionEntity = null;
	
	private File file = null;
	private DocumentFile docFile = null;
	private IdentityEntity localIdentity = null;

	/**
	 * Constructs.
	 * 
	 * @param context to work in
	 * @param targetVersion to add next version to, may be null to look it up from the file
	 * @param targetFile associated with the version, may be null to take the version's display file
	 */
	protected MakeNewDocumentVersionCommand(Context context, VersionEntity targetVersion, File targetFile) {
		super(context);
		
		initialize(targetVersion, targetFile);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context to work in
	 * @param fileEntity to add next version to
	 * @param file assoicated with the file entity
	 */
	protected MakeNewDocumentVersionCommand(Context context, FileEntity fileEntity, File file) {
		super(context);
		
		// A null file entity is treated like a null version, so the version is looked up from the
		// file.
		initialize(fileEntity == null ? null : fileEntity.getVersion(), file);
	}
	
	/** Constructor */
	protected MakeNewDocumentVersionCommand(Context context, OsFileEntity osIdentity) {
		super(context);

		// A null identity leaves every field null, including docFile.
		if (osIdentity == null) {
			return; // docFile will be null to indicate out of commission command
		}

		initialize(osIdentity.getVersion(), osIdentity.getFile());
	}
	
	/**
	 * Resolution order is the given version, then the version of the file's tracked entity, then
	 * the version's display file. The document file is created only once both the version and the
	 * file are known.
	 */
	private void initialize(VersionEntity targetVersion, File targetFile) {
		this.versionEntity = targetVersion;
		this.file = targetFile;
		
		// the version passed in may be null, so fill it in from the file.
		if (versionEntity == null) {
			FileEntity fileEntity = getOsFileRepository().find(targetFile);
			if (fileEntity != null) {
				versionEntity = fileEntity.getVersion();
			}
		}
		// No version could be found, so the command is left without a document file.
		if (versionEntity == null) {
			return; // docFile will be null to indicate out of commission command
		}

		// With no file given, the version's display file is used.
		if (file == null) {
			OsFileEntity file = (OsFileEntity) targetVersion.getOSFileEntityForDisplay();
			if (file != null) {
				this.file = file.getFile();
			}
		}

		// A version without a usable file is rejected, so the constructor throws instead of
		// leaving a half-initialised command.
		Verify.argument(file != null, "File could not be determined");
		
		DocumentFileStore documentFileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
		
		docFile = documentFileStore.createDocumentFile(file);
		localIdentity = getIdentityManager().getLocalIdentity();
	}

	public void validate() throws ApplicationException {
		super.validate();
	}

	/**
	 * Mutates the file/blob with the provided identifiers.
	 * 
	 * @param showDialog if true a user interaction dialog will be shown
	 */
	protected abstract void updateFileMetadata(boolean showDialog) throws DocumentFileException;

	/** @return true if the user has a local identity */
	protected boolean hasLocalIdentity() {
		return localIdentity != null;
	}
	
	/**
	 * Writes the version descriptor to the file. If <tt>promptSaveAs</tt> is true
	 * the user will see a dialog asking them where to place the save
	 * if there are problems. 
	 * 
	 * @param versionDescriptor to write to file
	 * @param promptSaveAs - if user should be prompted to 'save as' on failure
	 * @throws DocumentFileException when unable to write descriptor
	 */
	protected void setVersionDescriptor(VersionDescriptor versionDescriptor, boolean promptSaveAs) throws DocumentFileException {
		// The descriptor cannot be written by a command that failed to initialise.
		Verify.state(docFile != null);
		// put up the dialog to write the updated descriptor
		if (promptSaveAs) {
			docFile.setVersionDescriptorWithUI(versionDescriptor);
		} else {
			docFile.setVersionDescriptor(versionDescriptor);
		}
	}
	
	/** @return a non-null VersionDescriptor for the file */
	protected VersionDescriptor getVersionDescriptor() throws DocumentFileException {
		// get the current descriptor from the file
		VersionDescriptor descriptor = docFile.getVersionDescriptor();
		// The descriptor read from the file is combined with this command's version entity.
		descriptor = new VersionDescriptor(versionEntity, descriptor);
		// return the descriptor
		return descriptor;
	}
	
	/**
	 * Preserves the version's file when it is the only, non-email file of the
	 * version and is the file of this command.
	 */
	protected void archiveIfNeeded() {
		// A command without a version has nothing to preserve.
		if (versionEntity == null) {
			return;
		}
		// only archive when there is a single file for this version
		List files = versionEntity.getFiles();
		// A version with two or more files is never preserved here.
		if (files.size() == 1) {
			FileEntity revLabelFile = versionEntity.getFileEntityForDisplay();
			// Exclude emails and attachments. Documents are stored as OsFileEntity and
			// email families are stored as MailFileEntities.
			if (revLabelFile != null && !revLabelFile.isEmail()) {
				// java.io.File.equals compares path names, so two different paths to the same file
				// do not match.
				if (((OsFileEntity) revLabelFile).getFile().equals(this.file)) {
					try {
						Command preserveCommand = new PreserveCommand(context, versionEntity);
						// A preserve that cannot execute is skipped silently. A failure is only
						// logged, so archiving never stops the caller.
						if (preserveCommand.canExecute()) {
							preserveCommand.execute();
						}
					} catch (ApplicationException e) {
						logger.error("unable to archive file", e);
					}
				}
			}		
		}
	}
	
	/** @return the known local identity */
	protected IdentityEntity getLocalIdentity() {
		return localIdentity;
	}

	/** @return doc file instance */
	protected DocumentFile getDocumentFile() {
		return docFile;
	}

	/** @return version entity */
	protected VersionEntity getVersionEntity() {
		return versionEntity;
	}

	/** @return file */
	protected File getFile() {
		return file;
	}
}
