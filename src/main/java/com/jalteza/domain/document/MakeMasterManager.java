package com.jalteza.domain.document;

import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.MakeMasterEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.DecisionTable;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Decides whether a version or doc relationship should be made between documents when a file
 * is overwritten, and dispatches the matching event; also known as Make Master.
 */
public class MakeMasterManager
{
    private static final Logger logger = Logger.getLogger( MakeMasterManager.class );

    /**
     * Named inputs for the decision tables, so each row reads as a pair of positions rather than
     * bare true/false values.
     */
    private static final boolean LATEST = true;
    private static final boolean OLDER = false;

    /**
     * NONE and AUTO_ADOPT are compared with equals in sendMakeMasterEvent. Every other table
     * output is a resource key for the prompt passed to the event.
     */
    private static final String NONE = "NONE";
    private static final String AUTO_ADOPT = "AUTO-ADOPT";

    /**
     * Each table's width must match the length of the input arrays built in sendMakeMasterEvent:
     * two inputs for the same-document and same-family tables, one for the others.
     */
    private static final DecisionTable sameDocTable = new DecisionTable( 2 );
    private static final DecisionTable sameFamilyTable = new DecisionTable( 2 );
    private static final DecisionTable differentFamilyTable = new DecisionTable( 1 );
    private static final DecisionTable untrackedTable = new DecisionTable( 1 );

    static
    {
        // Rows read {overwritten is latest, overwriting is latest}. Within one document, only
        // replacing the latest version with an older one adopts automatically.
        sameDocTable.addRow( new boolean[]{ LATEST, LATEST }, NONE );
        sameDocTable.addRow( new boolean[]{ LATEST, OLDER }, AUTO_ADOPT );
        sameDocTable.addRow( new boolean[]{ OLDER, LATEST }, NONE );
        sameDocTable.addRow( new boolean[]{ OLDER, OLDER }, NONE );

        // Here the second input is whether the overwriting version descends from the document's
        // latest known version, not whether it is latest.
        sameFamilyTable.addRow( new boolean[]{ LATEST, LATEST }, AUTO_ADOPT );
        sameFamilyTable.addRow( new boolean[]{ LATEST, OLDER }, "docrelationship.latest.descendold.prompt" );
        sameFamilyTable.addRow( new boolean[]{ OLDER, LATEST }, "docrelationship.old.descendlatest.prompt" );
        sameFamilyTable.addRow( new boolean[]{ OLDER, OLDER }, "docrelationship.old.descendold.prompt" );

        differentFamilyTable.addRow( new boolean[]{ LATEST }, "docrelationship.latest.difflineage.prompt" );
        differentFamilyTable.addRow( new boolean[]{ OLDER }, "docrelationship.old.difflineage.prompt" );

        untrackedTable.addRow( new boolean[]{ LATEST }, "docrelationship.latest.unstamped.prompt" );
        untrackedTable.addRow( new boolean[]{ OLDER }, "docrelationship.old.unstamped.prompt" );
    }

    private VersionEntity overwrittenVersion;
    private VersionEntity overwritingVersion;
    private MakeMasterFileInfo overwrittenFile;
    private MakeMasterFileInfo overwritingFile;

    /**
     * Creates a new instance which covers potential Make Master checks and actions for the
     * file specified by overwrittenFile being overwritten by the file specified by
     * overwritingFile.
     *
     * @param overwrittenFile The details of the file in the document overwritten by the
     * file specified by overwritingFile.
     * @param overwritingFile The details of the file overwriting the file specified by
     * overwrittenFile.
     */
    public MakeMasterManager(MakeMasterFileInfo overwrittenFile, MakeMasterFileInfo overwritingFile)
    {
        Verify.argument( overwrittenFile != null, "overwrittenFile cannot be null." );
        Verify.argument( overwritingFile != null, "overwritingFile cannot be null" );

        this.overwrittenFile = overwrittenFile;
        this.overwritingFile = overwritingFile;

        // Both versions are cached once. sendMakeMasterEvent allows overwritingVersion to be null
        // but always reads overwrittenVersion's id and document.
        this.overwrittenVersion = overwrittenFile.getVersion();
        this.overwritingVersion = overwritingFile.getVersion();

    }

