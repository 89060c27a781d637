/*
 * Builds command executors for document, edit-permission, registration, ratification, identity and
 * machine operations, each pairing a freshly constructed command with the shared application
 * context and one of two execution strategies. doStart must run before any factory method, because
 * every public getter first checks that the lifecycle is operational, and doStart is where the
 * strategies are created. doStart looks up the unit-of-work manager and the synchronous execution
 * service from the context, then creates a plain WorkStrategyImpl and a RepeatableWorkStrategyImpl
 * backed by that manager. Each factory method fixes which strategy its command type gets, and some
 * also pass the synchronous execution service. Class objects used as service lookup keys are
 * loaded by name once and cached in static fields.
 */
package com.jalteza.application.command;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.command.AcknowledgeVersionCommand;
import com.jalteza.domain.document.command.CanEveryoneEditCommand;
import com.jalteza.domain.document.command.CanLocalIdentityEditCommand;
import com.jalteza.domain.document.command.CanOnlyIEditCommand;
import com.jalteza.domain.document.command.ClearHistoryCommand;
import com.jalteza.domain.document.command.CompareCommand;
import com.jalteza.domain.document.command.EveryoneCanEditCommand;
import com.jalteza.domain.document.command.FileOpenedCommand;
import com.jalteza.domain.document.command.FileRemoveCommand;
import com.jalteza.domain.document.command.FileStateCommand;
import com.jalteza.domain.document.command.FileVersionedCommand;
import com.jalteza.domain.document.command.FindDocumentCommand;
import com.jalteza.domain.document.command.FixVersionCommand;
import com.jalteza.domain.document.command.FolderMovedCommand;
import com.jalteza.domain.document.command.ImmediateRegisterCommand;
import com.jalteza.domain.document.command.IncorporateAlternateIntoMasterCommand;
import com.jalteza.domain.document.command.IsFileOpenCommand;
import com.jalteza.domain.document.command.IsRatifyServerUpdateRequiredCommand;
import com.jalteza.domain.document.command.MakeAlternateCommand;
import com.jalteza.domain.document.command.MakeMasterCommand;
import com.jalteza.domain.document.command.MakeNewVersionCommand;
import com.jalteza.domain.document.command.OnlyICanEditCommand;
import com.jalteza.domain.document.command.OpenFileCommand;
import com.jalteza.domain.document.command.OpenInWindowsExplorerCommand;
import com.jalteza.domain.document.command.PreserveCommand;
import com.jalteza.domain.document.command.RatifyCommand;
import com.jalteza.domain.document.command.RegisterCommand;
import com.jalteza.domain.document.command.SaveAsMasterCommand;
import com.jalteza.domain.document.command.SaveAsRelatedCommand;
import com.jalteza.domain.document.command.SaveAsUnrelatedCommand;
import com.jalteza.domain.document.command.TrackCommand;
import com.jalteza.domain.document.command.UnpreserveCommand;
import com.jalteza.domain.document.command.UntrackCommand;
import com.jalteza.domain.document.command.UpdateLastRatifiedTimestampCommand;
import com.jalteza.domain.document.command.UpdateServerCommand;
import com.jalteza.domain.document.command.UpdateVersionDescriptorCommand;
import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.identity.command.CancelRegisterIdentityCommand;
import com.jalteza.domain.identity.command.CreateLocalMachineCommand;
import com.jalteza.domain.identity.command.ExistsLocalIdentityCommand;
import com.jalteza.domain.identity.command.ExistsLocalMachineCommand;
import com.jalteza.domain.identity.command.FindIdentityByEmailAddressCommand;
import com.jalteza.domain.identity.command.FindIdentityCommand;
import com.jalteza.domain.identity.command.FindLocalIdentityCommand;
import com.jalteza.domain.identity.command.FindLocalMachineCommand;
import com.jalteza.domain.identity.command.FindMachinesCommand;
import com.jalteza.domain.identity.command.IsIdentityServerUpdateRequiredCommand;
import com.jalteza.domain.identity.command.IsLocalMachineConfirmedCommand;
import com.jalteza.domain.identity.command.RefreshIdentitiesCommand;
import com.jalteza.domain.identity.command.RefreshLocalIdentityCommand;
import com.jalteza.domain.identity.command.RegisterEmailIdentityCommand;
import com.jalteza.domain.identity.command.RegisterLocalIdentityCommand;
import com.jalteza.domain.identity.command.ReissueEmailChallengeCommand;
import com.jalteza.domain.identity.command.RejectEmailChallengeCommand;
import com.jalteza.domain.identity.command.UnregisterMachineCommand;
import com.jalteza.domain.identity.command.UpdateClientMachineCommand;
import com.jalteza.domain.identity.command.UpdateLocalIdentityCommand;
import com.jalteza.domain.identity.command.UpdateLocalMachineCommand;
import com.jalteza.domain.monitor.IsOnlineCommand;
import com.jalteza.domain.persistence.work.command.RepeatableWorkStrategyImpl;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.infrastructure.work.command.CommandExecutorImpl;
import com.jalteza.infrastructure.work.command.SynchronousExecutionService;
import com.jalteza.infrastructure.work.command.WorkStrategy;
import com.jalteza.infrastructure.work.command.WorkStrategyImpl;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Extends the managed lifecycle base, which supplies doStart chaining and isOperational; all
 * strategy fields below stay null until doStart runs, so the getters depend on that lifecycle
 * order.
 */
