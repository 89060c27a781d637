package com.jalteza.domain.status;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.FileOpenedEvent;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.document.event.DocumentEntityCreatedEvent;
import com.jalteza.domain.document.event.DocumentKnownChangedEvent;
import com.jalteza.domain.document.event.EditKeyChangedEvent;
import com.jalteza.domain.document.event.RegisterDocumentVersionEvent;
import com.jalteza.domain.document.event.VersionEntityAvailabilityChangedEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.notification.Notification;
import com.jalteza.domain.notification.RaiseNotificationEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.ResourceService;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.util.Verify;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds one instance of each status class at initialization, routes bus events to the classes
 * that registered for them, and publishes the resulting notifications asynchronously. All
 * registration happens in doInitialize, before doStart connects the handler to the bus.
 */
public class StatusManagerImpl extends ManagedLifeCycleImpl implements StatusManagerInternal
{
    /**
     * The logger is keyed on the StatusManager interface, so log output appears under that
     * category rather than under this implementation class.
     */
    private static final Logger logger = Logger.getLogger(StatusManager.class);

    private Context context;
    private OsFileEntityRepository fileRepository;
    private VersionEntityRepository versionRepository;
    private EventBus eventBus;
    private ResourceService resourceService;
    private DocumentFileStore documentFileService;
    private UserPreferenceManager userPreferenceManager;
    private UnitOfWorkManager unitOfWorkManager;
    private IdentityManager identityManager;
    private DocumentManager documentManager;

    private StatusIndicatorMapping indicatorMapping;
    private StatusEventHandler eventHandler;

    /**
     * Construction and registration follow this array order, so it also sets the order of each
     * event registration list. Each class needs a public constructor whose single parameter is
     * declared exactly as StatusManagerInternal.
     */
    private Class [] statusClasses = {
        FreshnessStatus.class,
        ControlStatus.class,
        RatificationFailureStatus.class,
        MasterAwarenessStatus.class,
        AlternateAwarenessStatus.class,
        OlderVersionStatus.class,
        AlternateOpenedStatus.class,
        NewAlternateKnownNotSeenStatus.class
       };

    public StatusManagerImpl(DomainContext context)
    {
        Verify.argument(context != null, "Must have a non-null context");
        this.context = context;
    }

    protected void doInitialize(String stackName)
    {
        super.doInitialize(stackName);


        // Services are looked up before any status class is built, so status class constructors
        // can already call back into this manager.
        fileRepository = (OsFileEntityRepository) context.getService(OsFileEntityRepository.class);
        versionRepository = (VersionEntityRepository) context.getService(VersionEntityRepository.class);
        eventBus = context.getEventBus();
        resourceService = (ResourceService) context.getService(ResourceService.class);
        documentFileService = (DocumentFileStore) context.getService(DocumentFileStore.class);
        userPreferenceManager = (UserPreferenceManager) context.getService(UserPreferenceManager.class);
        unitOfWorkManager = (UnitOfWorkManager) context.getService(UnitOfWorkManager.class);
        identityManager = (IdentityManager) context.getService(IdentityManager.class);
        documentManager = (DocumentManager) context.getService(DocumentManager.class);

        
        // Both are created fresh on each initialization and are filled by the status classes in
        // the loop below.
        indicatorMapping = new StatusIndicatorMapping();
        eventHandler = new StatusEventHandler();

        // status classes are constructed with this manager as their only argument
        Class [] parameters = { StatusManagerInternal.class };

        // Status classes receive this manager while doInitialize is still running, so the
        // indicator mapping has not been verified yet.
        Object [] actual = { this };


        for (int i = 0; i < statusClasses.length; i++) {
            StatusClass statusClass;

            try {
                // getConstructor only finds public constructors with this exact parameter type; a
                // constructor taking a subtype or a superclass is not matched.
                Constructor statusConstructor = statusClasses[i].getConstructor(parameters);
                statusClass = (StatusClass) statusConstructor.newInstance(actual);

                // register the status class for event notification registration and also
                // to register for event notifications of its own
                statusClass.registerForTriggerEvents(eventHandler);
                statusClass.registerForStatusIndicator(indicatorMapping);
            }
            catch (InvocationTargetException e) {
                logger.error("Unable to invoke StatusClass:", e);
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e) {
                logger.error("Unable to find StatusClass constructor:", e);
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                logger.error("Illegal access while creating StatusClass:", e);
                throw new RuntimeException(e);
            }
            catch (InstantiationException e) {
                logger.error("Illegal access while instantiating StatusClass:", e);
                throw new RuntimeException(e);
            }
        }

        // This runs only after every status class has registered, so it checks the complete
        // mapping.
        indicatorMapping.verify();
    }