    /**
     * Determines whether a Doc Relationship should be created and if so sends the
     * appropriate MakeMasterEvent.
     *
     * Nothing is sent for temporary files, for files of the same version, when the overwritten
     * document is not a master, or when the local user may not create the next version (the
     * user must be able to edit the document and its latest known version must be ratified
     * by the server). Otherwise the decision tables select either automatic adoption or the
     * prompt to show, depending on whether the files are untracked, in the same document,
     * in the same family or in different families.
     *
     * @param context the context to use
     * @param docFile The file that can trigger Relationship creation.
     * @return Whether a MakeMasterEvent was dispatched.
     */
    public boolean sendMakeMasterEvent(Context context, DocumentFile docFile)
    {
        Verify.argument( context != null, "context cannot be null." );
        Verify.argument( docFile != null, "docFile cannot be null." );

        // action stays NONE unless a table supplies another value.
        String action = NONE;

        if (docFile.isTemporary())
        {
            action = NONE;
        }
        else if (overwritingVersion != null && overwritingVersion.getId().equals( overwrittenVersion.getId() ))
        {
            // No need to show make master for a twin of the same version
            // If the file being added/overwritten is already part of the same doc version, don't show make master.
            // this is to catch cases that arise during dragging into a version. The sequence works like this:
            // 1. browse to folder in the window and are re-dragged in -- we now have overwritten and overwriting file
            // on the same version id.
            // 2. documentFileObserver gets notified of this and raises MakeMaster.
            // This check prevents that
            action = NONE;
        }
        else if (! isMaster( overwrittenVersion ))
        {
            action = NONE;
        }
        else if (! isEligibleToCreateNextVersion( context, overwrittenVersion ))
        {
            action = NONE;
        }
        else if (!overwritingFile.isTracked()){
            // An untracked file has no version position of its own, so only the overwritten
            // version's position is used.
            action = (String) untrackedTable.getOutput( new boolean[]{ isLatest( overwrittenVersion ) } );
        }
        else if (isSameDocument( overwrittenVersion, overwritingVersion ))
        {
            logger.debug("SAME DOC: overwritten version ="+overwrittenVersion.getId().toString());
            logger.debug("SAME DOC: overwritten version sequence # ="+overwrittenVersion.getSequence());
            logger.debug("SAME DOC: overwriting version ="+overwritingVersion.getId().toString());
            logger.debug("SAME DOC: overwriting version sequence # ="+overwritingVersion.getSequence());
            logger.debug("SAME DOC: overwriting parent id = "+overwritingVersion.getParentId());

            action = (String)sameDocTable.getOutput(new boolean[] {isLatest(overwrittenVersion), isLatest(overwritingVersion)});
        }
        else if (isSameFamily( overwrittenVersion, overwritingVersion ))
        {
            action = (String)sameFamilyTable.getOutput( new boolean[]{isLatest(overwrittenVersion),  isDescendedFromLatest(overwritingVersion)});
        }
        else
        {
            action = (String)differentFamilyTable.getOutput( new boolean[]{isLatest(overwrittenVersion)});
        }

        // NONE means no event is sent, and the caller gets false.
        if (action.equals( NONE ))
        {
            return false;
        }

        MakeMasterEvent event;
        // AUTO_ADOPT uses the constructor without a prompt key. Any other action is passed on as
        // the prompt key.
        if (action.equals( AUTO_ADOPT ))
        {
            event = new MakeMasterEvent( context, overwrittenFile, overwritingFile );
        }
        else
        {
            event = new MakeMasterEvent( context, overwrittenFile, overwritingFile, action );
        }

        // true means the event was dispatched, not that it has been handled.
        event.dispatchAsynchronously();
        return true;
    }

    /**
     * Callers pass the overwritten version first.
     */
    private boolean isSameFamily(VersionEntity overwrittenVersion, VersionEntity overwritingVersion)
    {
        return getDocument( overwritingVersion ).isSameExtendedFamily( getDocument( overwrittenVersion ) );
    }

    private boolean isSameDocument(VersionEntity overwrittenVersion, VersionEntity overwritingVersion)
    {
        return getDocument( overwritingVersion ).equals( getDocument( overwrittenVersion ) );
    }

    /**
     * The result is always judged against the latest known version of the overwritten version's
     * document.
     */
    private boolean isDescendedFromLatest(VersionEntity version)
    {
        return getDocument( overwrittenVersion ).getLatestKnownVersion().isMasterCandidateByDescent( version );
    }

    /**
     * Example: if the overwritten version V is the latest known, a version whose parent id is V
     * counts as latest even though its document does not list it as latest.
     */
    private boolean isLatest(VersionEntity version)
    {
        // overwrittenVersion is the latest known version and the given version is its direct child
        if (getDocument(overwrittenVersion).isVersionLatestKnown(overwrittenVersion) &&  overwrittenVersion.getId().equals(version.getParentId())) {
            return true;
        }

        // otherwise the given version itself must be the latest known version
        return getDocument( overwrittenVersion ).isVersionLatestKnown( version );
    }

    private boolean isEligibleToCreateNextVersion(Context context, VersionEntity version)
    {
        // Should this person be able to check-out a new version?
        IdentityEntity localIdentity = getLocalIdentity( context );
        // Asserts run only with -ea. Without it, a null value here fails later with a
        // NullPointerException.
        assert localIdentity != null;
        DocumentEntity document = getDocument( version );

        if (!document.canEdit( localIdentity ))
        {
            return false; //No!
        }

        // the latest known version must be ratified by the server
        VersionEntity latestVersion = document.getLatestKnownVersion();
        // When the document has no latest known version, the user may not create the next version.
        return latestVersion != null && latestVersion.isRatifiedByServer();
    }

    private DocumentEntity getDocument(VersionEntity version)
    {
        DocumentEntity document = version.getDocument();
        assert document != null;
        return document;
    }

    private IdentityEntity getLocalIdentity(Context context)
    {
        IdentityManager identityManager = (IdentityManager) context.getService( IdentityManager.class );
        assert identityManager != null;
        return identityManager.getLocalIdentity();
    }

    private boolean isMaster(VersionEntity version)
    {
        return getDocument( version ).isMaster();
    }
}
