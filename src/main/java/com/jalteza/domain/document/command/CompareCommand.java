/*
 * Compares two versions of a document. It stages a temporary copy of each version, strips
 * review-cycle custom properties from both copies, and hands them to the first copy's document
 * file compare together with redline properties. The redline properties come from one version's
 * descriptor, turned into a new version with the other version added as a contributor. Which
 * version supplies the descriptor depends on the versionsSwapped flag set in the constructor. The
 * static helpers build the A/B author labels, pick the display name for the staged copy, and edit
 * compound-document user properties through Win32.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.StageFileException;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.integration.internal.AIException;
import com.jalteza.infrastructure.integration.internal.AITimeoutException;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CompareCommand extends DocumentCommandImpl
{
    private static final Logger logger = Logger.getLogger(CompareCommand.class);
    /**
     * Custom property names that removeMSMergeProperties looks for and overwrites in each staged
     * copy before the compare.
     */
    private static final String [] msReviewCustomProperties =
    {
            "_ReviewCycleID",
            "_AdHocReviewCycleID",
            "_TentativeReviewCycleID",
            "_NewReviewCycle",
            "_EmailSubject",
            "_EmailAuthor",
            "_AuthorEmail",
            "_EmailAuthorDisplayName",
            "_AuthorEmailDisplayName",
            "_EmailEntryID",
            "_EmailStoreID",
            "_ReviewingToolsShownOnce"
    };

    /**
     * True when versionB is the document's latest known master; the redline descriptor is then
     * built from B with A as contributor, instead of the reverse.
     */
    private boolean versionsSwapped = false;

    private VersionEntity versionA;
    private VersionEntity versionB;

    public CompareCommand(
            Context context,
            VersionEntity versionA,
            VersionEntity versionB)
    {
        super(context);
        Verify.argument(versionA != null);
        Verify.argument(versionB != null);

        // When versionB is the latest known master version, the roles of the
        // versions are swapped for the redline properties
        if(versionB.getDocument().isVersionLatestKnownMaster(versionB))
            versionsSwapped = true;
        this.versionA = versionA;
        this.versionB = versionB;
    }

    public Object execute() throws ApplicationException
    {
        File fileA = null;
        File fileB = null;

        try
        {
            // Each label is a two-element array of display name and initials. It falls back to
            // generic A or B resources when the author or the author's name is missing.
            String [] fileAModified = getAuthorName(versionA.getAuthor(), 0 /* 0 for "A" */);
            String [] fileBModified = getAuthorName(versionB.getAuthor(), 1 /* 1 for "B" */);
            // The name comes from version A but is passed to versionB's staging, while A is staged
            // with null. The name itself is null when A's display file entity is archived.
            String originalFileName = getPreferredName(versionA);

            fileB = versionB.stageTempFileForCompare(originalFileName);
            fileA = versionA.stageTempFileForCompare(null);

            // Both staged copies must exist. Otherwise the compare stops with a StageFileException
            // carrying NO_FILE_FAILURE.
            if (fileA == null || ! fileA.exists() || fileB == null || ! fileB.exists())
                throw new StageFileException(
                        "Unable to stage one or both of the operands for the compare command", StageFileException.NO_FILE_FAILURE);

            // Remove the MS-specific review/merge properties from both files before comparing
            removeMSMergeProperties(fileA.getAbsolutePath());
            removeMSMergeProperties(fileB.getAbsolutePath());

            // Mark the staging files for deletion on exit
            fileA.deleteOnExit();
            // deleteOnExit removes the copies only when the JVM exits normally; nothing in this
            // method deletes them sooner.
            fileB.deleteOnExit();

            // Open files needed for compare
            DocumentFileStore fileStore = (DocumentFileStore) context.getService(DocumentFileStore.class);
            // The document files wrap the staged copies; their descriptors are read next and then
            // cleared.
            DocumentFile dfA = fileStore.createDocumentFile(fileA);
            DocumentFile dfB = fileStore.createDocumentFile(fileB);

            // Get version descriptors for the versions to compare
            VersionDescriptor versionDescriptorA = dfA.getVersionDescriptor();
            VersionDescriptor versionDescriptorB = dfB.getVersionDescriptor();

            // Each combined descriptor pairs the version entity with the descriptor read from its
            // own staged copy.
            VersionDescriptor verADesc = new VersionDescriptor(versionA, versionDescriptorA);
            VersionDescriptor verBDesc = new VersionDescriptor(versionB, versionDescriptorB);

            if(verADesc == null || verBDesc == null)
                throw new ApplicationException("Unable to retrieve version descriptor for one of the versions");

            // Prevent version descriptors from being stored on files
            dfA.setVersionDescriptor(null);
            dfB.setVersionDescriptor(null);

            // Create a version descriptor for use as redline properties during compare
            Properties verDescProperties;

            // Example: comparing an older A with the latest master B sets versionsSwapped, so B's
            // descriptor becomes a new version under B's author id with A as contributor.
            // Otherwise A's descriptor is used, with B as contributor.
            if(versionsSwapped)
            {
                verBDesc.makeNewVersion((DomainContext)context.getContext(DomainContext.class), verBDesc.getAuthorId());
                verBDesc.addContributor(versionA);

                verDescProperties = verBDesc.getAsProperties();
            }
            else
            {
                verADesc.makeNewVersion((DomainContext)context.getContext(DomainContext.class), verADesc.getAuthorId());
                verADesc.addContributor(versionB);

                verDescProperties = verADesc.getAsProperties();
            }

            // Perform compare for A2B using the version properties built above as the
            // redline info passed in the compare

            dfA.compare(fileA.getAbsolutePath(), fileAModified[0], fileAModified[1],
                        fileB.getAbsolutePath(), fileBModified[0], fileBModified[1],
                        verDescProperties);    // use descriptor from (A | B) with Contributor info added
        }
        catch(AITimeoutException e)
        {
            // A timeout is only logged, so execute still returns null. Other AI failures and I/O
            // errors are wrapped in ApplicationException.
            logger.warn("Timed out waiting to execute the compare command");
        }
        catch(AIException e)
        {
            throw new ApplicationException(e);
        }
        catch(IOException e)
        {
            throw new ApplicationException(e);
        }
        return null;
    }

    /**
     * whichIndex must be 0 or 1 and selects the A or B resources. Example: an author with a
     * display name and index 1 gets that name plus the compare.author.name.append.B resource, with
     * the author's short name as initials.
     */
    static String[] getAuthorName(IdentityEntity author, int whichIndex)
    {
        String [] whichModifiedChars = { "A", "B" };

        Verify.argument(whichIndex < whichModifiedChars.length && whichIndex >= 0);

        String modifiedFileName = null;
        String modifiedInitials = null;

        if (author != null)
        {
            modifiedFileName = author.getDisplayName();

            // Append the A/B suffix to the display name
            if (modifiedFileName != null && modifiedFileName.length() > 0)
                modifiedFileName += Resources.getString("compare.author.name.append." + whichModifiedChars[whichIndex]);

            modifiedInitials = author.getShortName();
        }

        // Fall back to the generic name and initials when no name is available
        if (modifiedFileName == null || modifiedFileName.length() == 0)
        {
            String resourceKey = "compare.author.name.generic." + whichModifiedChars[whichIndex];
            String initialsKey = "compare.author.initials." + whichModifiedChars[whichIndex];
            modifiedFileName = Resources.getString(resourceKey);
            modifiedInitials = Resources.getString(initialsKey);
        }

        return new String [] { modifiedFileName, modifiedInitials };
    }

    /**
     * Returns the display file entity's name, or null when that entity is archived. The display
     * file entity must be non-null, since it is dereferenced without a check.
     */
    static String getPreferredName(VersionEntity versionEntity)
    {
        assert versionEntity != null;

        String storedName = null;

        // Needed for getting correct version A display name for the compare operation
        FileEntity fileEntityForName = versionEntity.getFileEntityForDisplay();

        // If the file for the baseline is in the archive, don't use it (use default name for display)

        if (! fileEntityForName.isCategoryArchived())
            storedName = fileEntityForName.getName();

        return storedName;
    }

    /**
     * Reads the user properties of the compound document at filePath and sets each listed review
     * property to a marker value. The set is written back only if at least one listed name was
     * already present. Any negative Win32 result throws ApplicationException: one specific code
     * gets a format message, and all others get the system message.
     */
    static void removeMSMergeProperties(String filePath) throws ApplicationException
    {
        Win32 win32 = new Win32Impl();
        Properties props = new Properties();

        int result = win32.getCompoundDocumentUserProperties(filePath, props, false);

        if (result < 0)
        {
            if (result == -2147286960)
                throw new ApplicationException("Format not supported (bad extension?): " + filePath);
            else
                throw new ApplicationException(win32.getSystemMessage(result, filePath));
        }

        boolean propsChanged = false;

        for (int i = 0; i < msReviewCustomProperties.length; ++i)
        {
            // Properties.setProperty returns the previous value, so a non-null result means the
            // property already existed in the file.
            Object o = props.setProperty(msReviewCustomProperties[i], "##DEL##");
            if(o != null)
                propsChanged = true;
        }

        // Skipping the write when nothing matched leaves files that carry none of the review
        // properties untouched.
        if(! propsChanged)
            return;

        result = win32.setCompoundDocumentUserProperties(filePath, props);

        if (result < 0)
        {
            if (result == -2147286960)
                throw new ApplicationException("Format not supported (bad extension?): " + filePath);
            else
                throw new ApplicationException(win32.getSystemMessage(result, filePath));
        }
    }
}