public class CommandLibraryImpl extends ManagedLifeCycleImpl implements CommandLibrary {
  /**
   * Passed as the first argument to every command this class builds and used for service lookups;
   * the constructor guarantees it is non-null.
   */
  private final ApplicationContext context;
  /**
   * Plain strategy, not tied to any unit-of-work manager. It is shared by every executor built
   * with the two-argument constructor that does not take the repeatable strategy.
   */
  private WorkStrategy nonPersistentStrategy;
  /**
   * Repeatable strategy wrapping the unit-of-work manager. It is one instance shared by all
   * executors that use it, and it is replaced on each start.
   */
  private RepeatableWorkStrategyImpl persistenceStrategy;
  /**
   * Obtained from the context in doStart; it is passed as the third executor argument only by the
   * factory methods that use the three-argument form.
   */
  private SynchronousExecutionService synchronousExecutionService;

  public CommandLibraryImpl(ApplicationContext context) {
    // Fails at construction on a null context, so later getService calls and command constructors
    // never see null here.
    Verify.argumentNotNull(context, "context");
    this.context = context;
  }

  /**
   * The parent doStart is called first so the base lifecycle work completes before the services
   * are fetched and the strategies are built.
   */
  protected void doStart() {
    super.doStart();

    // The lookup key is the UnitOfWorkManager interface class, resolved once through loadClass and
    // then reused from the static cache. The manager is not kept in a field; it only feeds the
    // repeatable strategy built below.
    UnitOfWorkManager uowManager = (UnitOfWorkManager)context.getService(unitOfWorkManagerClass != null ? unitOfWorkManagerClass : (unitOfWorkManagerClass = CommandLibraryImpl.loadClass("com.jalteza.infrastructure.work.UnitOfWorkManager")));

    // Same cached-key lookup as above, keyed by the SynchronousExecutionService interface class;
    // the result is kept for the executors that need it.
    synchronousExecutionService = (SynchronousExecutionService)context.getService(synchronousExecutionServiceClass != null ? synchronousExecutionServiceClass : (synchronousExecutionServiceClass = CommandLibraryImpl.loadClass("com.jalteza.infrastructure.work.command.SynchronousExecutionService")));
    // Both strategies are created anew on every start. Executors built before a restart keep
    // references to the earlier instances, because the executor receives the object, not this
    // field.
    nonPersistentStrategy = new WorkStrategyImpl();
    persistenceStrategy = new RepeatableWorkStrategyImpl(uowManager);
  }

  /**
   * Returns the CommandLibrary interface class, not this implementation class. It is loaded by
   * name on first call and cached in commandLibraryClass, so repeated calls return the same Class
   * object.
   */
  public Class getRegistrationKey() {
    return commandLibraryClass != null ? commandLibraryClass : (commandLibraryClass = CommandLibraryImpl.loadClass("com.jalteza.application.command.CommandLibrary"));
  }

  /**
   * Guard called at the top of every public factory method. Without it, a call before doStart
   * would hand a null strategy or null execution service to the executor instead of failing here
   * with a clear message.
   */
  private void verifyOperational() {
    Verify.state(isOperational(), "CommandLibrary is not operational");
  }

  // Edit permission commands

