/*
 * Keeps a local store of email footer templates in step with a remote manifest, and answers footer
 * requests that arrive as integration messages. doStart looks up the services it needs and builds
 * one fetcher per category (HTML, RTF, TXT). refreshFooters, usually driven by
 * refreshFootersPeriodically, downloads the manifest. When the manifest is newer than the stored
 * footers, refreshFooters replaces them through delete and insert commands and then rebuilds the
 * fetchers. handleFooterMessageEvent turns a message into a request, composes footer text with the
 * fetcher chosen by MIME type, and either replies directly or dispatches an event;
 * createFooterResponseMessage splits each reply into numbered segments.
 */
package com.jalteza.domain.footer.service;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.documentemail.FooterRequest;
import com.jalteza.domain.document.documentemail.FooterRequestEvent;
import com.jalteza.domain.document.documentemail.FooterRequestImpl;
import com.jalteza.domain.entity.DomainManagerImpl;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterEntityFactory;
import com.jalteza.domain.footer.FooterEntityRepository;
import com.jalteza.domain.footer.FooterManager;
import com.jalteza.domain.persistence.work.command.PersistentWorkStrategyImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.FooterMessageEvent;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.integration.internal.EmailClientImpl;
import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.network.global.http.HttpBasicTransport;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.util.GlobalThreadPool;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.infrastructure.work.command.WorkStrategy;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class FooterManagerImpl extends DomainManagerImpl implements FooterManager, EventConsumer {
    /**
     * The Class passed to the logger is resolved through class$ and cached in
     * footerManagerImplClass the first time this expression runs.
     */
    private static final Logger logger = Logger.getLogger(com.jalteza.domain.footer.service.FooterManagerImpl.footerManagerImplClass == null ? (com.jalteza.domain.footer.service.FooterManagerImpl.footerManagerImplClass = class$("com.jalteza.domain.footer.service.FooterManagerImpl")) : com.jalteza.domain.footer.service.FooterManagerImpl.footerManagerImplClass);
    /**
     * generateFooterBody adds these around composed text only when that text is non-empty.
     */
    private static String HTML_START_TAG = "<HTML><BODY>";
    private static String HTML_END_TAG = "</BODY></HTML>";
    private FooterEntityRepository footerRepository;
    private FooterEntityFactory footerFactory;
    private SystemPreferenceManager systemPreferenceManager;
    private UserPreferenceManager userPreferenceManager;
    private FooterManagerMessenger messenger;
    /**
     * Each fetcher serves one category; initializeFetchers replaces all three with new instances.
     */
    private FooterFetcher htmlFooterFetcher;
    private FooterFetcher rtfFooterFetcher;
    private FooterFetcher txtFooterFetcher;
    private GlobalThreadPool threadPool;
    private final TimerService timerService;
    /**
     * Milliseconds between refresh runs, read from "emailfooter.refresh.period" in doStart; the
     * default of 86400000 is 24 hours.
     */
    private long refreshPeriod;
    private HttpBasicTransport httpBasicTransport;
    /**
     * Local start flag, set to true only when every step of the try block in doStart completes;
     * isOperational also needs the superclass to be operational.
     */
    private boolean isOperational = false;
    /**
     * Assigned only when the context offers an integration service; otherwise it stays null.
     */
    private IntegrationService integrationService;
    /**
     * Maximum number of characters in each "SegmentN" element of a reply message;
     * setMessageSegmentSize accepts only values above 1.
     */
    private int messageSegmentSize = 8192;
    /**
     * Caches for Class objects resolved by class$; each is filled the first time its expression
     * runs and reused after that.
     */
    static Class footerManagerImplClass;
    static Class systemPreferenceManagerClass;
    static Class globalThreadPoolClass;
    static Class footerEntityRepositoryClass;
    static Class userPreferenceManagerClass;
    static Class httpBasicTransportClass;
    static Class integrationServiceClass;
    static Class footerEntityClass;
    static Class footerManagerClass;
    static Class unitOfWorkManagerClass;

    public FooterManagerImpl(DomainContext context, TimerService timerService) {
        super(context);
        this.timerService = timerService;
    }

    protected void doStart() {
        super.doStart();

        try {
            this.systemPreferenceManager = (SystemPreferenceManager)this.getContext().getService(systemPreferenceManagerClass == null ? (systemPreferenceManagerClass = class$("com.jalteza.infrastructure.preference.SystemPreferenceManager")) : systemPreferenceManagerClass);
            this.threadPool = (GlobalThreadPool)this.getContext().getService(globalThreadPoolClass == null ? (globalThreadPoolClass = class$("com.jalteza.infrastructure.util.GlobalThreadPool")) : globalThreadPoolClass);
            this.footerRepository = (FooterEntityRepository)this.getContext().getService(footerEntityRepositoryClass == null ? (footerEntityRepositoryClass = class$("com.jalteza.domain.footer.FooterEntityRepository")) : footerEntityRepositoryClass);
            // The factory comes from the repository, so the repository lookup on the line above
            // must succeed first.
            this.footerFactory = (FooterEntityFactory)this.footerRepository.getFactory();
            this.userPreferenceManager = (UserPreferenceManager)this.getContext().getService(userPreferenceManagerClass == null ? (userPreferenceManagerClass = class$("com.jalteza.infrastructure.preference.UserPreferenceManager")) : userPreferenceManagerClass);
            this.refreshPeriod = this.systemPreferenceManager.getLong("emailfooter.refresh.period", 86400000L);
            this.httpBasicTransport = (HttpBasicTransport)this.getContext().getService(httpBasicTransportClass == null ? (httpBasicTransportClass = class$("com.jalteza.infrastructure.network.global.http.HttpBasicTransport")) : httpBasicTransportClass);
            // The messenger is built from the transport and the preference manager fetched above
            // it.
            this.messenger = new FooterManagerMessenger(this.httpBasicTransport, this.systemPreferenceManager);
            if (this.getContext().containsService(integrationServiceClass == null ? (integrationServiceClass = class$("com.jalteza.infrastructure.integration.IntegrationService")) : integrationServiceClass)) {
                this.integrationService = (IntegrationService)this.getContext().getService(integrationServiceClass == null ? (integrationServiceClass = class$("com.jalteza.infrastructure.integration.IntegrationService")) : integrationServiceClass);
            }

            // The fetchers are built last, and the operational flag is set only after they exist.
            this.initializeFetchers();
            this.isOperational = true;
        } catch (Exception ex) {
            logger.error("Unable to start footer manager: " + ex.getMessage());
            this.isOperational = false;
        }

        // Registration sits outside the try, so the manager receives events even after a failed
        // start. composeFooterText then returns null, and each request is answered as ignored.
        this.getContext().getEventBus().register(this);
    }

    /**
     * Public so that refreshFooters can call it after replacing stored footers; each call drops
     * the previous fetchers.
     */
    public void initializeFetchers() {
        this.htmlFooterFetcher = new FooterFetcher(this.getContext(), "HTML");
        this.rtfFooterFetcher = new FooterFetcher(this.getContext(), "RTF");
        this.txtFooterFetcher = new FooterFetcher(this.getContext(), "TXT");
    }

    public Class getEntityClass() {
        return footerEntityClass == null ? (footerEntityClass = class$("com.jalteza.domain.footer.FooterEntity")) : footerEntityClass;
    }

    public Class getRegistrationKey() {
        return footerManagerClass == null ? (footerManagerClass = class$("com.jalteza.domain.footer.FooterManager")) : footerManagerClass;
    }

    public boolean isOperational() {
        // Both the superclass state and the local start flag must be true.
        return super.isOperational() && this.isOperational;
    }

    public boolean isFooterEnabled() {
        // A stored "email.footer" value of STATE_EMAIL_FOOTER_OFF, or no value at all (the default
        // here is OFF), turns footers off.
        return this.isOperational() && this.userPreferenceManager.getInt("email.footer", UserPreferenceManager.STATE_EMAIL_FOOTER_OFF) != UserPreferenceManager.STATE_EMAIL_FOOTER_OFF;
    }

    /**
     * Keys are the decimal positions "0", "1", ... of each footer in the order find returns them,
     * and the values are the footer payloads. For three stored footers the keys are "0", "1" and
     * "2". Any failure gives an empty map instead of an exception.
     */
    public Map createFooterMap() {
        Map footerMap;
        try {
            List results = this.footerRepository.find();
            footerMap = new HashMap(results.size());
            Iterator iter = results.iterator();

            // The counter and the iterator advance together, so each key matches the position of
            // its footer.
            for(int i = 0; i < results.size(); ++i) {
                FooterEntity footer = (FooterEntity)iter.next();
                footerMap.put(Integer.toString(i), footer.getPayload());
            }
        } catch (Exception e) {
            logger.error("Unable to create footer map", e);
            footerMap = new HashMap();
        }

        return footerMap;
    }

    /**
     * Each getNext method delegates to the fetcher of its category; FooterFetcher decides which
     * footer comes next.
     */
    public FooterEntity getNextHtmlFooter() {
        return this.htmlFooterFetcher.getNextFooter();
    }

    public FooterEntity getNextRtfFooter() {
        return this.rtfFooterFetcher.getNextFooter();
    }

    public FooterEntity getNextTxtFooter() {
        return this.txtFooterFetcher.getNextFooter();
    }

    public String composeHtmlFooterText(List versionDescriptors) {
        return this.composeFooterText(versionDescriptors, this.htmlFooterFetcher);
    }

    public String composeRtfFooterText(List versionDescriptors) {
        return this.composeFooterText(versionDescriptors, this.rtfFooterFetcher);
    }

    public String composeTxtFooterText(List versionDescriptors) {
        return this.composeFooterText(versionDescriptors, this.txtFooterFetcher);
    }

    /**
     * Returns null when footers are disabled (this includes a non-operational manager), when
     * either argument is null, when the fetcher has no footer, or when fetching or composing
     * throws. Otherwise it returns the text FooterTextComposer builds from the footer template and
     * the version descriptors.
     */
    protected String composeFooterText(List versionDescriptors, FooterFetcher footerFetcher) {
        if (this.isFooterEnabled() && versionDescriptors != null && footerFetcher != null) {
            FooterEntity footer = null;

            try {
                String footerText = "";
                // The clock is read only when debug logging is on; otherwise timestamp stays -1
                // and is never read.
                long timestamp = -1L;
                if (logger.isDebugEnabled()) {
                    timestamp = System.currentTimeMillis();
                }

                footer = footerFetcher.getNextFooter();
                // An empty category returns null before any composer is created.
                if (footer == null) {
                    return null;
                } else {
                    FooterTextComposer composer = new FooterTextComposer(this.getContext(), footer);
                    footerText = composer.compose(versionDescriptors);
                    if (logger.isDebugEnabled()) {
                        long elapsedMillis = System.currentTimeMillis() - timestamp;
                        logger.debug("Fetched footer template and composed actual footer in " + elapsedMillis + " milliseconds. " + footerText);
                    }

                    return footerText;
                }
            } catch (Exception e) {
                // The message names the footer label when a footer was fetched before the failure;
                // otherwise it names only the category.
                logger.error("Unable to compose " + footerFetcher.getCategory() + " footer" + (footer == null ? " text" : ": " + footer.getLabel()), e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs one refresh on the thread pool at once, then schedules another call of itself after
     * refreshPeriod milliseconds. Each run therefore queues exactly one successor, and refreshes
     * follow each other one period apart.
     */
    public void refreshFootersPeriodically() {
        this.threadPool.executeAsynchronously(new Runnable() {
            public void run() {
                FooterManagerImpl.this.refreshFooters();
            }
        });
        NamedTimer timer = this.timerService.getGlobalTimer();
        timer.schedule(new TimerTask() {
            public void run() {
                FooterManagerImpl.this.refreshFootersPeriodically();
            }
        }, this.refreshPeriod);
    }

    /**
     * The store is replaced only when the manifest timestamp is newer than the local one. When the
     * manifest cannot be fetched, the method returns before the fetchers are rebuilt.
     */
    public void refreshFooters() {
        if (!this.isOperational()) {
            logger.warn("Unable to refresh footers. Footer manager is not operational");
        } else {
            try {
                String footerManifestString;
                try {
                    // An ApplicationException while fetching the manifest is logged at debug level
                    // only and handled like a null response.
                    footerManifestString = this.messenger.fetchUrlContent();
                } catch (ApplicationException e) {
                    logger.debug("Exception thrown while fetching contents of footer manifest from server: " + this.messenger.getUrlDetail(), e);
                    footerManifestString = null;
                }

                if (footerManifestString == null) {
                    logger.debug("Unable to fetch contents of footer manifest from server: " + this.messenger.getUrlDetail());
                    return;
                }

                FooterManifest footerManifest = new FooterManifest();
                footerManifest.parse(footerManifestString);
                logger.debug("Footer manifest timestamp: " + new Date(footerManifest.getTimestamp()));
                // findCurrentTimestamp returns -1 for an empty store, so any manifest with a
                // timestamp of zero or more triggers replacement. With stored 1000 and manifest
                // 2000 the footers are replaced; with stored 2000 and manifest 2000 they are kept.
                long currentTimestamp = this.findCurrentTimestamp();
                if (currentTimestamp > 0L) {
                    logger.debug("Local footer timestamp: " + new Date(currentTimestamp));
                } else {
                    logger.debug("There are no local footers");
                }

                if (currentTimestamp >= footerManifest.getTimestamp()) {
                    logger.debug("Local footers are current");
                } else {
                    UnitOfWorkManager uowManager = (UnitOfWorkManager)this.getContext().getService(unitOfWorkManagerClass == null ? (unitOfWorkManagerClass = class$("com.jalteza.infrastructure.work.UnitOfWorkManager")) : unitOfWorkManagerClass);
                    // Deletion and insertion are two separate executions of the persistent
                    // strategy. Insertion is attempted only after deletion returns without an
                    // ApplicationException.
                    WorkStrategy strategy = new PersistentWorkStrategyImpl(uowManager);
                    Command command = new FooterManagerImpl.DeleteFootersCommand(this.getContext(), this);

                    Integer count;
                    try {
                        count = (Integer)strategy.execute(command);
                        logger.info("Removed " + count + " footers");
                        command = new FooterManagerImpl.InsertFootersCommand(this.getContext(), this, footerManifest);

                        try {
                            count = (Integer)strategy.execute(command);
                            logger.info("Inserted " + count + " new footers");
                        } catch (ApplicationException e) {
                            logger.error("Unable to insert new footers", e);
                        }
                    } catch (ApplicationException e) {
                        logger.error("Unable to delete local footers", e);
                    }
                }

                // Reached whether the local footers were already current, were replaced, or failed
                // to insert, so the fetchers are rebuilt on each of those paths.
                this.initializeFetchers();
            } catch (Exception e) {
                logger.error("Unable to refresh local footers", e);
            }

        }
    }

    /**
     * Only the first footer's timestamp is read; insertFooters gives every footer of one refresh
     * the same manifest timestamp. A result of -1 means there are no local footers.
     */
    public long findCurrentTimestamp() {
        long currentTimestamp = -1L;
        List footers = this.footerRepository.find();
        if (!footers.isEmpty()) {
            FooterEntity footer = (FooterEntity)footers.get(0);
            currentTimestamp = footer.getTimestamp();
            logger.debug("There are " + footers.size() + " local footers (" + new Date(currentTimestamp) + ")");
        } else {
            logger.debug("There are no local footers");
        }

        return currentTimestamp;
    }

    /**
     * Marks each stored footer with registerForDelete and returns how many were found;
     * refreshFooters runs it through DeleteFootersCommand.
     */
    protected int deleteFooters() {
        List footers = this.footerRepository.find();
        logger.debug("Deleting " + footers.size() + " local footers");
        Iterator iterator = footers.iterator();

        while(iterator.hasNext()) {
            FooterEntity footer = (FooterEntity)iterator.next();
            footer.registerForDelete();
        }

        return footers.size();
    }

    /**
     * Walks the manifest map of category key to URL list and downloads each URL. For each download
     * it creates a footer entity with the running index, the URL, the manifest timestamp, the
     * category key and the content. A URL that fails to download is logged and skipped without
     * using up an index. If the HTML entry comes first with two URLs whose second fails, followed
     * by one TXT URL, the footers get indexes 0 and 1 and the method returns 2.
     */
    protected int insertFooters(FooterManifest footerManifest) {
        int index = 0;
        Map footerMap = footerManifest.getFooterMap();
        Iterator entryIterator = footerMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            String key = (String)entry.getKey();
            List footerContentList = (List)entry.getValue();
            Iterator urlIterator = footerContentList.iterator();

            while(urlIterator.hasNext()) {
                String footerUrl = (String)urlIterator.next();

                try {
                    String footerContent = this.messenger.fetchUrlContent(footerUrl);
                    FooterEntity footer = this.footerFactory.create(index, footerUrl, footerManifest.getTimestamp(), key, footerContent);
                    logger.debug("Creating " + key + " footer: " + footer.getLabel() + "; timestamp: " + new Date(footerManifest.getTimestamp()));
                    ++index;
                } catch (ApplicationException e) {
                    logger.error("Unable to fetch footer: " + footerUrl, e);
                }
            }
        }

        return index;
    }

    /**
     * Checks the event, its message and the exchange ID, then builds a FooterRequest from the
     * message elements. Every Throwable is caught here. When the exchange ID was already read, an
     * empty reply with DontShow "True" is sent, and a failure of that reply is logged on its own.
     */
    public void handleFooterMessageEvent(FooterMessageEvent event) {
        Message message = null;
        String exchangeId = null;

        try {
            Verify.argumentNotNull(event, "event");
            message = event.getMessage();
            Verify.argumentNotNull(message, "message");
            exchangeId = message.getExchangeID();
            Verify.argumentNotNull(exchangeId, "exchangeId");
            logger.info("[FOOTER PROCESSING] footer request: " + exchangeId);
            FooterRequest request = new FooterRequestImpl(exchangeId, message.elements());
            this.processFooterRequest(request);
        } catch (Throwable t) {
            if (exchangeId != null) {
                try {
                    this.sendReply(exchangeId, null, false);
                } catch (Throwable replyError) {
                    logger.error("Unable to process footer request (and unable to notify addin): " + message, replyError);
                }
            }

            logger.error("Unable to process footer request: " + message, t);
        }

    }

    private void processFooterRequest(FooterRequest request) {
        // Only policies PROMPT and ON produce a footer; any other value is answered as ignored.
        // Policy ON with "notify.of.xp.outlook.security" set replies directly. Otherwise an event
        // is dispatched, and it prompts only under policy PROMPT.
        int includeFooterPolicy = this.userPreferenceManager.getInt("email.footer", UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT);
        if (includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_ON || includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT) {
            // The text is composed before the policy branches, so an empty result is answered as
            // ignored under either policy.
            String footerContent = this.generateFooterBody(request);
            if (ObjectUtils.isEmpty(footerContent)) {
                this.ignoreFooterRequest(request);
            } else {
                if (includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_ON && this.userPreferenceManager.getBoolean("notify.of.xp.outlook.security")) {
                    this.sendReply(request, footerContent);
                } else {
                    try {
                        // Under policy ON without the security preference, the event is dispatched
                        // with doPrompt false.
                        boolean doPrompt = includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT;
                        FooterRequestEvent requestEvent = new FooterRequestEvent(this.getContext(), request, doPrompt, footerContent);
                        requestEvent.dispatchImmediately();
                    } catch (Throwable t) {
                        this.ignoreFooterRequest(request);
                        logger.error("Unable to handle footer request: ", t);
                    }
                }

            }
        } else {
            this.ignoreFooterRequest(request);
        }
    }

    /**
     * HTML requests use the HTML fetcher and get non-empty text wrapped in the HTML tags. Requests
     * that are neither HTML nor RTF use the TXT fetcher and are not wrapped. Null or empty text is
     * returned unchanged.
     */
    private String generateFooterBody(FooterRequest request) {
        String footerContent;
        if (request.isHTMLMimeType()) {
            footerContent = this.composeHtmlFooterText(request.getVersionDescriptors());
            if (footerContent != null && footerContent.length() > 0) {
                footerContent = HTML_START_TAG + footerContent + HTML_END_TAG;
            }
        } else if (request.isRTFMimeType()) {
            footerContent = this.composeHtmlFooterText(request.getVersionDescriptors());
            if (footerContent != null && footerContent.length() > 0) {
                footerContent = HTML_START_TAG + footerContent + HTML_END_TAG;
            }
        } else {
            footerContent = this.composeTxtFooterText(request.getVersionDescriptors());
        }

        return footerContent;
    }

    /**
     * Answers with no footer and DontShow "True"; a failure to send is only logged.
     */
    private void ignoreFooterRequest(FooterRequest request) {
        try {
            this.sendReply(request.getExchangeId(), null, false);
        } catch (ApplicationException e) {
            logger.error("Unable to handle footer response event", e);
        }

    }

    /**
     * Answers with the footer and DontShow "False"; a failure to send is only logged.
     */
    private void sendReply(FooterRequest request, String footerContent) {
        try {
            this.sendReply(request.getExchangeId(), footerContent, true);
        } catch (ApplicationException e) {
            logger.error("Unable to handle footer response event", e);
        }

    }

    /**
     * Builds the segmented reply and hands it to the integration service's mail client. The logged
     * size is the character count of the whole footer, or 0 when it is null. An
     * ApplicationException reaches the caller.
     */
    public void sendReply(String exchangeId, String footerContent, boolean doAttach) throws ApplicationException {
        Message msg = this.createFooterResponseMessage(exchangeId, footerContent, doAttach);
        int size = 0;
        if (footerContent != null) {
            size = footerContent.length();
        }

        logger.info("[FOOTER PROCESSING] footer request: " + exchangeId + " (" + size + " characters)");
        ((EmailClientImpl)this.integrationService.getMailClient()).sendFooterReply(msg);
    }

    /**
     * "Event" is always "EmailFooterRequested", and "DontShow" is the inverse of show. Segment
     * elements are added only when ObjectUtils.isNotEmpty accepts the footer, so an ignored
     * request carries just these two elements.
     */
    public Message createFooterResponseMessage(String exchangeId, String footer, boolean show) {
        Verify.argument(exchangeId != null, "Cannot create footer response for null exchange Id");
        Message msg = new Message(Message.REPLY_TYPE, exchangeId);
        msg.elements().put("Event", "EmailFooterRequested");
        msg.elements().put("DontShow", show ? "False" : "True");
        if (ObjectUtils.isNotEmpty(footer)) {
            int start = 0;

            // Split the footer into numbered segments of at most messageSegmentSize characters
            int i;
            int stop;
            // With a segment size of 8192 and a 20000-character footer, Segment1 holds 0..8192,
            // Segment2 holds 8192..16384 and Segment3 holds 16384..20000. The loop ends with i at
            // 4, so SegmentCount is 3 and StringLength is 20000.
            for(i = 1; start < footer.length(); start += this.messageSegmentSize) {
                stop = footer.length();
                // Clamps the last segment to the end of the footer so that substring never runs
                // past it.
                if (stop > start + this.messageSegmentSize) {
                    stop = start + this.messageSegmentSize;
                }

                msg.elements().put("Segment" + i, footer.substring(start, stop));
                ++i;
            }

            msg.elements().put("SegmentCount", String.valueOf(i - 1));
            msg.elements().put("StringLength", String.valueOf(footer.length()));
        }

        return msg;
    }

    public int getMessageSegmentSize() {
        return this.messageSegmentSize;
    }

    public void setMessageSegmentSize(int messageSegmentSize) {
        // A size of 0 or less would never advance start in the segment loop; this check rejects
        // any value not above 1.
        Verify.argument(messageSegmentSize > 1, "messageSegmentSize must be greater than 1");
        this.messageSegmentSize = messageSegmentSize;
    }

    /**
     * Resolves a class by name for the cached Class fields, turning ClassNotFoundException into
     * NoClassDefFoundError with the original exception as its cause.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Wraps insertFooters so that refreshFooters can run it through a WorkStrategy; the count
     * comes back as an Integer, which refreshFooters casts.
     */
    private class InsertFootersCommand extends CommandImpl {
        private FooterManifest footerManifest;
        private FooterManagerImpl footerManager;

        public InsertFootersCommand(Context context, FooterManagerImpl footerManager, FooterManifest footerManifest) {
            super(context);
            Verify.argument(footerManifest != null);
            Verify.argument(footerManager != null);
            this.footerManifest = footerManifest;
            this.footerManager = footerManager;
        }

        public Object execute() throws ApplicationException {
            int count = this.footerManager.insertFooters(this.footerManifest);
            return new Integer(count);
        }
    }

    /**
     * Wraps deleteFooters in the same way; refreshFooters logs its Integer result as the number of
     * removed footers.
     */
    private class DeleteFootersCommand extends CommandImpl {
        private FooterManagerImpl footerManager;

        public DeleteFootersCommand(Context context, FooterManagerImpl footerManager) {
            super(context);
            Verify.argument(footerManager != null);
            this.footerManager = footerManager;
        }

        public Object execute() throws ApplicationException {
            int count = this.footerManager.deleteFooters();
            return new Integer(count);
        }
    }
}
