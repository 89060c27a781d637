/*
 * Receives domain events from the event bus and turns each one into a command from the command
 * library, which it runs either directly in the handler or by submitting it to a private thread
 * pool. doStart creates that pool and then registers with the bus, and doPreStop unregisters and
 * cancels it, so the handlers that use the pool only work between those two calls. Many handlers
 * end by pushing the editor menu through pushMenuToEditors, which accepts OsFileEntity,
 * DocumentFile or File items and skips files that are missing or not open. Repositories and the
 * command library are looked up from the ApplicationContext and cached in fields. Document-state
 * validation is turned off when the TESTING system property is true.
 */
package com.jalteza.application;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.application.command.CommandLibraryImpl;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.documentemail.EmailFoundEvent;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.EmailCheckEvent;
import com.jalteza.domain.document.documentfile.FileAddedEvent;
import com.jalteza.domain.document.documentfile.FileClosedEvent;
import com.jalteza.domain.document.documentfile.FileModifiedEvent;
import com.jalteza.domain.document.documentfile.FileOpenedEvent;
import com.jalteza.domain.document.documentfile.FileRemovedEvent;
import com.jalteza.domain.document.documentfile.FileVersionedEvent;
import com.jalteza.domain.document.documentfile.FolderMovedEvent;
import com.jalteza.domain.document.documentfile.VersionDescriptorChangedEvent;
import com.jalteza.domain.document.event.DocumentEntityChangedEvent;
import com.jalteza.domain.document.event.DocumentEntityCreatedEvent;
import com.jalteza.domain.document.event.DocumentVersionProblemEvent;
import com.jalteza.domain.document.event.FileEntityDeletedEvent;
import com.jalteza.domain.document.event.RatifyDocumentEvent;
import com.jalteza.domain.document.event.RatifyRefreshEvent;
import com.jalteza.domain.document.event.RegisterDocumentEvent;
import com.jalteza.domain.document.event.UpdateLastRatifiedTimestampEvent;
import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.identity.event.IdentityEntityChangedEvent;
import com.jalteza.domain.identity.event.IdentityEntityCreatedEvent;
import com.jalteza.domain.identity.event.IdentityServerUpdateRequiredEvent;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredResult;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityChangedEvent;
import com.jalteza.domain.monitor.RatificationServiceAvailabilityMonitor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.util.ThreadPool;
import com.jalteza.infrastructure.util.ThreadPoolImpl;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The object is wired up with the EventBus upon start-up, and handles events as they arrive.
 */
public class ApplicationEventConsumer extends ManagedLifeCycleImpl implements ApplicationEventConsumerInterface {
    private static Logger logger = Logger.getLogger(ApplicationEventConsumer.class);
    /**
     * Configuration key for the pool size; doStart passes 1 as the fallback to context.getInt, so
     * a missing key gives a single worker thread.
     */
    public static final String THREAD_COUNT_KEY = "ApplicationEventConsumerThreadPool.num_threads";
    /**
     * Source of every service, command, event bus and setting used here; it is the only thing the
     * constructor receives.
     */
    private ApplicationContext context;
    /**
     * These four fields stay null until their getter is first called, and each getter then caches
     * what the context returned.
     */
    private VersionEntityRepository versionRepository;
    private OsFileEntityRepository osFileRepository;
    private EmailEntityRepository emailRepository;
    private CommandLibrary commandLibrary;

    // runs the asynchronous parts of event handling
    private ThreadPool threadPool;

    // turned off when the TESTING system property is set
    private boolean validateDocument = true;

    /**
     * Static, so it is shared by all instances; it is only incremented inside the debug branch of
     * pushMenuToEditors, so it numbers debug log lines rather than counting every push.
     */
    static int pushMenuCount = 0;

    /**
     * Only stores the context and reads the TESTING flag; threadPool stays null until doStart, so
     * the pool-based handlers need the life cycle to have started.
     */
    public ApplicationEventConsumer(ApplicationContext context) {
        this.context = context;
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case; any other value leaves validation on.
        boolean testing = Boolean.getBoolean("TESTING");
        if ( testing == true ) {
            validateDocument = false;
        }
    }

