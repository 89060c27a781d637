/*
 * Declares a catalogue of factory methods, each returning a CommandExecutor for one operation and
 * running nothing itself; a caller picks the method, takes the executor and runs it. The
 * operations span tracked files and their versions, registration of the local identity and
 * machine, edit permissions on documents, and ratification records. Many operations come in
 * overloads that accept either a plain java.io.File or a domain entity such as FileEntity,
 * OsFileEntity, VersionEntity or DocumentEntity, so callers can start from a path or from a record
 * already loaded.
 */
package com.jalteza.application.command;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.command.CommandExecutor;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface CommandLibrary {
    /**
     * File-based forms receive a filesystem path; how it maps to stored entities, and what an
     * untracked path yields, is left to the implementation.
     */
    public abstract CommandExecutor getFindDocumentCommand(File file);

    public abstract CommandExecutor getTrackCommand(File file);

    public abstract CommandExecutor getUntrackCommand(File file);

    /**
     * Same operation started from a FileEntity instead of a path.
     */
    public abstract CommandExecutor getUntrackCommand(FileEntity file);

    public abstract CommandExecutor getPreserveCommand(VersionEntity version);

    public abstract CommandExecutor getUnpreserveCommand(VersionEntity version);

    public abstract CommandExecutor getOpenFileCommand(FileEntity file);

    public abstract CommandExecutor getOpenFileCommand(File file);

    public abstract CommandExecutor getIsFileOpenCommand(OsFileEntity osFile);

    public abstract CommandExecutor getFileStateCommand(File fileOrFolder);

    public abstract CommandExecutor getFileStateCommand(OsFileEntity osFile);

    public abstract CommandExecutor getSaveAsUnrelatedCommand(OsFileEntity osFile);

    public abstract CommandExecutor getClearHistoryCommand(OsFileEntity osFile);

    public abstract CommandExecutor getSaveAsRelatedCommand(OsFileEntity osFile);

    /**
     * The two versions are passed as v1 and v2; any meaning of their order is given only by the
     * implementation.
     */
    public abstract CommandExecutor getCompareCommand(VersionEntity v1, VersionEntity v2);

    public abstract CommandExecutor getMakeAlternateCommand(OsFileEntity osFile);

    /**
     * Unlike the single OsFileEntity form, this one pairs a version with a target File.
     */
    public abstract CommandExecutor getMakeAlternateCommand(VersionEntity version, File osFile);

    public abstract CommandExecutor getSaveAsMasterCommand(OsFileEntity osFile);

    public abstract CommandExecutor getMakeMasterCommand(OsFileEntity osFile);

    /**
     * These forms name the master by Identifier rather than by entity; the three-argument form
     * also passes a FileEntity alongside.
     */
    public abstract CommandExecutor getMakeMasterCommand(Identifier masterFileId, File knownAlternateLocation);

    public abstract CommandExecutor getMakeMasterCommand(Identifier masterFileId, File knownAlternateLocation, FileEntity f);

    public abstract CommandExecutor getMakeNewVersionCommand(VersionEntity version, File knownAlternateLocation);

    public abstract CommandExecutor getExistsLocalMachineCommand();

    public abstract CommandExecutor getCreateLocalMachineCommand();

    public abstract CommandExecutor getExistsLocalIdentityCommand();

    /**
     * Credentials arrive as plain Strings; the interface sets no rule on null or empty values.
     */
    public abstract CommandExecutor getRegisterLocalIdentityCommand(String emailAddress, String password);

    public abstract CommandExecutor getRegisterEmailIdentityCommand(String emailAddress);

    public abstract CommandExecutor getFindIdentityCommand(Identifier identityId);

    /**
     * The four-field form carries both the current and the new password; the one-argument form
     * below passes only a new password.
     */
    public abstract CommandExecutor getUpdateLocalIdentityCommand(String emailAddress,
        String displayName,
        String currentPassword,
        String newPassword);

    public abstract CommandExecutor getUpdateLocalIdentityCommand(String newPassword);

    public abstract CommandExecutor getUpdateLocalMachineCommand(String machineName);

    public abstract CommandExecutor getUpdateClientMachineCommand(String machineName);

    public abstract CommandExecutor getIsLocalMachineConfirmedCommand();

    /**
     * identityIds is a raw List, so its element type is not fixed here; the same holds for the
     * list given to getRefreshIdentitiesCommand.
     */
    public abstract CommandExecutor getIsIdentityServerUpdateRequiredCommand(List identityIds);

    public abstract CommandExecutor getDeleteMachineCommand();

    public abstract CommandExecutor getFindIdentityByEmailAddressCommand(String emailAddress);

    public abstract CommandExecutor getReissueEmailChallengeCommand();

    /**
     * A single flag separates the email-change case; its effect is defined only by the
     * implementation.
     */
    public abstract CommandExecutor getRejectEmailChallengeCommand(boolean isEmailChangeChallenge);

    public abstract CommandExecutor getRefreshIdentitiesCommand(List identityIds);

    public abstract CommandExecutor getRefreshLocalIdentityCommand();

    public abstract CommandExecutor getCancelRegisterIdentityCommand();

    public abstract CommandExecutor getFindMachinesCommand();

    public abstract CommandExecutor getFindLocalIdentityCommand();

    public abstract CommandExecutor getFindLocalMachineCommand();

    public abstract CommandExecutor getIsRatifyServerUpdateRequiredCommand();

    /**
     * The no-argument form names no document; this form narrows the request to one document
     * Identifier.
     */
    public abstract CommandExecutor getIsRatifyServerUpdateRequiredCommand(Identifier documentId);

    public abstract CommandExecutor getOpenInWindowsExplorerCommand(FileEntity file);

    /**
     * Permission commands come in pairs taking either a DocumentEntity or an OsFileEntity, so
     * callers can start from a document record or from a file instance.
     */
    public abstract CommandExecutor getOnlyICanEditCommand(DocumentEntity document);

    public abstract CommandExecutor getOnlyICanEditCommand(OsFileEntity osFile);

    public abstract CommandExecutor getEveryoneCanEditCommand(DocumentEntity document);

    public abstract CommandExecutor getEveryoneCanEditCommand(OsFileEntity osFile);

    public abstract CommandExecutor getCanOnlyIEditCommand(OsFileEntity osFile);

    public abstract CommandExecutor getCanOnlyIEditCommand(DocumentEntity document);

    public abstract CommandExecutor getCanEveryoneEditCommand(OsFileEntity osFile);

    public abstract CommandExecutor getFileRemoveCommand(File file);

    public abstract CommandExecutor getFolderMovedCommand(File old, File newLocation);

    /**
     * The long carries the event moment; its unit and clock are not fixed by the interface.
     */
    public abstract CommandExecutor getFileOpenedCommand(DocumentFile documentFile, long time);

    /**
     * preventAdoption is a flag passed along with the event time to the version-event command.
     */
    public abstract CommandExecutor getFileVersionedCommand(DocumentFile documentFile, long eventTime, boolean preventAdoption);

    public abstract CommandExecutor getRegisterCommand(DocumentFile documentFile);

    public abstract CommandExecutor getRegisterCommand(File file);

    /**
     * Immediate variants mirror getRegisterCommand with the same two parameter choices.
     */
    public abstract CommandExecutor getImmediateRegisterCommand(DocumentFile documentFile);

    public abstract CommandExecutor getImmediateRegisterCommand(File file);

    /**
     * FileEntity overload of the path-based remove command declared earlier.
     */
    public abstract CommandExecutor getFileRemoveCommand(FileEntity file);

    public abstract CommandExecutor getIncorporateAlterateIntoMasterCommand(DocumentEntity document);

    public abstract CommandExecutor getAcknowledgeVersionCommand(DocumentFile documentFile);

    public abstract CommandExecutor getIsOnlineCommand();

    /**
     * Written without public abstract, yet interface methods are implicitly both, so it is
     * implemented like every other method here.
     */
    public CommandExecutor getCanEveryoneEditCommand(DocumentEntity document);

    public abstract CommandExecutor getCanLocalIdentityEditCommand(DocumentEntity document);

    public abstract CommandExecutor getRatifyUnratifiedDocumentsCommand();

    /**
     * documentIds is a raw Set, so each id can appear at most once, and its element type is not
     * fixed by the interface.
     */
    public abstract CommandExecutor getUpdateLastRatifiedTimestampCommand(Set documentIds);
}
