/*
 * Upgrades a client's stored domain data in place and records progress as one integer key in a
 * Berkeley DB database named db_upgrade. The no-argument execute() registers service classes on
 * the domain, entity and infrastructure layers, instantiates and starts them, runs the versioned
 * upgrade against the domain layer's context, and stops the layer afterwards. The versioned run
 * reads the stored version and seeds version 0 when the database is empty. Only when a local
 * identity exists does it apply each pending step in order, replacing the key with the next number
 * after each step returns. The two steps are nested classes: one moves SENT and RECEIVED email
 * status values into categories, the other rewrites every document DTO with an activity generation
 * number of -1.
 */
package com.jalteza.domain;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.documentemail.DocumentEmailStore;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.dto.Document81DTOFactoryImpl;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.DocumentDTOFactory;
import com.jalteza.domain.document.dto.DocumentDTORepository;
import com.jalteza.domain.document.dto.EmailDTO;
import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityLayer;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.persistence.DatabasePersistenceService;
import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.berkeley.BDBDatabaseDescription;
import com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl;
import com.jalteza.domain.persistence.berkeley.document.DocumentBDBRepository;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.work.command.PersistentWorkStrategyImpl;
import com.jalteza.domain.resource.DomainMacroFactoryImpl;
import com.jalteza.domain.resource.DomainResourceServiceImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBusImpl;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.logging.LoggingServiceImpl;
import com.jalteza.infrastructure.network.NetworkAddressMonitorImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManagerImpl;
import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl;
import com.jalteza.infrastructure.rootdirectory.RootApplicationDirectoryImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectoryImpl;
import com.jalteza.infrastructure.util.TimerServiceImpl;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.WorkException;
import com.jalteza.infrastructure.work.WorkServiceImpl;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.infrastructure.work.command.WorkStrategy;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Run standalone through main or embedded through execute(Context) when a started context already
 * exists.
 */
public class DomainUpgradeManager
{
    private static final Logger logger = Logger.getLogger(DomainUpgradeManager.class);

    /**
     * Sentinel returned by getLatestClientUpgradeVersion for an empty database; it is never
     * written as a key.
     */
    private static final int INITIALIZE_UPGRADE_VERSION = -1;
    /**
     * Value stored under key 0, recording that reaching version 0 involved no upgrade work.
     */
    private static final String NO_UPGRADE = "NO_UPGRADE";

    /**
     * Name of the upgrade database. It holds exactly one entry, keyed by the current version,
     * whose value names the step that produced it.
     */
    private static final String DATABASE_FILE_NAME = "db_upgrade";

    private Context context;

    public DomainUpgradeManager()
    {
        super();
    }

    /**
     * Service classes must be set on each layer before instantiateRegisteredServices runs, and the
     * context is fetched and checked before the services are created. Verify.state fails at once
     * if the domain layer has no context.
     */
    public void execute()
    {
        Layer domainLayer = new DomainClientLayerImpl();
        domainLayer.setServiceClasses(new Class[] { DomainMacroFactoryImpl.class,
                DomainResourceServiceImpl.class });

        Layer entityLayer = domainLayer.getLayer(EntityLayer.class);
        // The two document stores are registered as proxies rather than as their normal service
        // classes.
        entityLayer.replaceServiceClassesWithProxies(new Class[] { DocumentFileStore.class,
                DocumentEmailStore.class });

        Layer infrastructureLayer = domainLayer.getLayer(InfrastructureLayer.class);
        infrastructureLayer.setServiceClasses(new Class[] {
                InfrastructureMacroFactoryImpl.class,
                InfrastructureResourceServiceImpl.class, RootApplicationDirectoryImpl.class,
                RootDirectoryImpl.class, LoggingServiceImpl.class, SystemPreferenceManagerImpl.class,
                EventBusImpl.class, TimerServiceImpl.class, WindowsIdentifierFactory.class,
                UnitOfWorkManager.class, WorkServiceImpl.class, NetworkAddressMonitorImpl.class });

        Context context = domainLayer.getContext();
        Verify.state(context != null, "Cannot find context in domain layer");

        // Services are instantiated and then started, and both happen before any upgrade step
        // touches the context.
        domainLayer.instantiateRegisteredServices();
        domainLayer.start();

        try
        {
            this.execute(context);

        }
        finally
        {
            // Runs even when an upgrade step throws, so the layer is stopped on both success and
            // failure.
            domainLayer.stop();
        }
    }