  public CommandExecutor getCanOnlyIEditCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Two-argument executor: command plus plain strategy, with no synchronous execution service.
    // The DocumentEntity overload below builds the same command type with the same strategy.
    return new CommandExecutorImpl(new CanOnlyIEditCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getCanOnlyIEditCommand(DocumentEntity document) {
    verifyOperational();
    return new CommandExecutorImpl(new CanOnlyIEditCommand(context, document), nonPersistentStrategy);
  }

  public CommandExecutor getCanEveryoneEditCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Same pattern as the CanOnlyIEdit pair: the OsFileEntity and DocumentEntity overloads differ
    // only in which constructor of the command they call.
    return new CommandExecutorImpl(new CanEveryoneEditCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getCanEveryoneEditCommand(DocumentEntity document) {
    verifyOperational();
    return new CommandExecutorImpl(new CanEveryoneEditCommand(context, document), nonPersistentStrategy);
  }

  public CommandExecutor getOnlyICanEditCommand(DocumentEntity document) {
    verifyOperational();

    // Unlike the Can* queries above, this command gets the repeatable strategy together with the
    // synchronous execution service, using the three-argument executor form.
    return new CommandExecutorImpl(new OnlyICanEditCommand(context, document), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getOnlyICanEditCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Same command and strategy pair as the DocumentEntity overload above, built from an
    // OsFileEntity instead.
    return new CommandExecutorImpl(new OnlyICanEditCommand(context, osFileEntity), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getEveryoneCanEditCommand(DocumentEntity document) {
    verifyOperational();
    // Mirrors OnlyICanEdit: repeatable strategy plus synchronous execution service, for both the
    // DocumentEntity and the OsFileEntity overloads.
    return new CommandExecutorImpl(new EveryoneCanEditCommand(context, document), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getEveryoneCanEditCommand(OsFileEntity file) {
    verifyOperational();
    return new CommandExecutorImpl(new EveryoneCanEditCommand(context, file), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getCanLocalIdentityEditCommand(DocumentEntity document) {
    verifyOperational();
    // Only a DocumentEntity overload exists for this query; it uses the plain strategy.
    return new CommandExecutorImpl(new CanLocalIdentityEditCommand(context, document), nonPersistentStrategy);
  }

  public CommandExecutor getFindDocumentCommand(File file) {
    verifyOperational();
    // Takes a raw java.io.File and passes it unchanged to the command; any resolution of the file
    // happens inside the command.
    return new CommandExecutorImpl(new FindDocumentCommand(context, file), nonPersistentStrategy);
  }

  public CommandExecutor getTrackCommand(File file) {
    verifyOperational();
    // Tracking uses the plain strategy, whereas both untrack overloads below use the repeatable
    // strategy with the synchronous execution service.
    return new CommandExecutorImpl(new TrackCommand(context, file), nonPersistentStrategy);
  }

  public CommandExecutor getUntrackCommand(File file) {
    verifyOperational();
    // The File and FileEntity overloads build the same command type with identical strategy
    // wiring.
    return new CommandExecutorImpl(new UntrackCommand(context, file), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getUntrackCommand(FileEntity fileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new UntrackCommand(context, fileEntity), persistenceStrategy, synchronousExecutionService);
  }

  /*** Preserve and unpreserve ***/
  public CommandExecutor getPreserveCommand(VersionEntity version) {
    verifyOperational();
    // Repeatable strategy but no synchronous execution service, which is the two-argument form.
    // Unpreserve below is wired the same way.
    return new CommandExecutorImpl(new PreserveCommand(context, version), persistenceStrategy);
  }

  public CommandExecutor getUnpreserveCommand(VersionEntity version) {
    verifyOperational();
    return new CommandExecutorImpl(new UnpreserveCommand(context, version), persistenceStrategy);
  }

  public CommandExecutor getOpenFileCommand(FileEntity file) {
    verifyOperational();
    // Plain strategy. The FileEntity and File overloads differ only in the command constructor
    // they call.
    return new CommandExecutorImpl(new OpenFileCommand(context, file), nonPersistentStrategy);
  }

  public CommandExecutor getOpenFileCommand(File file) {
    verifyOperational();
    return new CommandExecutorImpl(new OpenFileCommand(context, file), nonPersistentStrategy);
  }

  public CommandExecutor getIsFileOpenCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Plain strategy; takes the OsFileEntity, not a File.
    return new CommandExecutorImpl(new IsFileOpenCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getFileStateCommand(File file) {
    verifyOperational();
    // File and OsFileEntity overloads both use the plain strategy.
    return new CommandExecutorImpl(new FileStateCommand(context, file), nonPersistentStrategy);
  }

  public CommandExecutor getFileStateCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new FileStateCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getRatifyUnratifiedDocumentsCommand() {
    verifyOperational();
    // The method name and the command type differ: this builds an UpdateServerCommand with no
    // arguments beyond the context, wired to the repeatable strategy plus the synchronous
    // execution service.
    return new CommandExecutorImpl(new UpdateServerCommand(context), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getSaveAsUnrelatedCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Plain strategy. SaveAsRelated and SaveAsMaster below are wired the same way, while
    // ClearHistory gets the repeatable strategy.
    return new CommandExecutorImpl(new SaveAsUnrelatedCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getClearHistoryCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new ClearHistoryCommand(context, osFileEntity), persistenceStrategy);
  }

  public CommandExecutor getSaveAsRelatedCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new SaveAsRelatedCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getMakeAlternateCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Both MakeAlternate overloads use the repeatable strategy without the synchronous service.
    // This one takes the OsFileEntity alone, and the next takes a version plus a target File.
    return new CommandExecutorImpl(new MakeAlternateCommand(context, osFileEntity), persistenceStrategy);
  }

  public CommandExecutor getMakeAlternateCommand(VersionEntity versionEntity, File file) {
    verifyOperational();
    return new CommandExecutorImpl(new MakeAlternateCommand(context, versionEntity, file), persistenceStrategy);
  }

  public CommandExecutor getCompareCommand(VersionEntity versionA, VersionEntity versionB) {
    verifyOperational();
    // Passes the two versions in the given order, A then B. The plain strategy is used.
    return new CommandExecutorImpl(new CompareCommand(context, versionA, versionB), nonPersistentStrategy);
  }

  public CommandExecutor getSaveAsMasterCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new SaveAsMasterCommand(context, osFileEntity), nonPersistentStrategy);
  }

  public CommandExecutor getMakeMasterCommand(OsFileEntity osFileEntity) {
    verifyOperational();
    // Three MakeMaster overloads share the repeatable strategy without the synchronous service;
    // they differ in whether the document is given as an OsFileEntity or as an Identifier with a
    // File, optionally plus a FileEntity.
    return new CommandExecutorImpl(new MakeMasterCommand(context, osFileEntity), persistenceStrategy);
  }

  public CommandExecutor getMakeMasterCommand(Identifier documentId, File file) {
    verifyOperational();
    return new CommandExecutorImpl(new MakeMasterCommand(context, documentId, file), persistenceStrategy);
  }

  public CommandExecutor getMakeMasterCommand(Identifier documentId, File file, FileEntity fileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new MakeMasterCommand(context, documentId, file, fileEntity), persistenceStrategy);
  }

  public CommandExecutor getMakeNewVersionCommand(VersionEntity versionEntity, File file) {
    verifyOperational();
    // Despite taking a version and a file like MakeAlternate, this command uses the plain
    // strategy.
    return new CommandExecutorImpl(new MakeNewVersionCommand(context, versionEntity, file), nonPersistentStrategy);
  }

  public CommandExecutor getFileRemoveCommand(DocumentFile file) {
    verifyOperational();
    // Three overloads accept a DocumentFile, a File or a FileEntity; all get the repeatable
    // strategy plus the synchronous execution service.
    return new CommandExecutorImpl(new FileRemoveCommand(context, file), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getFileRemoveCommand(File file) {
    verifyOperational();
    return new CommandExecutorImpl(new FileRemoveCommand(context, file), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getFileRemoveCommand(FileEntity fileEntity) {
    verifyOperational();
    return new CommandExecutorImpl(new FileRemoveCommand(context, fileEntity), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getFolderMovedCommand(File oldFolder, File newFolder) {
    verifyOperational();
    // Both folders are passed in old-then-new order; swapping them would reverse the move the
    // command records.
    return new CommandExecutorImpl(new FolderMovedCommand(context, oldFolder, newFolder), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getRegisterCommand(File file) {
    verifyOperational();
    // The DocumentFileStore is looked up from the context on every call, not cached, so the
    // current service registered under that key is used. The File is turned into a DocumentFile
    // before delegating, and the delegate runs the operational check again.
    DocumentFileStore docFileStore = (DocumentFileStore)context.getService(documentFileStoreClass != null ? documentFileStoreClass : (documentFileStoreClass = CommandLibraryImpl.loadClass("com.jalteza.domain.document.documentfile.DocumentFileStore")));
    DocumentFile docFile = docFileStore.createDocumentFile(file);
    return getRegisterCommand(docFile);
  }

  /**
   * Registers a file without preventing adoption.
   */
  public CommandExecutor getRegisterCommand(DocumentFile documentFile) {
    verifyOperational();
    // Defaults preventAdoption to false. For example, getRegisterCommand(file) goes through the
    // File overload, then this one, then the two-argument overload with false.
    return getRegisterCommand(documentFile, false);
  }

  public CommandExecutor getRegisterCommand(DocumentFile documentFile, boolean preventAdoption) {
    verifyOperational();
    // All file-based registration paths end here: RegisterCommand with the repeatable strategy and
    // the synchronous execution service.
    return new CommandExecutorImpl(new RegisterCommand(context, documentFile, preventAdoption), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getRegisterCommand(DocumentEmail documentEmail, VersionDescriptor versionDescriptor) {
    verifyOperational();
    // Email-based registration takes its version descriptor from the caller instead of deriving it
    // from a file; the wiring matches the file path.
    return new CommandExecutorImpl(new RegisterCommand(context, documentEmail, versionDescriptor), persistenceStrategy, synchronousExecutionService);
  }

  // Immediate Register commands

  public CommandExecutor getImmediateRegisterCommand(File file) {
    // Mirrors getRegisterCommand(File): it converts through the looked-up DocumentFileStore, then
    // delegates down to the preventAdoption overload with false.
    verifyOperational();
    DocumentFileStore docFileStore = (DocumentFileStore)context.getService(documentFileStoreClass != null ? documentFileStoreClass : (documentFileStoreClass = CommandLibraryImpl.loadClass("com.jalteza.domain.document.documentfile.DocumentFileStore")));
    DocumentFile docFile = docFileStore.createDocumentFile(file);

    return getImmediateRegisterCommand(docFile);
  }

  public CommandExecutor getImmediateRegisterCommand(DocumentFile documentFile) {
    verifyOperational();
    return getImmediateRegisterCommand(documentFile, false);
  }

  public CommandExecutor getImmediateRegisterCommand(DocumentFile documentFile, boolean preventAdoption) {
    verifyOperational();
    // Unlike RegisterCommand, the immediate variant gets the repeatable strategy without the
    // synchronous execution service; this holds for both the file and the email overloads.
    return new CommandExecutorImpl(new ImmediateRegisterCommand(context, documentFile, preventAdoption), persistenceStrategy);
  }

  public CommandExecutor getImmediateRegisterCommand(DocumentEmail documentEmail, VersionDescriptor versionDescriptor) {
    verifyOperational();
    return new CommandExecutorImpl(new ImmediateRegisterCommand(context, documentEmail, versionDescriptor), persistenceStrategy);
  }

  public CommandExecutor getUpdateLastRatifiedTimestampCommand(Set docIdSet) {
    verifyOperational();
    // The set is raw-typed and passed through unchecked, so its element types and its emptiness
    // are left to the command to handle.
    return new CommandExecutorImpl(new UpdateLastRatifiedTimestampCommand(context, docIdSet), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getFileOpenedCommand(DocumentFile documentFile, long eventTime) {
    verifyOperational();
    // eventTime is a long passed unchanged to the command; no unit or range is checked here.
    return new CommandExecutorImpl(new FileOpenedCommand(context, documentFile, eventTime), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getFileVersionedCommand(DocumentFile documentFile, long eventTime, boolean preventAdoption) {
    verifyOperational();
    // Carries its own preventAdoption flag with no default overload, so the caller always decides
    // adoption for versioned events.
    return new CommandExecutorImpl(new FileVersionedCommand(context, documentFile, eventTime, preventAdoption), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getFixVersionCommand(Identifier documentId) {
    verifyOperational();
    // Repeatable strategy plus the synchronous execution service; documentId is not null-checked
    // here, unlike in getRatifyCommand.
    return new CommandExecutorImpl(new FixVersionCommand(context, documentId), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getUpdateVersionDescriptorCommand(DocumentFile documentFile, VersionDescriptor updatedVersionDescriptor, boolean forceUpdate) {
    verifyOperational();
    // forceUpdate is passed straight to the command. The plain strategy is used even though a
    // descriptor is being updated.
    return new CommandExecutorImpl(new UpdateVersionDescriptorCommand(context, documentFile, updatedVersionDescriptor, forceUpdate), nonPersistentStrategy);
  }

  public CommandExecutor getRatifyCommand(Identifier documentId) {
    verifyOperational();
    // The null check runs after the operational check, so a null id on a stopped library reports
    // the lifecycle failure first.
    Verify.argument(documentId != null, "The docId cannot be null");
    return new CommandExecutorImpl(new RatifyCommand(context, documentId), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getRatifyCommand(List docsToRatify) {
    verifyOperational();
    // Only null is rejected; an empty list still produces an executor. The message says docId even
    // though the argument is a list.
    Verify.argument(docsToRatify != null, "The docId cannot be null");
    return new CommandExecutorImpl(new RatifyCommand(context, docsToRatify), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getExistsLocalMachineCommand() {
    verifyOperational();
    // Identity and machine commands start here; the existence checks use the plain strategy, while
    // creation below uses the repeatable one.
    return new CommandExecutorImpl(new ExistsLocalMachineCommand(context), nonPersistentStrategy);
  }

  public CommandExecutor getCreateLocalMachineCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new CreateLocalMachineCommand(context), persistenceStrategy);
  }

  public CommandExecutor getExistsLocalIdentityCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new ExistsLocalIdentityCommand(context), nonPersistentStrategy);
  }

  public CommandExecutor getRegisterLocalIdentityCommand(String email, String licenseKey) {
    verifyOperational();
    // Both strings go unchanged to the command, with no null or format validation here. Every
    // identity registration and update factory that follows uses the repeatable strategy without
    // the synchronous service.
    return new CommandExecutorImpl(new RegisterLocalIdentityCommand(context, email, licenseKey), persistenceStrategy);
  }

  public CommandExecutor getRegisterEmailIdentityCommand(String email) {
    verifyOperational();
    return new CommandExecutorImpl(new RegisterEmailIdentityCommand(context, email), persistenceStrategy);
  }

  public CommandExecutor getFindIdentityCommand(Identifier id) {
    verifyOperational();
    return new CommandExecutorImpl(new FindIdentityCommand(context, id), persistenceStrategy);
  }

  public CommandExecutor getUpdateLocalIdentityCommand(String email, String licenseKey, String displayName, String shortName) {
    verifyOperational();
    // The full overload sets email, license key, display name and short name; the one-argument
    // overload below calls the command constructor that takes only the license key.
    return new CommandExecutorImpl(new UpdateLocalIdentityCommand(context, email, licenseKey, displayName, shortName), persistenceStrategy);
  }

  public CommandExecutor getUpdateLocalIdentityCommand(String licenseKey) {
    verifyOperational();
    return new CommandExecutorImpl(new UpdateLocalIdentityCommand(context, licenseKey), persistenceStrategy);
  }

  public CommandExecutor getUpdateLocalMachineCommand(String alias) {
    verifyOperational();
    return new CommandExecutorImpl(new UpdateLocalMachineCommand(context, alias), persistenceStrategy);
  }

  public CommandExecutor getUpdateClientMachineCommand(String alias) {
    verifyOperational();
    // Local-machine and client-machine updates both take only an alias and share the repeatable
    // strategy.
    return new CommandExecutorImpl(new UpdateClientMachineCommand(context, alias), persistenceStrategy);

  }

  public CommandExecutor getIsLocalMachineConfirmedCommand() {
    verifyOperational();
    // Although it reads as a yes/no check, this command is wired to the repeatable strategy,
    // unlike the Exists* checks above.
    return new CommandExecutorImpl(new IsLocalMachineConfirmedCommand(context), persistenceStrategy);
  }

  public CommandExecutor getIsIdentityServerUpdateRequiredCommand(List identities) {
    verifyOperational();
    // The raw list of identities is passed unchecked; the plain strategy is used.
    return new CommandExecutorImpl(new IsIdentityServerUpdateRequiredCommand(context, identities), nonPersistentStrategy);
  }

  public CommandExecutor getIsRatifyServerUpdateRequiredCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new IsRatifyServerUpdateRequiredCommand(context), nonPersistentStrategy);
  }


  /**
   * Overload scoped to one document id; unlike getRatifyCommand, it performs no null check on the
   * id.
   */
  public CommandExecutor getIsRatifyServerUpdateRequiredCommand(Identifier docId) {
    verifyOperational();
    return new CommandExecutorImpl(new IsRatifyServerUpdateRequiredCommand(context, docId), nonPersistentStrategy);
  }

  public CommandExecutor getOpenInWindowsExplorerCommand(FileEntity file) {
    verifyOperational();
    return new CommandExecutorImpl(new OpenInWindowsExplorerCommand(context, file), nonPersistentStrategy);
  }

  public CommandExecutor getDeleteMachineCommand() {
    verifyOperational();
    // The method name says delete, but it builds an UnregisterMachineCommand with the repeatable
    // strategy.
    return new CommandExecutorImpl(new UnregisterMachineCommand(context), persistenceStrategy);
  }

  public CommandExecutor getFindIdentityByEmailAddressCommand(String email) {
    verifyOperational();
    // The email is not validated here. Lookup by email uses the repeatable strategy, while the
    // local identity and machine lookups below use the plain one.
    return new CommandExecutorImpl(new FindIdentityByEmailAddressCommand(context, email), persistenceStrategy);
  }

  public CommandExecutor getReissueEmailChallengeCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new ReissueEmailChallengeCommand(context), nonPersistentStrategy);
  }

  public CommandExecutor getRejectEmailChallengeCommand(boolean isEmailChangeChallenge) {
    verifyOperational();
    // The boolean selects which kind of challenge is rejected; it is forwarded to the command
    // unchanged.
    return new CommandExecutorImpl(new RejectEmailChallengeCommand(context, isEmailChangeChallenge), nonPersistentStrategy);
  }

  public CommandExecutor getRefreshIdentitiesCommand(List identityIds) {
    verifyOperational();
    // Raw list of identity ids, forwarded unchecked; the repeatable strategy is used.
    return new CommandExecutorImpl(new RefreshIdentitiesCommand(context, identityIds), persistenceStrategy);
  }

  public CommandExecutor getRefreshLocalIdentityCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new RefreshLocalIdentityCommand(context), persistenceStrategy);
  }

  public CommandExecutor getCancelRegisterIdentityCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new CancelRegisterIdentityCommand(context), persistenceStrategy);
  }

  public CommandExecutor getFindMachinesCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new FindMachinesCommand(context), persistenceStrategy);
  }

  public CommandExecutor getFindLocalIdentityCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new FindLocalIdentityCommand(context), nonPersistentStrategy);
  }

  public CommandExecutor getFindLocalMachineCommand() {
    verifyOperational();
    return new CommandExecutorImpl(new FindLocalMachineCommand(context), nonPersistentStrategy);
  }

  /**
   * Builds IncorporateAlternateIntoMasterCommand.
   */
  public CommandExecutor getIncorporateAlterateIntoMasterCommand(DocumentEntity document) {
    verifyOperational();
    // Plain strategy, built from the DocumentEntity alone.
    return new CommandExecutorImpl(new IncorporateAlternateIntoMasterCommand(context, document), nonPersistentStrategy);
  }

  public CommandExecutor getAcknowledgeVersionCommand(DocumentFile documentFile) {
    verifyOperational();
    // Repeatable strategy plus the synchronous execution service, matching the other DocumentFile
    // event commands such as FileOpened.
    return new CommandExecutorImpl(new AcknowledgeVersionCommand(context, documentFile), persistenceStrategy, synchronousExecutionService);
  }

  public CommandExecutor getIsOnlineCommand() {
    verifyOperational();
    // Connectivity check wired to the plain strategy, like the other Is* queries that take no
    // identity list.
    return new CommandExecutorImpl(new IsOnlineCommand(context), nonPersistentStrategy);
  }

  // Lazily loaded class objects used as service lookup keys
  static Class unitOfWorkManagerClass;
  /**
   * Static, so the cache is shared by all instances. Each field starts null and is filled on first
   * use through loadClass, then reused.
   */
  static Class synchronousExecutionServiceClass;

  static Class commandLibraryClass;

  /**
   * Used only by the two File-to-DocumentFile conversions in the Register and ImmediateRegister
   * factories.
   */
  static Class documentFileStoreClass;

  /**
   * Resolves a class by its fully qualified name with Class.forName. The checked
   * ClassNotFoundException becomes a NoClassDefFoundError carrying the original as its cause, so
   * callers need no checked-exception handling, and a missing class fails with an Error at the
   * first lookup.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