    /**
     * First call fetches the service from the context and caches it; later calls return the cached
     * object without asking the context again.
     */
    public VersionEntityRepository getVersionRepository() {
        if (versionRepository == null)
            versionRepository = (VersionEntityRepository) context.getService(VersionEntityRepository.class);
        return versionRepository;
    }

    public OsFileEntityRepository getOsFileRepository() {
        if (osFileRepository == null)
            osFileRepository = (OsFileEntityRepository) context.getService(OsFileEntityRepository.class);
        return osFileRepository;
    }

    public EmailEntityRepository getEmailRepository() {
        if (emailRepository == null)
            emailRepository = (EmailEntityRepository) context.getService(EmailEntityRepository.class);
        return emailRepository;
    }

    /**
     * Most handlers below call context.getCommandLibrary() directly; only
     * handleUpdateLastRatifiedTimestampEvent goes through this cached getter.
     */
    public CommandLibrary getCommandLibrary() {
        if (commandLibrary == null)
            commandLibrary = (CommandLibrary) context.getService(CommandLibrary.class);
        return commandLibrary;
    }

    /**
     * Builds the fix-version command for the event's document id and runs it inside the handler;
     * any ApplicationException from it propagates to the caller.
     */
    public void handleDocumentVersionProblemEvent(DocumentVersionProblemEvent event) throws ApplicationException {
        Verify.argument(event != null, "Event cannot be null");
        if (logger.isDebugEnabled())
            logger.debug(new StringBuffer()
                .append("DocumentVersionProblemEvent ")
                .append(event.getDocumentId())
                .toString());

        // The library is cast to CommandLibraryImpl, so a context that supplies another
        // CommandLibrary implementation makes this throw ClassCastException; the same cast appears
        // in several handlers below.
        CommandLibraryImpl cli = (CommandLibraryImpl) context.getCommandLibrary();
        CommandExecutor fixVersionCommand = cli.getFixVersionCommand(event.getDocumentId());
        fixVersionCommand.execute();
    }

    public void handleRatifyRefreshEvent(RatifyRefreshEvent event) throws ApplicationException {
        Verify.argument(event != null, "Event cannot be null");
        if (logger.isDebugEnabled())
            logger.debug(new StringBuffer()
                .append("RatifyRefreshEvent ")
                .append(event.getDocId())
                .toString());

        RatificationServiceAvailabilityMonitor ratificationMonitor = (RatificationServiceAvailabilityMonitor) context.getService(RatificationServiceAvailabilityMonitor.class);
        // The result of the check is not used here; the call is made only for what the monitor
        // does while checking this document id.
        ratificationMonitor.isRatifyServerUpdateRequired(event.getDocId());
    }

    /**
     * Runs the ratify command for the document that owns the event's file entity, inside the
     * handler.
     */
    public void handleRefreshDocumentStateEvent(RefreshDocumentStateEvent event) throws ApplicationException {
        if (logger.isDebugEnabled())
            logger.debug(new StringBuffer()
                 .append("handleRefreshDocumentStateEvent ")
                 .append(event.getFile())
                 .toString());

        FileEntity fileEntity = event.getFile();
        CommandLibraryImpl commandlibImpl = (CommandLibraryImpl) context.getCommandLibrary();
        CommandExecutor ratifyCommand = commandlibImpl.getRatifyCommand(fileEntity.getDocumentId());
        Integer count  = (Integer) ratifyCommand.execute();
    }