    /**
     * Events published before start are not seen. The registration lists are complete by now, so
     * the handler never reads a list that is still being filled.
     */
    protected void doStart()
    {
        // Register the event handler with the event bus.
        eventBus.register(eventHandler);
    }

    /**
     * Returning the interface lets lookups by StatusManager.class find this implementation.
     */
    public Class getRegistrationKey()
    {
        // we impersonate the StatusManager
        return StatusManager.class;
    }


    /**
     * Returns null when no local identity exists.
     */
    public Identifier getLocalIdentity()
    {

        IdentityEntity localIdentity = identityManager.getLocalIdentity();
        if (null != localIdentity) {
            return localIdentity.getId();
        }
        
        return null;
    }

    /**
     * Raises a MANUAL notification for the selected indicator. A null version is ignored and
     * nothing is published.
     */
    public void statusIndicatorSelected(StatusIndicatorLocation location, VersionEntity version)
    {
        Verify.argument(location != null);

        logger.debug("Enter statusIndicatorSelected: " + location);

        if (null == version) {
            return;
        }

        DocumentEntity document = version.getDocument();
        
        // assert some obvious conditions

        Verify.state(document != null);
        Verify.state(version != null);

        // This row may come from a secondary class, while the status row below always comes from
        // the primary class.
        NotificationRow notificationRow = getNotificationForStatusIndicator(location, document, version);
        Verify.state(notificationRow != null);

        StatusClass primaryClass = indicatorMapping.getPrimaryMapping(location);
        StatusRow statusRow = primaryClass.getStatusIndicatorState(document, version);

        Verify.state(statusRow != null);

        logger.debug("StatusIndicatorSelected Notification: " + notificationRow);
        logger.debug("StatusIndicatorSelected Status: " + statusRow);
        
        Notification notification = new StatusNotificationImpl(
                statusRow, notificationRow, document, version, context,
                resourceService, NotificationTrigger.MANUAL);

        generateEventFromNotification(notification);
    }

    /**
     * With a null version this returns an untracked placeholder state. Otherwise the status row
     * comes from the primary class, and the notification is the first significant one from the
     * primary class and then the secondary classes.
     */
    public StatusIndicatorState getStatusIndicatorState(
            StatusIndicatorLocation location,
            VersionEntity version)
    {
        // It is a valid state for the version to be null.
        if (null == version) {
            // make up a phony status row
            StatusClass statusClass = indicatorMapping.getPrimaryMapping(location);
            // Every location other than control and branching, including the old-version and
            // alternate-opened indicators, falls back to the untracked freshness row.
            StatusRow statusRow = StatusRow.UNTRACKED_FRESHNESS_STATUS;

            if (location.equals(StatusIndicatorLocation.CONTROL_INDICATOR)) {
                statusRow = StatusRow.UNTRACKED_CONTROL_STATUS;
            }
            else if (location.equals(StatusIndicatorLocation.BRANCHING_INDICATOR)) {
                statusRow = StatusRow.UNTRACKED_BRANCHING_STATUS;
            }

            // The untracked state carries the status class, a null document and version, and
            // false. The tracked state below passes null for the class and true.
            return new StatusIndicatorStateImpl (statusRow,
                                                 NotificationRow.NOT_SIGNIFICANT_NOTIFICATION,
                                                 null,
                                                 null,
                                                 null,
                                                 statusClass,
                                                 context,
                                                 resourceService,
                                                 false,
                                                 location);
        }

        // check some obvious assertions
        //
        Verify.state(version != null);

        DocumentEntity document = version.getDocument();
        Verify.state(document != null);

        // get the specific status class for the indicator requested
        StatusClass statusClass = indicatorMapping.getPrimaryMapping(location);

        // get the appropriate notification.  we need to iterate if there
        // is a secondary status class

        NotificationRow notification = getNotificationForStatusIndicator(location, document, version);
        // The status row always comes from the primary class, even when the notification was taken
        // from a secondary class.
        StatusRow status = statusClass.getStatusIndicatorState(document, version);

        logger.debug("StatusIndicatorState Notification: " + notification);
        logger.debug("StatusIndicatorState Status: " + status);

        return new StatusIndicatorStateImpl(status,
                                            notification,
                                            document,
                                            version,
                                            null,
                                            null,
                                            context,
                                            resourceService,
                                            true,
                                            location);
    }