    /**
     * Walks the stored version forward one step at a time. On an empty database, -1 becomes 0, and
     * with a local identity both steps run in this one call, ending at 2. A stored 1 skips the
     * email step and runs only the document step. A stored 2 or higher runs no step and only logs
     * the pre- and post-state.
     */
    public void execute(Context context)
    {
        this.context = context;

        // The cast requires the registered DatabasePersistenceService to be the Berkeley DB
        // implementation; any other implementation raises ClassCastException here.
        BDBPersistenceServiceImpl persistenceService = (BDBPersistenceServiceImpl) context.getService(DatabasePersistenceService.class);
        BDBDatabaseDescription upgradeDatabase = BDBDatabaseDescription.createIntegerKeyedDescription(persistenceService.getBerkeleyDatabaseEnvironment(), DATABASE_FILE_NAME, true);

        logger.info("Upgrade pre-state: " + upgradeDatabase.toStringDetail());

        // Determine most recent database upgrade version.
        int currentVersion = this.getLatestClientUpgradeVersion(upgradeDatabase);
        if (currentVersion == INITIALIZE_UPGRADE_VERSION)
        {
            // An uninitialized configuration is recorded as version 0 without performing any upgrade.
            currentVersion = this.updateClientUpgradeVersion(upgradeDatabase, 0, NO_UPGRADE);
            // The returned number is compared with the expected version before the next block is
            // reached, so each block runs only after the previous write reported its number.
            if (currentVersion != 0) {
                throw new SystemFailureException("Failed to upgrade to version 0");
            }
        }

        // Don't perform these additional upgrades if we have no local identity.
        IdentityEntityRepository identityRepository = (IdentityEntityRepository) context.getService(IdentityEntityRepository.class);
        IdentityEntity localIdentity = identityRepository.findLocalIdentity();
        // Returning here leaves the stored version at its current value, so the email and document
        // steps run on a later execution once a local identity exists.
        if (localIdentity == null) {
            return;
        }

        // Apply each pending upgrade in order.
        if (currentVersion == 0)
        {
            // Invoke correction of email status conversion.
            new CorrectEmailStatus().execute(context);
            currentVersion = this.updateClientUpgradeVersion(upgradeDatabase, 1, CorrectEmailStatus.class.getSimpleName());
            if (currentVersion != 1) {
                throw new SystemFailureException("Failed to upgrade to version 1");
            }
        }

        // Not an else-branch: after the step above sets currentVersion to 1, control falls into
        // this block in the same call.
        if (currentVersion == 1)
        {
            // Invoke conversion of Document Dtos to include activityGenerationNumber
            new AddDocumentActivityGenerationNumber().execute(context);
            currentVersion = this.updateClientUpgradeVersion(upgradeDatabase, 2, AddDocumentActivityGenerationNumber.class.getSimpleName());
            if (currentVersion != 2) {
                throw new SystemFailureException("Failed to upgrade to version 2");
            }
        }

        logger.info("Upgrade post-state: " + upgradeDatabase.toStringDetail());
    }

    /**
     * Returns -1 for an empty database, throws IllegalStateException when the entry count is not
     * one, and otherwise returns the single key. A PersistenceException from the database is
     * rethrown as SystemFailureException.
     */
    private int getLatestClientUpgradeVersion(BDBDatabaseDescription upgradeDatabase)
    {
        Integer storedClientVersion;
        try
        {
            if (upgradeDatabase.isEmpty())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Detected latest client version: " + INITIALIZE_UPGRADE_VERSION);
                }
                return INITIALIZE_UPGRADE_VERSION;
            }

            // Empty has already returned above, so reaching this branch means two or more entries.
            if (upgradeDatabase.size() != 1)
            {
                throw new IllegalStateException(DATABASE_FILE_NAME + " has more than one entry: " + upgradeDatabase);
            }