    /**
     * Both the DocumentFile and its File must be non-null; the command runs only if the file is
     * still on disk when the event is handled, otherwise the event is dropped without logging.
     */
    public void handleFileOpenEvent(FileOpenedEvent event) throws ApplicationException {

        DocumentFile docFile = event.getDocumentFile();
        Verify.argument(docFile != null);
        Verify.argument(docFile.getFile() != null);
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("FileOpenedEvent ")
                    .append(docFile.getFile().getAbsolutePath())
                    .append("\n\t")
                    .append(docFile.getVersionDescriptor())
                    .toString());
        }

        File file = docFile.getFile();

        // don't execute command if file does not exist
        if( file.exists() ){
            context.getCommandLibrary().getFileOpenedCommand(docFile, event.getEventTime()).execute();
        }
    }

    /**
     * Close events are accepted and cause no action.
     */
    public void handleFileClosedEvent(FileClosedEvent event) throws ApplicationException {
    }

    /**
     * Same checks as the open handler; the event time and the event's preventAdoption flag are
     * both passed on to the versioned command.
     */
    public void handleFileVersionedEvent(FileVersionedEvent event) throws ApplicationException {

        DocumentFile docFile = event.getDocumentFile();
        Verify.argument(docFile != null);
        Verify.argument(docFile.getFile() != null);
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("\nFileVersionedEvent ")
                    .append(docFile.getFile().getAbsolutePath())
                    .append("\n\t")
                    .append(docFile.getVersionDescriptor())
                    .toString());
        }

        File file = docFile.getFile();

        // don't execute command if file does not exist
        if( file.exists() ){
            context.getCommandLibrary().getFileVersionedCommand(docFile, event.getEventTime(), event.getPreventAdoption()).execute();
        }
    }

    /**
     * Registers the added file when it still exists; a DocumentFileException is logged through
     * logDocumentFileException instead of being rethrown, so a file that cannot be registered does
     * not fail the handler, while other exceptions still propagate.
     */
    public void handleFileAddedEvent(FileAddedEvent event) throws ApplicationException {

        DocumentFile docFile = event.getDocumentFile();
        Verify.argument(docFile != null);
        Verify.argument(docFile.getFile() != null);
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("FileAddedEvent ")
                    .append(docFile.getFile().getAbsolutePath())
                    .append("\n\t")
                    .append(docFile.getVersionDescriptor())
                    .toString());
        }

        try {
            File file = docFile.getFile();

            // don't execute command if file does not exist
            if( file.exists() ){
                CommandLibraryImpl commandlibImpl = (CommandLibraryImpl)context.getCommandLibrary();
                commandlibImpl.getRegisterCommand(docFile).execute();
            }
        } catch ( DocumentFileException e ) {
            logDocumentFileException( docFile, e, "Skipping file registration:");
        }
    }

    /**
     * Handled exactly like an added file: a modification also ends in the one-argument register
     * command for the DocumentFile.
     */
    public void handleFileModifiedEvent(FileModifiedEvent event) throws ApplicationException {

        DocumentFile docFile = event.getDocumentFile();
        Verify.argument(docFile != null);
        Verify.argument(docFile.getFile() != null);
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("FileModifiedEvent ")
                    .append(docFile.getFile().getAbsolutePath())
                    .append("\n\t")
                    .append(docFile.getVersionDescriptor())
                    .toString());
        }

        try {
            File file = docFile.getFile();

            // don't execute command if file does not exist
            if( file.exists() ){
                CommandLibraryImpl commandlibImpl = (CommandLibraryImpl)context.getCommandLibrary();
                commandlibImpl.getRegisterCommand(docFile).execute();
            }
        } catch ( DocumentFileException e ) {
            logDocumentFileException( docFile, e, "Skipping file registration:");
        }
    }

    /**
     * Builds "<effect> <absolute path> <message>" plus " Cause: <cause message>" when there is a
     * cause; for effect "Skipping file registration:", path /tmp/a.doc and message "locked" it
     * logs "Skipping file registration: /tmp/a.doc locked". Temporary files are logged at warn,
     * all others at error.
     */
    private void logDocumentFileException(DocumentFile docFile, DocumentFileException e, String effect) {
        StringBuffer message = new StringBuffer(effect);
        message.append(' ');
        message.append(docFile.getFile().getAbsolutePath());
        message.append(' ');
        message.append(e.getMessage());
        Throwable cause = e.getCause();
        if (cause != null) {
            message.append(" Cause: ");
            message.append(cause.getMessage());
        }
        if (docFile.isTemporary()) {
            logger.warn(message);
        }
        else
            logger.error(message);
    }

    /**
     * The event carries either a File or a FileEntity; when the File is present it wins and the
     * entity is not consulted.
     */
    public void handleFileRemovedEvent(FileRemovedEvent event) throws ApplicationException {
        if (event.getFile() != null) {
            if (logger.isDebugEnabled())
                logger.debug(new StringBuffer()
                    .append("FileRemovedEvent ")
                    .append(event.getFile().getAbsolutePath()).toString());
            context.getCommandLibrary().getFileRemoveCommand(event.getFile()).execute();
        } else {
            if (logger.isDebugEnabled())
                logger.debug(new StringBuffer()
                    .append("FileRemovedEvent ")
                    .append(event.getFileEntity()).toString());
            // The entity is refetched before removal; when refetch yields null no command is run.
            FileEntity fileEntity = (FileEntity)event.getFileEntity().refetch();
            if( fileEntity != null ) {
                context.getCommandLibrary().getFileRemoveCommand(fileEntity).execute();
            }
        }
    }

    public void handleEmailCheckEvent(EmailCheckEvent event) throws ApplicationException {
        Verify.argument(event.getEmailEntity() != null);
        // Declared final so the anonymous Runnable below can capture it; the refetched entity, not
        // the one in the event, is used.
        final EmailEntity emailEntity = (EmailEntity)event.getEmailEntity().refetch();

        if( emailEntity != null ) {
            // The availability check runs on a pool thread, so the event thread does not wait for
            // it; its boolean result is discarded.
            threadPool.executeAsynchronously(new Runnable() {
                public void run() {
                    emailEntity.isAvailableInOutlook();
                }
            });
        }
    }

    /**
     * Both the old and the new folder must be non-null; one folder-moved command handles the whole
     * move.
     */
    public void handleFolderMovedEvent(FolderMovedEvent event) throws ApplicationException {
        Verify.argument(event.getOldFolder() != null);
        Verify.argument(event.getNewFolder() != null);
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("FolderMovedEvent old ")
                    .append(event.getOldFolder().getAbsolutePath())
                    .append("\n\t new ")
                    .append(event.getNewFolder().getAbsolutePath())
                    .toString());
        }
        context.getCommandLibrary().getFolderMovedCommand(event.getOldFolder(), event.getNewFolder()).execute();
    }

    /**
     * Registers the found email with its version descriptor; an ApplicationException is logged and
     * swallowed, so the handler returns normally after a failed registration.
     */
    public void handleEmailFoundEvent(EmailFoundEvent event) throws ApplicationException {
        Verify.argument(event.getDocumentEmail() != null);
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("EmailFoundEvent ")
                    .append(event.getDocumentEmail())
                    .toString());
        }

        try {
            CommandLibraryImpl commandlibImpl = (CommandLibraryImpl)context.getCommandLibrary();
            commandlibImpl.getRegisterCommand(event.getDocumentEmail(), event.getVersionDescriptor()).execute();

        } catch ( ApplicationException e ) {
            logger.error("Error Updating Version Descriptor", e);
        }
    }

    /**
     * The collection of documents must be non-null; as in the email handler, command failures are
     * logged and not rethrown.
     */
    public void handleRatifyDocumentEvent(RatifyDocumentEvent event) throws ApplicationException {
        Verify.argument( event.getDocsToRatify() != null, "The docId to ratify cannot be null" );

        try {
            CommandLibraryImpl commandlibImpl = (CommandLibraryImpl)context.getCommandLibrary();
            commandlibImpl.getRatifyCommand(event.getDocsToRatify()).execute();
        } catch ( ApplicationException e ) {
            logger.error("Error Updating Version Descriptor", e);
        }
    }

    /**
     * Method called in response to a DocumentRatifiedEvent.
     */
    public void handleDocumentRatifiedEvent(RegisterDocumentEvent event) throws ApplicationException {

        // Nothing happens unless the event names a file that exists; the DocumentFile is created
        // from the store and registered with the two-argument register command whose second
        // argument is true.
        File file = event.getFile();
        if ( file != null && file.exists() ){

            if( logger.isDebugEnabled() ) {
                logger.debug(new StringBuffer()
                        .append("DocumentRatifiedEvent ")
                        .append(file.getAbsolutePath())
                        .toString());
            }

            DocumentFile docFile = ((DocumentFileStore)context.getService(DocumentFileStore.class)).createDocumentFile(file);
            CommandLibraryImpl commandlibImpl = (CommandLibraryImpl)context.getCommandLibrary();
            CommandExecutor command = commandlibImpl.getRegisterCommand(docFile,true);
            // When the command reports it cannot run, only an error is logged and the file is not
            // registered.
            if (command.canExecute()) {
                command.execute();
            }
            else {
                logger.error("unable to register file in ApplicationEventConsumer.handleDocumentRatifiedEvent().  See warnings below:");
                // Re-check with warnings enabled to display the error message...
                Logger domainLogger = Logger.getLogger("com.jalteza.domain");
                // The previous level, possibly null meaning inherited, is saved so it can be
                // restored after the re-check; raising the domain logger to WARN lets the warnings
                // produced by canExecute explain why registration was refused.
                Level oldLevel = domainLogger.getLevel();
                domainLogger.setLevel(Level.WARN);
                ((CommandLibraryImpl)context.getCommandLibrary()).getRegisterCommand(docFile).canExecute();
                domainLogger.setLevel(oldLevel);
            }
        }
    }

    /**
     * Unratified documents are ratified only when the new state says the ratification server is
     * available and a local identity exists; the menu push to all open files happens in every
     * case.
     */
    public void handleGlobalServicesAvailabilityChangedEvent(GlobalServicesAvailabilityChangedEvent event) throws ApplicationException {
        if (logger.isDebugEnabled()) logger.debug(new StringBuffer()
                .append("handling global services availablility event: ")
                .append(event.getState()).toString());
        Verify.argument(event != null, "Event cannot be null");
        Verify.argument(event.getState() != null, "Event state cannot be null");
        IdentityManager identityManager = (IdentityManager) context.getService(IdentityManager.class);
        if (event.getState().isRatificationServerAvailable() && identityManager.existsLocalIdentity()) {
            if (logger.isDebugEnabled()) logger.debug("Trying to ratify all unratified documents");
            context.getCommandLibrary().getRatifyUnratifiedDocumentsCommand().execute();
        }
        // Push menu to current open files.
        pushMenuToEditors();
    }

    /**
     * force is true only when the descriptor id itself changed, and it is passed to the update
     * command as its third argument.
     */
    public void handleVersionChangedEvent(final VersionDescriptorChangedEvent event) throws ApplicationException {
        final boolean force = event.isVersionDescriptorIdChanged();
        if( logger.isDebugEnabled() ) {
            StringBuffer buf = new StringBuffer();
            buf.append("\nVersionDescriptorChangedEvent force = ")
                            .append(force)
                            .append(" for file ")
                            .append(event.getDocumentFile().getFile().getAbsolutePath())
                            .toString();
            logger.debug(buf);
            logger.debug(event.getVersionDescriptor());
        }

        // The update runs on a pool thread; because Runnable.run cannot throw checked exceptions,
        // an ApplicationException is caught and logged there instead of reaching the caller.
        threadPool.executeAsynchronously(new Runnable()  {
            public void run() {
                try {
                    CommandLibraryImpl commandlibImpl = (CommandLibraryImpl)context.getCommandLibrary();
                    CommandExecutor command  =
                        commandlibImpl.getUpdateVersionDescriptorCommand(event.getDocumentFile(), event.getVersionDescriptor(), force);
                    command.execute();
                } catch ( ApplicationException e ) {
                    logger.error("Error Updating Version Descriptor", e);
                }

            }
        });
    }

    /**
     * Pushes the menu to the editor of the deleted file. Only file URIs are handled.
     * @param event
     */
    public void handleFileEntityDeletedEvent(FileEntityDeletedEvent event) throws ApplicationException {
        // Only URIs with the "file" scheme lead to a menu push; for example "file:/home/u/a.doc"
        // becomes that File, while an "http" URI or an unparsable string does nothing. A "file"
        // URI that is not absolute and hierarchical makes new File throw IllegalArgumentException,
        // which is not caught here.
        try {
            URI uri = new URI(event.getUri());
            if ("file".equals(uri.getScheme())) {
                pushMenuToEditors(Arrays.asList(new File(uri)));
            }
        }
        catch (URISyntaxException e) {
            // malformed URIs are ignored
        }
    }

    /**
     * The local identity refresh and the contacts refresh are independent; the contacts command is
     * skipped when the list is null or empty.
     */
    public void handleUpdateRequiredEvent(IdentityServerUpdateRequiredEvent event) throws ApplicationException {
        Verify.argument(event != null, "Event cannot be null");
        Verify.argument(event.getUpdateResult() != null, "Event update result cannot be null");
        IsIdentityServerUpdateRequiredResult result = event.getUpdateResult();
        if (result.isLocalUpdateRequired()) {
            context.getCommandLibrary().getRefreshLocalIdentityCommand().execute();
        }
        List contactsToUpdate = result.getContactsRequiringUpdate();
        if (contactsToUpdate != null && !contactsToUpdate.isEmpty()) {
            context.getCommandLibrary().getRefreshIdentitiesCommand(contactsToUpdate).execute();
        }
    }

    /**
     * The identity is cast to Fingerprintable, so an identity that does not implement it throws
     * ClassCastException; the refresh list holds only the created identity's id.
     */
    public void handleIdentityCreatedEvent(IdentityEntityCreatedEvent event) throws ApplicationException {
        Verify.argument( event != null, "Event cannot be null");
        IdentityEntity createdIdentity = event.getIdentity();
        Verify.argument( createdIdentity != null, "IdentityEntity cannot be null");

        // A fingerprint of FINGERPRINT_UNKNOWN triggers a refresh of the identity from the
        // IdentityServer.
        if (( (Fingerprintable) createdIdentity).getFingerprint() == IdentityDTO.FINGERPRINT_UNKNOWN) {
            if( logger.isDebugEnabled() ) {
                logger.debug("ApplicationEventConsumer.handleIdentityCreatedEvent trying to get up-to-date info from the IdentityServer");
            }
            List contactsToUpdate = new ArrayList();
            contactsToUpdate.add(createdIdentity.getId());
            context.getCommandLibrary().getRefreshIdentitiesCommand(contactsToUpdate).execute();
        }else
            pushMenuToEditors();
    }

    /**
     * The event's content is not read; every open file receives the menu.
     */
    public void handleIdentityUpdatedEvent(IdentityEntityChangedEvent event) throws ApplicationException {
        //if the Identity is changed then the menu will need to be updated
        pushMenuToEditors();
    }

    /**
     * Runs in the handler: validates the document, pushes the menu to the files of its latest
     * reachable version, then to the files of its family; validation problems are only logged, so
     * the pushes still run.
     */
    public void handleDocumentEntityCreatedEvent(DocumentEntityCreatedEvent event) throws ApplicationException {
        Verify.argument(event != null);
        final DocumentEntity document = event.getDocument();
        validateDocumentState(document);

        VersionEntity version = document.getLatestReachableVersion();
        if (version != null) {
            /*
             * Refresh the menu in the editors.
             */
            pushMenuToEditors(version.getFiles());
        }
        pushMenuToFamilyFiles(document);
    }

    /**
     * Checks that the root of the version history has no parent, that a document with no versions
     * has no preferred child, preferred leaf or latest known version, and that a document with
     * versions has both a preferred child and a preferred leaf. Any RuntimeException, including
     * Verify failures, is caught and logged with the document's name, id and files.
     */
    private void validateDocumentState(DocumentEntity document) {
        if( validateDocument ) {
            try {
                Verify.argument(document != null );
                RootNode root = document.getRatificationVersionHistory();
                Verify.state(root.getParent() == null);
                List docVersions = document.getVersions();
                // For example zero versions requires all three of preferred child, preferred leaf
                // and latest known version to be null; one or more versions requires the first two
                // to be non-null.
                if( docVersions.size() == 0 ){
                    Verify.state(root.getPreferredChild() == null);
                    Verify.state(root.getPreferredLeaf() == null);
                    Verify.state(document.getLatestKnownVersion() == null );
                }
                else {
                    Verify.state(root.getPreferredChild() != null, new StringBuffer().append("Root node must have a preferred child on document ").append(document.getId()).toString());
                    Verify.state(root.getPreferredLeaf() != null, new StringBuffer().append("Root node must have a preferred leaf on document ").append(document.getId()).toString());
                }
            } catch (RuntimeException e) {
                // log the failure instead of letting the event handler fail
                logger.error(new StringBuffer().append("Failed validating document state for document ")
                                               .append(document.getName())
                                               .append(" ")
                                               .append(document.getId())
                                               .toString(), e);

                // Log the contained files (and their locations) for debugging context.
                List files = document.getFiles();
                // Only OsFileEntity paths and EmailEntity folder, subject and attachment name are
                // logged; files of other types are skipped silently.
                for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                    FileEntity fileEntity = (FileEntity) iterator.next();
                    if( fileEntity instanceof OsFileEntity ){
                        logger.error(new StringBuffer().append("Document has file ").append(((OsFileEntity)fileEntity).getFile().getAbsolutePath()).toString());
                    }
                    else if( fileEntity instanceof EmailEntity ){
                        EmailEntity email = (EmailEntity)fileEntity;
                        logger.error(new StringBuffer().append("Document has email ")
                        .append(email.getFolderNamePath())
                        .append(" ")
                        .append(email.getSubjectValue())
                        .append(" ")
                        .append(email.getAttachmentFileName())
                        .toString());
                    }
                }
            }
        }
    }


    /**
     * Validation and both menu pushes run on a pool thread, so the handler returns at once and the
     * document's state is read when the task runs, not when the event arrived.
     */
    public void handleDocumentEntityChangedEvent(DocumentEntityChangedEvent event) throws ApplicationException {
        Verify.argument(event != null);
        final DocumentEntity document = event.getDocument();
        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer()
                    .append("DocumentEntityChangedEvent ")
                    .append(document.getId())
                    .toString());
        }
        threadPool.executeAsynchronously(new Runnable()  {
            public void run() {
                validateDocumentState(document);
                pushMenuToEditors(document.getFiles());
                pushMenuToFamilyFiles(document);
            }
        });
    }

    /**
     * The set of document ids must be non-null; this is checked with Verify.state rather than
     * Verify.argument.
     */
    public void handleUpdateLastRatifiedTimestampEvent(UpdateLastRatifiedTimestampEvent event) throws ApplicationException {
        Set docIdSet = event.getDocIdSet();
        Verify.state(docIdSet != null);
        getCommandLibrary().getUpdateLastRatifiedTimestampCommand(event.getDocIdSet()).execute();
    }

    /**
     * Pushes the menu to files of the same document family, excluding files of the document
     * itself. Example: master M with alternates A and B, event for A, A not the master. The list
     * is M's and B's files minus A's files; M's own files are only added when the event's document
     * is not the master. A document with no master pushes nothing.
     */
    private void pushMenuToFamilyFiles(DocumentEntity document) {
        Verify.argument(document != null);
        List handledFiles = document.getFiles();
        DocumentEntity masterDocument = document.getMaster();
        if (masterDocument != null) {
            List files = new ArrayList();
            // If this is not the master, include the master's files.
            if (!document.isMaster()) {
                // When the document is the master, the master's files are its own files, which
                // removeAll would strip anyway, so they are not added.
                files.addAll(masterDocument.getFiles());
            }
            // Push menu to all other alternates.
            List alternateDocuments = masterDocument.getAlternates();
            for (Iterator alternateIterator = alternateDocuments.iterator(); alternateIterator.hasNext();) {
                DocumentEntity alternateDocument = (DocumentEntity) alternateIterator.next();
                // Skip the document itself; its files are handled already.
                if (!ObjectUtils.equals(document, alternateDocument)) {
                    files.addAll(alternateDocument.getFiles());
                }
            }
            // removeAll relies on equals of the file objects and drops every occurrence, including
            // files added twice by different family members.
            files.removeAll(handledFiles);         // Get rid of files we have already handled.
            pushMenuToEditors(files);
        }
    }

    /**
     * Returns without work when no IntegrationService is registered; items that are not
     * OsFileEntity, DocumentFile or File are ignored.
     */
    public void pushMenuToEditors(Collection files) {
        if( !context.containsService(IntegrationService.class) ) {
            return;
        }
        IntegrationService integrationService = (IntegrationService) context.getService(IntegrationService.class);
        // These asserts only run when assertions are enabled in the JVM.
        assert(integrationService != null);
        DocumentFileStore documentFileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
        assert(documentFileStore != null);

        /**
         * Notice that we only push the menu to an editor if there is a local file open in the
         * editor.
         */
        for ( Iterator i = files.iterator(); i.hasNext(); ) {

            Object object = i.next();
            File file = null;
            if( object instanceof OsFileEntity ){
                file = ((OsFileEntity)object).getFile();
            }
            else if( object instanceof DocumentFile ){
                file = ((DocumentFile)object).getFile();
            }
            else if( object instanceof File ){
                file = (File)object;
            }
            // A push happens only for a file that exists and that the DocumentFileStore reports as
            // open, so closed or deleted files from the collection are skipped.
            if ( file != null && file.exists() && documentFileStore.isFileOpen(file)) {
                try {
                  if (logger.isDebugEnabled()) logger.debug(new StringBuffer()
                      .append(pushMenuCount++)
                      .append(" Push menu to editor for ")
                      .append(file.getAbsolutePath())
                      .toString());
                    integrationService.pushMenuToEditors( file );
                } catch(IOException e) {
                    logger.error("an exception occurred while pushing menu to editor",e);
                }catch (AIException e) {
                    logger.error("an exception occurred while pushing menu to editor",e);
                }
            }
        }
    }

    /**
     * Pushes to every file the store reports as open; the same existence and open checks are
     * applied again per file.
     */
    public void pushMenuToEditors() {
        DocumentFileStore documentFileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
        pushMenuToEditors(documentFileStore.getOpenFiles());
    }

    /**
     * The pool is created before registering with the event bus, so an event delivered right after
     * registration already finds a pool to submit work to.
     */
    protected void doStart() {
        super.doStart();
        int numThreads = context.getInt(THREAD_COUNT_KEY, 1);
        threadPool = new ThreadPoolImpl("ICE: ApplicationEventConsumer ThreadPool Worker:", numThreads);
        context.getEventBus().register(this);
        assert(context.getEventBus().isRegistered(this));
        assert(threadPool != null);
    }

    /**
     * Unregistering first stops new events from arriving before the pool is cancelled, then the
     * parent class finishes its own pre-stop steps.
     */
    protected void doPreStop() {
        context.getEventBus().unregister(this);
        threadPool.cancel();
        super.doPreStop();
    }

    /**
     * Returns ApplicationEventConsumer.class itself, so a subclass is registered under the same
     * key.
     */
    public Class getRegistrationKey() {
        return ApplicationEventConsumer.class;
    }

}