    /**
     * This gets the notification that should be rendered for a given status
     * indicator.  Normally this is the notification provided by the  primary
     * status class for this indicator.  If that notification is not
     * significant, the secondary status classes are consulted in order until
     * a significant notification is obtained.
     */
    private NotificationRow getNotificationForStatusIndicator(
            StatusIndicatorLocation location,
            DocumentEntity document,
            VersionEntity version)
    {
        // Callers must supply a non-null version. getStatusIndicatorState and
        // statusIndicatorSelected both return before this point when the version is null.
        Verify.argument(location != null);
        Verify.argument(document != null);
        Verify.argument(version != null);

        StatusClass primaryIndicatorStatus = indicatorMapping.getPrimaryMapping(location);
        NotificationRow notification = primaryIndicatorStatus.getNotification(document, version);
        Verify.state(notification != null);

        if (notification.isSignificant()) {
            // doesn't get much easier...
            return notification;
        }

        // invariant
        Verify.state(! notification.isSignificant());

        List secondaryList = indicatorMapping.getSecondaryMapping(location);
        // A null list means the location has no secondary classes, so the insignificant primary
        // notification is returned.
        if (null == secondaryList) {
            return notification;
        }

        // if we reached here, then the status for the primary indicator is
        // suppressed.  Iterate over the secondary status classes and ask each
        // if they should be shown.  The first one to say interesting wins...

        NotificationRow secondaryNotification = notification;
        Iterator secondaryIterator = secondaryList.iterator();
        // Stops at the first significant notification. For example, if the secondaries are A, B
        // and C and only B is significant, then B is returned and C is never asked.
        while (secondaryIterator.hasNext() && (!secondaryNotification.isSignificant())) {
            StatusClass status = (StatusClass) secondaryIterator.next();
            secondaryNotification = status.getNotification(document, version);

            // definitely can't be null!
            Verify.state(secondaryNotification != null);
        }

        // return the secondary notification if it was significant, otherwise
        // return the primary notification

        return (secondaryNotification.isSignificant()) ? secondaryNotification : notification;
    }



    /**
     * expectsReachable is false only for DocumentKnownChangedEvent. For every other event, a
     * document with no reachable version produces no notifications.
     */
    private void generateNotificationFromEvent(Collection statusClasses,
                                               DocumentEntity eventDocument,
                                               VersionEntity eventVersion,
                                               boolean expectsReachable)
    {
        Verify.argument(eventDocument != null);

        VersionEntity latestVersion = eventDocument.getLatestReachableVersion();

        if (expectsReachable && latestVersion == null) {
            // I was expecting to know about a reachable version -
            // there must not be one.  So....
            return;
        }

        // the version of the file with focus, if it belongs to this document
        VersionEntity focusVersion = null;
        DocumentEntity focusDocument = null;
        // focusDocument is set only when a focused file belonging to this document has a version,
        // so status classes always see focusDocument and focusVersion as both null or both set.
        OsFileEntity focusFileEntity = getFocusOsFileForDocument(eventDocument);
        if(focusFileEntity != null) {
            focusVersion = focusFileEntity.getVersion();
        }

        if(focusVersion != null){
            focusDocument = eventDocument;  //Use the passed in document
        }

        //
        // use the version representing the 'status' of the event, unless
        // it is null in which case, use the latest known version of the
        // document

        VersionEntity statusVersion = eventVersion;
        // Document-level events pass no version, so the latest known version is used instead. The
        // document must have one.
        if (null == statusVersion) {
            statusVersion = eventDocument.getLatestKnownVersion();
        }

        Verify.state(statusVersion != null);

        generateEventNotificationsForStatusClasses(statusClasses, statusVersion, focusVersion,
                                            focusDocument, eventVersion, eventDocument,
                                            focusFileEntity);
    }