            // With exactly one entry, the most recent key is the only key and holds the current
            // version.
            storedClientVersion = (Integer) upgradeDatabase.getMostRecentKey();
            if (logger.isDebugEnabled())
            {
                logger.debug("Detected latest client version: " + storedClientVersion.intValue());
            }
        }
        catch (PersistenceException e)
        {
            throw new SystemFailureException("Unable to read database file " + DATABASE_FILE_NAME, e);
        }

        return storedClientVersion.intValue();
    }

    /**
     * Replaces key newVersion-1 with newVersion, storing the step name as the value. For example,
     * newVersion 1 removes key 0 and writes 1 mapped to "CorrectEmailStatus". For newVersion 0 it
     * removes key -1 from an empty database. Returns newVersion, or throws SystemFailureException
     * if the database reports a PersistenceException.
     */
    private int updateClientUpgradeVersion(BDBDatabaseDescription upgradeDatabase, int newVersion, String performedUpgradesString)
    {
        try
        {
            int previousVersion = newVersion - 1;
            if (logger.isDebugEnabled())
            {
                logger.debug("Attempting to upgrade client version from " + previousVersion + " to " + newVersion + " (" + performedUpgradesString + ")");
            }

            // Removing the old key before the put keeps the single-entry rule that
            // getLatestClientUpgradeVersion checks. The asserts are evaluated only when the JVM
            // runs with assertions enabled.
            upgradeDatabase.removeKey(new Integer(previousVersion));
            assert upgradeDatabase.isEmpty();

            upgradeDatabase.put(new Integer(newVersion), performedUpgradesString);
            assert upgradeDatabase.size() == 1;

            if (logger.isDebugEnabled())
            {
                logger.debug("Successfully upgraded client version from " + previousVersion + " to " + newVersion + " (" + performedUpgradesString + ")");
            }
        }
        catch (PersistenceException e)
        {
            throw new SystemFailureException("Unable to update database file " + DATABASE_FILE_NAME + " to "+ newVersion + " (" + performedUpgradesString + ")", e);
        }

        return newVersion;
    }
    
    /**
     * Exit status is 0 after a successful run and -99 if anything is thrown, including errors.
     */
    public static void main(String[] args)
    {
        try {
            new DomainUpgradeManager().execute();
        } catch (Throwable t) {
            System.exit(-99);
        }
        System.exit(0);
    }
    
    /**
     * Converts the legacy SENT and RECEIVED email status values into categories. Each batch is
     * changed by a command run through a persistent work strategy, then queried again to verify
     * the result.
     */
    private static class CorrectEmailStatus
    {
        private Context context;
        private EntityContext entityContext;

        /**
         * Command that marks each listed email with the sent category and clears its status; the
         * list is fixed when the command is built.
         */
        private static class CorrectSentEmailsCommand extends CommandImpl
        {
            private List emails;

            public CorrectSentEmailsCommand(Context context, List emails)
            {
                super(context);
                Verify.argumentNotNull(emails, "emails");
                this.emails = emails;
            }

            /**
             * An empty list changes nothing. The status assert is checked only when assertions are
             * enabled.
             */
            public Object execute() throws ApplicationException
            {
                logger.info("converting " + emails.size() + " SENT emails");
                EmailEntity email;
                for (Iterator i = emails.iterator(); i.hasNext();)
                {
                    email = (EmailEntity) i.next();
                    assert "SENT".equals(email.getStatus());
                    email.setCategorySent();
                    email.setStatus(null);
                }
        
                return null;
            }
        }
        
        /**
         * Same conversion as the sent command, but for emails whose status is RECEIVED.
         */
        private static class CorrectReceivedEmailsCommand extends CommandImpl
        {
            private List emails;

            public CorrectReceivedEmailsCommand(Context context, List emails)
            {
                super(context);
                Verify.argumentNotNull(emails, "emails");
                this.emails = emails;
            }

            public Object execute() throws ApplicationException
            {
                logger.info("converting " + emails.size() + " RECEIVED emails");
                EmailEntity email;
                for (Iterator i = emails.iterator(); i.hasNext();)
                {
                    email = (EmailEntity) i.next();
                    assert "RECEIVED".equals(email.getStatus());
                    email.setCategoryReceived();
                    email.setStatus(null);
                }

                return null;
            }
        }
        
        public CorrectEmailStatus()
        {
            super();
        }

        /**
         * Precondition: a local identity with an email address must exist, or Verify.state fails
         * before any email is touched. SENT emails are processed first, then RECEIVED, each batch
         * in its own work-strategy execution.
         */
        private void execute(Context context)
        {
            List emails;
            List newEmails;
            int count;

            Verify.argumentNotNull(context, "context");
            this.context = context;
            this.entityContext = (EntityContext) context.getContext(EntityContext.class);
            UnitOfWorkManager uowManager = (UnitOfWorkManager) context.getService(UnitOfWorkManager.class);
            WorkStrategy workStrategy = new PersistentWorkStrategyImpl(uowManager);

            IdentityEntityRepository identityEntityRepository = (IdentityEntityRepository) context.getService(IdentityEntityRepository.class);
            IdentityEntity localIdentityEntity = identityEntityRepository.findLocalIdentity();
            Verify.state(localIdentityEntity != null, "missing local identity");
            // The address is read only to check that it is present; it plays no further part in
            // the queries.
            String emailAddress = localIdentityEntity.getEmail();
            Verify.state(emailAddress != null, "local identity does not have an email address");

            logger.info("Upgrading to CorrectEmailStatus");

            // Find existing SENT emails.
            Query entityQuery = new EntityQuery(this.entityContext, EmailDTO.class);
            // The query object is kept so the same SENT-status filter can be run again after the
            // command to confirm no matches remain.
            entityQuery.pushFilterTerm(EmailDTO.STATUS, "=", "SENT");
            emails = entityQuery.executeImmediate();
            count = emails.size();

            // Move each SENT status into the SENT category.
            Command command = new CorrectSentEmailsCommand(context, emails);
            try
            {
                workStrategy.execute(command);
            }
            catch (ApplicationException e)
            {
                throw new SystemFailureException("Unable to upgrade sent emails", e);
            }

            // Verify there are no longer any SENT emails with a status.
            newEmails = entityQuery.executeImmediate();
            // A non-empty result means some email still carries the SENT status after the command,
            // and the step fails.
            Verify.state(newEmails.isEmpty(), "There should be 0 STATUS SENT emails (" + newEmails.size() + ")");

            // Verify there are more than or the same number of SENT emails with category as what
            // was originally found.
            entityQuery = new EntityQuery(this.entityContext, EmailDTO.class);
            entityQuery.pushFilterTerm(EmailDTO.CATEGORY, "=", "SENT");
            newEmails = entityQuery.executeImmediate();
            // Uses >= because emails that were already in the SENT category also match. For
            // example, 5 SENT-status emails plus 3 already categorised give 8, which passes the
            // check of at least 5.
            Verify.state(newEmails.size() >= count, "There should be at least " + count + " SENT emails (" + newEmails.size() + ")");

            // Find existing RECEIVED emails.
            entityQuery = new EntityQuery(this.entityContext, EmailDTO.class);
            entityQuery.pushFilterTerm(EmailDTO.STATUS, "=", "RECEIVED");
            emails = entityQuery.executeImmediate();
            count = emails.size();

            // Move each RECEIVED status into the RECEIVED category.
            command = new CorrectReceivedEmailsCommand(context, emails);
            try
            {
                workStrategy.execute(command);
            }
            catch (ApplicationException e)
            {
                throw new SystemFailureException("Unable to upgrade received emails", e);
            }

            // Verify there are no longer any RECEIVED emails with a status.
            newEmails = entityQuery.executeImmediate();
            // A non-empty result means some email still carries the RECEIVED status, and the step
            // fails before the version is advanced.
            Verify.state(newEmails.isEmpty(), "There should be 0 STATUS RECEIVED emails (" + newEmails.size() + ")");

            // Verify there are more than or the same number of RECEIVED emails with category as what
            // was originally found.
            entityQuery = new EntityQuery(this.entityContext, EmailDTO.class);
            entityQuery.pushFilterTerm(EmailDTO.CATEGORY, "=", "RECEIVED");
            newEmails = entityQuery.executeImmediate();
            // As with SENT, emails already in the RECEIVED category count toward the total, so
            // only a shortfall below the original count fails.
            Verify.state(newEmails.size() >= count, "There should be at least " + count + " RECEIVED emails (" + newEmails.size() + ")");
        }
    }
    
    /**
     * Installs Document81DTOFactoryImpl as the factory of the document BDB repository so that
     * stored documents can be read through it. It then rebuilds each document through the
     * context's DocumentDTOFactory and writes all of them inside one persistence transaction.
     */
    private static class AddDocumentActivityGenerationNumber
    {
        private Context context;
        private EntityContext entityContext;
        private DTOContext dtoContext;

        public AddDocumentActivityGenerationNumber()
        {
            super();
        }

        private void execute(Context context)
        {
            Verify.argumentNotNull(context, "context");
            this.context = context;
            this.entityContext = (EntityContext) context.getContext(EntityContext.class);
            this.dtoContext = (DTOContext) context.getContext(DTOContext.class);
            // All three services come from the DTO context rather than the top-level context.
            PersistenceService persistenceService =  (PersistenceService) this.dtoContext.getService(BDBPersistenceServiceImpl.class);
            DocumentDTORepository documentDTORepository =  (DocumentDTORepository) this.dtoContext.getService(DocumentDTORepository.class);
            PersistenceRepository persistenceRepository =  (PersistenceRepository) this.dtoContext.getService(DocumentBDBRepository.class);
            
            // Replace the factory set in BDB repository to handle v81 documents.
            Document81DTOFactoryImpl document81DTOFactoryImpl = new Document81DTOFactoryImpl(this.dtoContext);
            // The factory is started before it is installed, and installed before find(), so the
            // documents loaded below are produced by this factory.
            document81DTOFactoryImpl.start();
            persistenceRepository.setFactory(document81DTOFactoryImpl);
            
            List documents = documentDTORepository.find();
            // With no documents, no transaction is begun and only the final log line runs.
            if (!documents.isEmpty()) {
                // Replace the dtos in the repository.
                DocumentDTOFactory dtoFactory = (DocumentDTOFactory) this.dtoContext.getService(DocumentDTOFactory.class);
                try {
                    persistenceService.beginTransactionState();
                    Iterator iter = documents.iterator();
                    while (iter.hasNext()) {
                        DocumentDTO oldDocument = (DocumentDTO) iter.next();
                        // The new DTO takes the old id, label, origin reason and edit keys. The
                        // remaining fields are copied, then the sequence number is incremented
                        // from its copied value, the changed timestamp is set to now, and the
                        // activity generation number is set to -1.
                        DocumentDTO newDocument = dtoFactory.create(oldDocument.getId(), oldDocument.getLabel(), oldDocument.getOriginReason(),
                                oldDocument.getEditKey(), oldDocument.getEditKeyFingerprint());
                        newDocument.setCategory(oldDocument.getCategory());
                        newDocument.setChangedIdentityId(oldDocument.getChangedIdentityId());
                        newDocument.setCreatedIdentityId(oldDocument.getCreatedIdentityId());
                        newDocument.setCreatedTimestamp(oldDocument.getCreatedTimestamp());
                        newDocument.setExpectedEditKey(oldDocument.getExpectedEditKey());
                        newDocument.setLastRatifiedTimestamp(oldDocument.getLastRatifiedTimestamp());
                        newDocument.setMasterId(oldDocument.getMasterId());
                        newDocument.setSequenceNumber(oldDocument.getSequenceNumber());
                        newDocument.setServerRatifiedVersionId(oldDocument.getServerRatifiedVersionId());
                        newDocument.setStatus(oldDocument.getStatus());
                        newDocument.incrementSequenceNumber();
                        newDocument.setChangedTimestamp(System.currentTimeMillis());
                        newDocument.setActivityGenerationNumber(-1);
                        documentDTORepository.changeWithinUnitOfWorkCommit(newDocument);
                    }
                } catch (Throwable t) {
                    try {
                        persistenceService.abortTransactionState();
                    } catch (WorkException e) {
                        throw new SystemFailureException("Unable to abort upgraded Document DTOs:", t);
                    }
                    throw new SystemFailureException("Unable to upgrade Document DTOs:", t);
                }
                try {
                    // Commit happens only after every document has been written without error, so
                    // the rewrites succeed or fail as one unit.
                    persistenceService.commitTransactionState();
                } catch (WorkException e) {
                    throw new SystemFailureException("Unable to commit upgraded Document DTOs:", e);
                }
            }

            // Logged after the work completes, whereas the email step logs before its work.
            logger.info("Upgrading to AddDocumentActivityGenerationNumber");
        }
    }
}
