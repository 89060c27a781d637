package com.jalteza.domain.document;

import com.jalteza.domain.entity.CategoryEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Represents a version in the application world.
 */
public interface VersionEntity extends CategoryEntity
{

    /**
     * Adds a child version.
     */
    void addChild(VersionEntity childVersion);

    /**
     * Establishes a derived version relationship between this version (contributor) and the provided derived version.
     */
    public RelatedVersionEntity addDerivedVersion(VersionEntity derivedVersion);

    /**
     * Adds the file to the list of files of this version.
     */
    void addFile(FileEntity file);

    /**
     * Removes the file from the list of files of this version.
     */
    void removeFile(FileEntity file);

    /**
     * "Moves" the file to a different version.
     */
    void moveFile(FileEntity file);

    /**
     *  Returns the identity of the version author.
     *  @return the author {@link IdentityEntity}
     */
    public IdentityEntity getAuthor();

    /**
     *  Returns the identifier of the author of the version.
     */
    public Identifier getAuthorId();

    /**
     * Returns whether the server provided a display name for the version author.
     */
    public boolean hasAuthorDisplayName();

    /**
     * Returns all entities related to the version that fall under the specified category. For
     * example this could return all os files related to the version.
     */
    public List getCategoryFiles(String fileType);

    /**
     * Returns the immediate children of the version i.e. the version(s) derived directly from
     * this version.
     */
    List getChildren();

    /**
     * Returns the RelatedVersion objects for the versions this version is derived from.
     */
    public List getContributorRelatedVersions();

    /**
     * Returns the list of contributor versions of this version. Unlike getContributorRelatedVersions,
     * this returns versions rather than RelatedVersion objects.
     */
    public List getContributorVersions();

    /**
     * Returns the RelatedVersion objects for the versions derived from this version.
     */
    public List getDerivedRelatedVersions();

    /**
     * Returns the list of the derived versions of this version. Unlike getDerivedRelatedVersions,
     * this returns versions rather than RelatedVersion objects.
     */
    public List getDerivedVersions();

    /**
     * Returns the Document that this version relates to.
     */
    public DocumentEntity getDocument();

    /**
     * Returns the id of the document for this version.
     */
    public Identifier getDocumentId();

    /**
     * getFiles, getOsFiles and getEmails return raw Lists, so callers cast the elements
     * themselves.
     */
    public List getFiles();

    public List getOsFiles();

    public List getEmails();

    public FileEntity getFileEntityForDisplay();

    /** Returns the parent version. */
    VersionEntity getParent();

    /**
     * Returns the identifier of this version's parent version.
     */
    public Identifier getParentId();

    /**
     * Returns the predecessor version of this version.
     */
    public VersionEntity getPredecessor();

    /**
     * Returns the identifier of this version's predecessor.
     */
    public Identifier getPredecessorId();

    /**
     * Returns the preferred child of the version.
     */
    VersionEntity getPreferredChild();

    /**
     * Sets the preferred child of the version.
     */
    public void setPreferredChild(VersionEntity version);

    /**
     * Returns the ratification status of the version.
     */
    public String getRatificationStatus();

    /**
     * Returns the version sequence, ie for nth version of the doc this is the value of n.
     * @return the version sequence for this version.
     */
    public int getSequence();


    /**
     * Determines if the version has been seen by the user
     */
    public boolean hasBeenSeen();

    /**
     * Sets whether the version has been seen by the user
     */
    public void setHasBeenSeen(boolean seen);

    /**
     * Determines if the version is available.
     */
    public boolean isAvailable();

    /**
     * Determines if the version is reachable.
     */
    public boolean isReachable();


    /**
     * Determines if the version is visible.
     */
    public boolean isVisible();

    /**
     * getVisible, getAvailable and getBackup return raw Lists. selectBackup picks a single file
     * for viewing.
     */
    public List getVisible();

    public List getAvailable();

    public List getBackup();

    /**
     * Selects the backup file to view in an application.
     * @return file to view in an application
     */
    public FileEntity selectBackup();

    public boolean isPeripheralVisionNode();

    public boolean isAcknowledged();

    public boolean isAcknowledgedAvailable();

    public void acknowledge(boolean acknowledged);

    public boolean hasFiles();

    public boolean hasEmails();

    /**
     * isNotRatified, isRatified, isRatifiedByFile and isRatifiedByServer all read the status set
     * by the three setRatificationStatus methods.
     */
    public boolean isNotRatified();

    public boolean isPreferred();

    public boolean isPreserved();

    public boolean containsTemporaryFile();

    public boolean containsDeletedFolderItem();

    public boolean isRatifiedByFile();

    /**
     * MakeMasterManager allows a new version only when the document's latest known version reports
     * true here.
     */
    public boolean isRatifiedByServer();

    /**
     * MakeMasterManager calls this on the latest known version, passing the overwriting version,
     * to decide which prompt to show.
     */
    public boolean isMasterCandidateByDescent(VersionEntity version);

    public void setAuthor(IdentityEntity author);

    public void setAuthorId(Identifier identifier);

    public void setDocument(DocumentEntity document);

    public void setDocumentId(Identifier identifier);

    public void setParent(VersionEntity parentVersion);

    public void setParentId(Identifier identifier);

    /**
     * Sets whether this version is on the preferred branch.
     */
    public void setPreferred(boolean preferred);

    /**
     * The sequence is n for the nth version of the document, as getSequence describes.
     */
    public void setSequence(int sequence);

    public void setRatificationStatusUnRatified();

    public void setRatificationStatusRatifiedByServer();

    public void setRatificationStatusRatifiedByFile();

    public boolean isRatified();

    /**
     * Separate from isRatified: this asks whether this version is the latest ratified one.
     */
    public boolean isLatestRatifiedVersion();

    /**
     * Returns the OS file that should be used if only 1 file is needed for displaying the version.
     */
    public FileEntity getOSFileEntityForDisplay();

    /** Get email file entity that belongs to this version.
     * @return FileEntity */
    public FileEntity getEmailEntityForDisplay();

    public long getSortTimestamp();

    /**
     * The overwritten status flag. setStatusOverwritten changes it.
     */
    public boolean isStatusOverwritten();

    public void setStatusOverwritten(boolean overwritten);

    /**
     * Create a temporary file in the staging directory that is a copy of this version's active file.
     *
     * @param preferredName The name for the staged file, or null to keep the active file's own name.
     * @return The temp file that was created.
     */
    public File stageTempFile(String preferredName) throws IOException, ApplicationException;

    /**
     * Counterpart of stageTempFile used for comparison. It can fail with IOException or
     * ApplicationException.
     */
    public File stageTempFileForCompare(String preferredName) throws IOException, ApplicationException;

    /**
     * True when the version's author is the local identity.
     */
    public boolean isAuthorLocalIdentity();

    public List getUnratifiedVersions();

    public String getReferenceFileName();

    public String getAuthorLabel();

    public String getAuthorShortLabel();

}