    /**
     * Common method to generate event based notifications for status classes from the event handler.
     */
    private void generateEventNotificationsForStatusClasses(
            Collection statusClasses,
            VersionEntity statusVersion,
            VersionEntity focusVersion,
            DocumentEntity focusDocument,
            VersionEntity eventVersion,
            DocumentEntity eventDocument,
            OsFileEntity focusFileEntity) {

        // Each registered class is consulted independently and in registration order. Every class
        // with a significant notification publishes its own notification, so one event can raise
        // several.
        Iterator statusClassIterator = statusClasses.iterator();

        while (statusClassIterator.hasNext()) {
            StatusClass statusClass = (StatusClass) statusClassIterator.next();

            // use the generated information to determine which sutiNotification
            // should be generated for this document
            
            NotificationRow notification = statusClass.getNotificationForEvent(
                    focusDocument, focusVersion, eventDocument, eventVersion);

            // use that and other information to get the StatusRow that
            // should be associated with the sutiNotification
            StatusRow status = statusClass.getStatusIndicatorState(eventDocument, statusVersion);

            logger.debug("Event notification for " + statusClass.toString() + " : "
                            + notification);
            logger.debug("Event status for " + statusClass.toString() + " : "
                            + status);

            // getNotificationForEvent must not return null, because its result is dereferenced
            // here without a check.
            if (notification.isSignificant()) {
                // there seems to be something interesting about this document.  they could
                // be interested in seeing the proactive SUTi-notification.

                Notification notificationOfInterest = new StatusNotificationImpl(status,
                        notification, eventDocument, focusVersion, context, resourceService,
                        NotificationTrigger.PROACTIVE);

                generateEventFromNotification(notificationOfInterest);
            }
        }
    }
    
    /**
     * Common method to generate preference immune event based notifications for status classes from the event handler.
     */
    private void generateEventNotificationsForStatusClassesPreferenceImmune(
            Collection statusClasses,
            VersionEntity statusVersion,
            VersionEntity focusVersion,
            DocumentEntity focusDocument,
            VersionEntity eventVersion,
            DocumentEntity eventDocument,
            OsFileEntity focusFileEntity) {
        
        // This is called only from generateAllNotificationsForStatusIndicator on the file-open
        // path. It differs from the method above only in calling getPreferenceImmuneNotification.
        Iterator statusClassIterator = statusClasses.iterator();

        while (statusClassIterator.hasNext()) {
            StatusClass statusClass = (StatusClass) statusClassIterator.next();

            // use the generated information to determine which sutiNotification
            // should be generated for this document
            
            NotificationRow notification = statusClass.getPreferenceImmuneNotification(
                    focusDocument, focusVersion, eventDocument, eventVersion);

            // use that and other information to get the StatusRow that
            // should be associated with the sutiNotification
            StatusRow status = statusClass.getStatusIndicatorState(eventDocument, statusVersion);

            logger.debug("Event notification for " + statusClass.toString() + " : "
                            + notification);
            logger.debug("Event status for " + statusClass.toString() + " : "
                            + status);

            // getPreferenceImmuneNotification must likewise never return null.
            if (notification.isSignificant()) {
                // there seems to be something interesting about this document.  they could
                // be interested in seeing the proactive SUTi-notification.

                Notification notificationOfInterest = new StatusNotificationImpl(status,
                        notification, eventDocument, focusVersion, context, resourceService,
                        NotificationTrigger.PROACTIVE);

                generateEventFromNotification(notificationOfInterest);
            }
        }
    }

    /**
     * Generates a notification  for all status indicators for a given
     * access.
     *
     * @param docFile the opened document file
     */
    private void generateAllStatusIndicatorNotifications(DocumentFile docFile)
    {
        // A file without a descriptor, or whose version is not in the repository, produces no
        // notifications. A failure to read the descriptor is logged and swallowed, so it does not
        // propagate out of the event handler.
        VersionDescriptor descriptor = null;
        try
        {
            descriptor = docFile.getVersionDescriptor();
            if (descriptor == null)
            {
                return;
            }
        }
        catch (DocumentFileException e)
        {
            logger.error("Failed retrieving version descriptor for: " + docFile.getFile().getPath(), e);
            return;
        }

        VersionEntity version = versionRepository.find(descriptor.getVersionId());

        if (version == null) {
            return;
        }

        // the DocumentEntity is connected to the version
        DocumentEntity document = version.getDocument();

        // The old-version and alternate-opened indicators are updated before the temporary-file
        // check, so temporary files still get these two.
        generateAllNotificationsForStatusIndicator(StatusIndicatorLocation.OLD_VERSION_INDICATOR,
                document, version, null);

        generateAllNotificationsForStatusIndicator(StatusIndicatorLocation.ALT_VERSION_OPENED_INDICATOR,
                                                   document, version, null);

        if (docFile.isTemporary()) {
            // all others are files that were pulled from the repository and therefore are tracked.
            // a view-only file cannot be modified.  since this is not tracked, we can stop right here
            //

            return;
        }

        // update the SUTi-notifications for all status indicators!
        generateAllNotificationsForStatusIndicator(StatusIndicatorLocation.FRESHNESS_INDICATOR,document, version, null);

        generateAllNotificationsForStatusIndicator(StatusIndicatorLocation.CONTROL_INDICATOR,document, version, null);

        generateAllNotificationsForStatusIndicator(StatusIndicatorLocation.BRANCHING_INDICATOR,document, version, null);
    }

    /**
     * Generates and fires notifications for a given sutiStatusIndicator.  The given document has recently
     * had an event and the status indicator may have to be updated.
     */


    private void generateAllNotificationsForStatusIndicator(
            StatusIndicatorLocation location,
            DocumentEntity document,
            VersionEntity version,
            OsFileEntity file)
    {
        Verify.argument(location != null);
        Verify.argument(document != null);
        Verify.argument(version != null);

        // Both the focus and event arguments are set to the opened document and version. The
        // primary class goes first, then every secondary class. Unlike
        // getNotificationForStatusIndicator, every significant class publishes here, not only the
        // first one.
        StatusClass primaryIndicatorStatus = indicatorMapping.getPrimaryMapping(location);
        Collection statusClasses = new LinkedList();
        statusClasses.add(primaryIndicatorStatus);


        generateEventNotificationsForStatusClassesPreferenceImmune(statusClasses,
                                                                   version, version,
                                                                   document, version,
                                                                   document, file);

        List secondaryIndicatorStatusList = indicatorMapping.getSecondaryMapping(location);
        if (secondaryIndicatorStatusList != null) {
            generateEventNotificationsForStatusClassesPreferenceImmune(secondaryIndicatorStatusList,
                                                           version, version,
                                                           document, version,
                                                           document, file);
        }
    }

    private void generateEventFromNotification(Notification notification)
    {
        // Publish the notification
        RaiseNotificationEvent event = new RaiseNotificationEvent(context, notification);
        // The dispatch is asynchronous, so listeners run after this method returns and the caller
        // cannot observe their outcome.
        eventBus.dispatchAsynchronousEvent(event);
        logger.debug("Dispatch RaiseNotificationEvent");
    }

    private OsFileEntity getFocusOsFileForDocument(DocumentEntity document)
    {
        // Validate... Dev error if it is null.
        assert(document != null);

        List osFileEntities = document.getOsFiles();
        if (null == osFileEntities || osFileEntities.size() == 0)
        {
            return null;
        }

        File testFile = null;

        Iterator iter = osFileEntities.iterator();
        // Only the first entity with a non-null file is used as the probe for the focused file.
        while (iter.hasNext() && testFile == null)
        {
            OsFileEntity osFileEntity = (OsFileEntity) iter.next();
            testFile = osFileEntity.getFile();
        }

        DocumentFile focusFile = getFocusFile(testFile);

        if (null == focusFile)
        {
            // no file with focus could be determined
            return null;
        }

        OsFileEntity focusFileEntity = fileRepository.find(focusFile.getFile());
        // The focused file may belong to another document. Only document identity is compared
        // here; the version may differ.
        if (focusFileEntity == null || focusFileEntity.getDocumentId() == null
                || !focusFileEntity.getDocumentId().equals(document.getId()))
        {
            // return null if there is not an existing OsFileEntity && DocumentEntity pair.
            // just looking for a file that is associated with this document.  the version
            // distinction doesn't matter - this is purely a document comparison
            return null;
        }

        return focusFileEntity;
    }

    private DocumentFile getFocusFile(File osFile)
    {
        // This check only runs when assertions are enabled.
        assert(osFile != null);

        DocumentFile focusFile = null;
        try
        {
            // Get the document file that has focus
            focusFile = documentFileService.getFileWithFocus(osFile);
        }
        catch (DocumentFileException e)
        {
            // A failure is logged at info level and treated the same as no file having focus.
            logger.info("Exception while attempting to determine if a file with the same type as "
                            + osFile + " has focus:", e);
        }
        return focusFile;
    }

    public boolean showProactive()
    {
        // The preference is read on every call, so a change takes effect without a restart.
        return userPreferenceManager.getBoolean("notification.proactive.delivery.on");
    }

    /**
     * Each registration list maps one event type to the status classes that care about it, and one
     * class may appear in several lists. The lists are plain LinkedLists, filled in doInitialize
     * and only read once the handler is on the bus.
     */
    public class StatusEventHandler implements StatusTriggerEventRegistrar, EventConsumer
    {
        private List versionAvailabilityChangedRegistrations = new LinkedList();
        private List documentCreatedRegistrations = new LinkedList();
        private List editKeyChangedRegistrations = new LinkedList();
        private List registerDocumenVersionRegistrations = new LinkedList();
        private List documentKnownChangedRegistrations = new LinkedList();

        StatusEventHandler()
        {
        }

        private void logDocumentEvent(String eventName, DocumentEntity document)
        {
            // The document and its id must be non-null, because both are dereferenced to build the
            // message.
            logger.debug("Generate notifications from " + eventName + ":" + document.getId().toString());
        }

        private void logVersionEvent(String eventName, DocumentEntity doc, VersionEntity version)
        {
            logger.debug("Generate notifications from " + eventName + ":" + doc.getId().toString()
                            + "|" + version.getId().toString() + "|" + version.getSequence());
        }

        /**
         * File opening ignores the registration lists and refreshes every indicator through the
         * mapping instead.
         */
        public void handleFileOpenedEvent(FileOpenedEvent event)
        {
            DocumentFile docFile = event.getDocumentFile();
            generateAllStatusIndicatorNotifications(docFile);
        }

        public void handleDocumentEntityCreatedEvent(DocumentEntityCreatedEvent event)
        {
            DocumentEntity document = event.getDocument();
            logDocumentEvent("DocumentEntityCreatedEvent", document);
            generateNotificationFromEvent(documentCreatedRegistrations, document, null, true);
        }

        public void handleVersionEntityAvailabilityChangedEvent(VersionEntityAvailabilityChangedEvent event)
        {
            VersionEntity version = event.getVersion();
            DocumentEntity document = version.getDocument();
            logVersionEvent("VersionEntityAvailabilityChangedEvent", document, version);
            // The event's version becomes the status version, so the document's latest known
            // version is not consulted.
            generateNotificationFromEvent(versionAvailabilityChangedRegistrations, document, version, true);
        }

        public void handleEditKeyChangedEvent(EditKeyChangedEvent event)
        {
            DocumentEntity document = event.getDocument();
            logDocumentEvent("EditKeyChangeddEvent", document);
            generateNotificationFromEvent(editKeyChangedRegistrations, document, null, true);
        }

        public void handleRegisterDocumentVersionEvent(RegisterDocumentVersionEvent event)
        {
            Identifier documentId = event.getDocumentId();
            // The event carries only an id. The document must still exist when the event is
            // handled.
            DocumentEntity document = documentManager.findDocument(documentId);

            Verify.state(document != null);
            
            logDocumentEvent("RegisterDocumentVersionEvent", document);
            generateNotificationFromEvent(registerDocumenVersionRegistrations, document, null, true);
        }

        public void handleDocumentKnownChangedEvent(DocumentKnownChangedEvent event)
        {
            DocumentEntity document = event.getDocument();

            Verify.state(document != null);
            
            // refetch the document to prevent stale entities.
            document = (DocumentEntity) document.refetch();

            logDocumentEvent("DocumentKnownChangedEvent", document);

            generateNotificationFromEvent(documentKnownChangedRegistrations, document, null, false);
        }

        public void registerForVersionAvailabilityChangedEvent(StatusClass statusClass)
        {
            // Registering the same class twice adds it twice, so it would be consulted and could
            // publish twice for one event.
            versionAvailabilityChangedRegistrations.add(statusClass);
        }

        public void registerForDocumentCreatedEvent(StatusClass statusClass)
        {
            documentCreatedRegistrations.add(statusClass);
        }

        public void registerForEditKeyChangedEvent(StatusClass statusClass)
        {
            editKeyChangedRegistrations.add(statusClass);
        }

        public void registerForDocumentKnownChangedEvent(StatusClass statusClass)
        {
            documentKnownChangedRegistrations.add(statusClass);
        }

        public void registerForRegisterDocumentVersionEvent(StatusClass statusClass)
        {
            registerDocumenVersionRegistrations.add(statusClass);

        }
    }
}
