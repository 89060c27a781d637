/*
 * Keeps the application up to date through a persisted state machine that a repeating timer
 * drives. On each timer tick, timeToCheckForUpdate either counts a stored tick counter down or
 * compares the clock with a stored defer time, depending on the current state. When a check is
 * due, a pooled thread downloads an XML list of build ranges and dispatches
 * ApplicationUpdateEvent, so that a listener can call installUpdate or postpone. Installing
 * downloads or reuses an installer executable, checks it with an external signature checker, runs
 * it and waits, then reads installer.properties to choose the next state. The state, counter,
 * defer time and installing build number live in UserDataManager and are saved as they change, and
 * doStart must run init before any state query or timer tick.
 */
package com.jalteza.domain.update;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityChangedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.event.ShutdownEvent;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.lifecycle.SystemStartedEvent;
import com.jalteza.infrastructure.network.global.http.HttpBasicTransport;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UrlDescriptor;
import com.jalteza.infrastructure.preference.UserDataManager;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.infrastructure.util.GlobalThreadPool;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.util.ProductVersion;
import com.jalteza.util.Verify;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of the ApplicationUpdateService interface.
 *
 */

public class ApplicationUpdateServiceImpl extends ManagedLifeCycleImpl
    implements ApplicationUpdateService, EventConsumer {

    /* The logger */
    private static final Logger logger =
        Logger.getLogger(com.jalteza.domain.update.ApplicationUpdateServiceImpl.class);

    /**
     * Millisecond durations; the trailing comments show the derivation, for example DAY = 60000 *
     * 60 * 24 = 86400000.
     */
    private static final long MINUTE = 60000L;
    private static final long HOUR = 3600000L; // 60000L * 60L
    private static final long DAY = 86400000L; // 60000L * 60L * 24L
    private static final long MONTH = 2592000000L; // 60000L * 60L * 24L * 30L

    /**
     * Bounds for the persisted tick counter: NORMAL keeps it within MIN_COUNTER..MAX_COUNTER, and
     * a freshly drawn counter falls in MIN_RANDOM_COUNTER..MAX_COUNTER, so a new user waits at
     * least 60 ticks before the first check.
     */
    private static final int MIN_COUNTER = 0;
    private static final int MIN_RANDOM_COUNTER = 60;
    private static final int MAX_COUNTER = 400;

    /**
     * Subdirectory of the application directory that holds the update list, downloaded installers
     * and installer.properties; doInitialize creates it.
     */
    private static final String DOWNLOAD_DIR_NAME = "update";

    /**
     * Read from the download directory by loadInstallProperties; its 'state' key picks the state
     * that follows an install, and cleanupInstall deletes it.
     */
    static final String INSTALLER_PROPERTIES = "installer.properties";
    /**
     * Used both as the remote name appended to the descriptor path and as the local cache file
     * name.
     */
    private static final String UPDATE_FILE_NAME = "update_installer.xml";
    /**
     * Installer name prefix; with build 512 the remote name is '<prefix>512' and the local file is
     * '<prefix>512.exe'.
     */
    private static final String UPDATE_FILENAME = "NextPage_";

    /**
     * Added to the current time by changeState: 2 hours for INSTALL_DEFERRED and 30 days for
     * INSTALL_DECLINED.
     */
    private static final long INSTALL_DEFER_TIME = 2 * HOUR;
    private static final long INSTALL_DECLINED_TIME = 30 * DAY;

    /**
     * Supplies the build number of the running code, which the XML ranges are matched against.
     */
    private static final ProductVersion productVersion = new ProductVersion();
    private static final Random random = new Random();

    /**
     * Provides the global timer on which startTimer schedules timerTask.
     */
    private final TimerService timerService;

    /**
     * The currently scheduled repeating task; stopTimer cancels it and sets it to null, so a
     * second stop does nothing.
     */
    private TimerTask timerTask;

    /**
     * Counter given to changeToNormal after a prompt or a failed check. With the default
     * one-minute interval, 240 ticks puts the next check about four hours out. init can override
     * it from update.count.postpone.
     */
    private int postponeCounter = 240;

    /**
     * Used as both the first delay and the period of the timer, and overridden from
     * update.timer.millis in init; a value of zero or less means startTimer schedules nothing.
     */
    private long timerInterval = 1 * MINUTE;

    /**
     * Set in doInitialize; the update list, the installers and installer.properties all resolve
     * against it.
     */
    private File downloadDirectory;

    /**
     * Created by init in doStart; every is* query and state change goes through it, so none of
     * them may run before start.
     */
    private SystemStateManager systemStateManager;

    /**
     * Non-null only while downloadFileHttp is transferring, and reset in its finally; it is
     * volatile so that cancelUpdate on another thread sees the current stream.
     */
    private volatile HttpDownloadObserver httpObserver;

    /**
     * Written by handleConnectionChange and tested at the top of timeToCheckForUpdate.
     */
    private boolean networkConnected = false;

    private final DomainContext context;

    private UserDataManager userDataManager;

    private IdentityManager identityManager;

    /**
     * Used by readInstallProperties to see whether the installer process is still alive.
     */
    private final Win32 win32;

    /**
     * Poll interval, in milliseconds, while waiting for the installer process to exit.
     */
    public static final long PROCESS_SLEEP_TIME = 300; // .3 sec

    /**
     * Creates a new ApplicationUpdateServiceImpl instance.
     *
     * @param context  the DomainContext for this service; cannot be <code>null</code>
     * @param timerService  the TimerService for this service; cannot be <code>null</code>
     */
    public ApplicationUpdateServiceImpl(DomainContext context, TimerService timerService) {
        this.context = context;
        this.timerService = timerService;
        win32 = new Win32Impl();
    }

    SystemStateManager getSystemStateManager() {
        return systemStateManager;
    }

    /**
     * Fetch which 'tick' we are
     */
    private int getUpdateCounter() {
        // A missing counter means no value has been stored yet, so a random start of 60..400 is
        // drawn and saved at once; later ticks then count down from that same value.
        Integer counter = userDataManager.getInteger("update.count");
        if (counter == null) {
            counter = new Integer(initializeCounter());
            setUpdateCounter(counter.intValue());
        }
        int updateCounter = counter.intValue();

        // Checked only when assertions are enabled; otherwise a stored value outside 0..400 is
        // returned unchanged.
        assert(updateCounter >= MIN_COUNTER && updateCounter <= MAX_COUNTER);
        if (logger.isDebugEnabled()) {
            logger.debug("UpdateCounter = " + updateCounter);
        }

        return updateCounter;
    }

    /**
     * Determine our initial counter
     */
    private int initializeCounter() {
        // Give it some randomness, we don't want to update everyone at the same time
        int randomNum = nextRandomInt(MIN_RANDOM_COUNTER, MAX_COUNTER);
        // Holds by construction of nextRandomInt for the bounds 60 and 400.
        assert randomNum >= MIN_RANDOM_COUNTER && randomNum <= MAX_COUNTER;
        if (logger.isDebugEnabled()) {
            logger.debug("InitializeCounter to " + randomNum);
        }
        return randomNum;
    }

    /**
     * Generates a random number
     */
    private int nextRandomInt(int min, int max) {
        // Random.nextInt(n) returns 0..n-1, so max + 1 - min makes both ends inclusive: for 60 and
        // 400 this is nextInt(341), giving 0..340, and adding 60 gives 60..400.
        int randomNum = random.nextInt(max + 1 - min);
        randomNum = randomNum + min;
        return randomNum;
    }

    private void setUpdateCounter(int updateCounter) {
        // Writes and saves on every call, even when the value has not changed; only the lower
        // bound is asserted, and changeToNormal enforces the upper bound.
        assert updateCounter >= MIN_COUNTER;
        userDataManager.put("update.count", new Integer(updateCounter));
        userDataManager.save();

        if (logger.isDebugEnabled()) {
            logger.debug("SetuUpdateCounter to " + updateCounter);
        }
    }

    long getDeferTime() {
        // Absolute epoch milliseconds before which the deferred states do not fire; it defaults to
        // 0 when unset, which is what NORMAL and INSTALLING expect.
        long deferTime = userDataManager.getLong("update.defer.time", 0);
        assert deferTime >= 0;
        if (logger.isDebugEnabled()) {
            logger.debug("DeferTime " + deferTime);
        }

        return deferTime;
    }

    /**
     * Return true if currently downloading
     */
    public boolean isDownloading() {
        return systemStateManager.isDownloading();
    }

    /**
     * Check the server for an update, returns void since the client
     * needs to wait for an event containing status of whether an update is needed
     * or not.
     */
    public void checkForUpdate() {
        // The true flag lets a user-started check also report 'no update' and failures through
        // events; timer-started checks pass false and keep quiet.
        asyncCheckForUpdate(true);
    }

    /**
     * This will start a thread to see if an update is on the server.
     * This method will return to the caller immediately and the
     * UpdateFileChecker will dispatch an event  when it's done
     */
    private void asyncCheckForUpdate(boolean calledByUser) {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting a new thread to check for updates");
        }
        GlobalThreadPool threadPool =
            (GlobalThreadPool)context.getService(GlobalThreadPool.class);
        // Returns at once; UpdateFileChecker runs checkServerForUpdate on a pooled thread and only
        // logs its ApplicationException.
        threadPool.executeAsynchronously(new UpdateFileChecker(calledByUser));
    }

    /**
     * Download the update and run the install.
     * When it's done a read of the properties files (installer.properties) will
     * tell the system what state it's in and will reset everything accordingly.
     */
    public void installUpdate() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting a new thread to download update");
        }
        GlobalThreadPool threadPool =
            (GlobalThreadPool)context.getService(GlobalThreadPool.class);
        // UpdateDownloader decides whether a local installer may be reused; the outcome reaches
        // callers only through status events and the log.
        threadPool.executeAsynchronously(new UpdateDownloader());
    }

    /**
     * Set the user defer time.
     */
    public void postpone(long deferTime) {
        // Moves straight to DEFERRED with an absolute epoch-millisecond time and a counter of 0,
        // so from then on the clock alone decides when the next check fires.
        systemStateManager.changeToDefer(deferTime);
    }

    public Class getRegistrationKey() {
        return ApplicationUpdateService.class;
    }

    /**
     * Do the work of checking the server for an update.
     */
    private synchronized void checkServerForUpdate(boolean calledByUser)
        throws ApplicationException {

        // Declared outside the try so that the failure event in the catch can carry it; it is
        // still 0 if the list could not be downloaded or parsed. The method is synchronized on
        // this instance, like downloadUpdateAndInstall and timeToCheckForUpdate, so their state
        // changes never interleave.
        int updateBuildNumber = 0;
        try {
            // Passing true forces a fresh download of the list on every check, overwriting any
            // cached copy.
            XmlUpdateFile updateFile = getUpdateBuildFile(true);
            updateBuildNumber = updateFile.getUpdateBuildNumber();
            int installingBuildNumber = getInstallingBuildNumber();
            // Example: with a running build of 500, an installing build of 0 and a matching range
            // whose to-build is 520 and which is not manual, 520 > 0, so the user is prompted.
            // updateBuildNumber stays 0 when no range gives a newer build, which then falls
            // through to 'no update'.
            if (updateBuildNumber > installingBuildNumber &&
                !updateFile.isManualUpdateRequired()) {
                // Returning to NORMAL with postponeCounter means that, if the user never answers
                // the prompt, the timer asks again after that many ticks.
                systemStateManager.changeToNormal(postponeCounter);
                
                // The two booleans tell the three outcomes apart: (true, false) here, (true, true)
                // for a manual update and (false, false) when no update is found.
                context.getEventBus().dispatchAsynchronousEvent(
                        new ApplicationUpdateEvent(context, updateBuildNumber, true, false));

                if (logger.isDebugEnabled()) {
                    logger.debug("Prompt user for an update - updateBuildNumber = " +
                        updateBuildNumber);
                }
            } else if (updateFile.isManualUpdateRequired()) {
                systemStateManager.changeToNormal(postponeCounter);

                context.getEventBus().dispatchAsynchronousEvent(
                        new ApplicationUpdateEvent(context, updateBuildNumber, true, true));

                if (logger.isDebugEnabled()) {
                    logger.debug("Prompt user for an update - MANUAL required, updateBuildNumber = " +
                        updateBuildNumber);
                }
            } else {
                // changeState(NORMAL) draws a fresh random counter of 60..400 instead of using
                // postponeCounter.
                systemStateManager.changeState(SystemState.NORMAL);

                // Only a user-started check hears that no update exists.
                if (calledByUser) {
                    context.getEventBus().dispatchAsynchronousEvent(
                            new ApplicationUpdateEvent(context, updateBuildNumber, false, false));
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("No update needed - updateBuildNumber = " +
                        updateBuildNumber);
                }
            }
        } catch (ApplicationException e) {
            // A failed download or parse also goes back to NORMAL with postponeCounter, so the
            // timer retries later; the exception is rethrown for UpdateFileChecker to log.
            systemStateManager.changeToNormal(postponeCounter);
            if (calledByUser) {
                context.getEventBus().dispatchAsynchronousEvent(
                        new ApplicationUpdateStatusEvent(context, updateBuildNumber, ApplicationUpdateStatusEvent.FAILED));
            }
            throw e;
        }
    }

    /**
     * Download the xml file off the server telling us what builds are
     * available for update.
     */
    private XmlUpdateFile getUpdateBuildFile(boolean checkServer)
        throws ApplicationException {
        File updateFile = new File(downloadDirectory, UPDATE_FILE_NAME);
        // With checkServer false, an existing cached list is reused; downloadUpdateAndInstall
        // passes false, so it acts on the list that the last check saved.
        if (checkServer || !updateFile.exists()) {
            // the file doesn't exist or we're checking the server then download
            downloadFileHttp(UPDATE_FILE_NAME, updateFile);
        }
        assert updateFile.exists();
        // Parsing needs the running build to choose the matching range.
        return parseUpdateFile(getRunningBuildNumber(), updateFile);
    }

    /**
     * Generic routine to handle an HTTP download.
     */
    private void downloadFileHttp(String remoteFile, File localFile)
        throws ApplicationException {
        SystemPreferenceManager systemPreferenceManager =
            (SystemPreferenceManager)context.getService(SystemPreferenceManager.class);
        // Host, port, path and the secure flag come from the descriptor registered under these two
        // names. The remote name is appended to the path directly, so any separator must already
        // be part of the path.
        UrlDescriptor urlDescriptor =
            systemPreferenceManager.getUrlDescriptor(
                "clear",
                "update");
        Verify.state(urlDescriptor != null, "Missing URL descriptor");

        if (logger.isDebugEnabled()) {
            logger.debug("Using this URL to download file " + urlDescriptor.toStringDebug());
            logger.debug("Download file " + remoteFile);
        }

        HttpBasicTransport httpBasicTransport =
            (HttpBasicTransport)context.getService(HttpBasicTransport.class);
        try {
            // Creating the stream creates or truncates the local file before the transfer starts.
            FileOutputStream fout = new FileOutputStream(localFile);
            // Stored in the field so that cancelUpdate can reach it; the catch below reads its
            // flag to tell a user cancel apart from a communication failure.
            httpObserver = new HttpDownloadObserver(fout);
            long startTime = System.currentTimeMillis();
            httpBasicTransport.fetchUrlContentIntoFile(
                urlDescriptor.getHost(),
                urlDescriptor.getPort(),
                urlDescriptor.getPath() + remoteFile,
                urlDescriptor.isSecure(),
                null,
                httpObserver);
            if (logger.isDebugEnabled()) {
                logger.debug("Time to download file " + remoteFile + " = " +
                    (System.currentTimeMillis() - startTime));
            }
        } catch (FileNotFoundException e) {
            throw new ApplicationException("Error opening file " +
                localFile.getAbsolutePath(), e);
        } catch (ServiceCommunicationException e) {
            // A cancelled download becomes an IllegalStateException, which
            // downloadUpdateAndInstall treats as a user cancel by returning to NORMAL instead of
            // deferring. httpObserver is still set at this point because the finally runs after
            // this catch.
            if (httpObserver.cancelDownload) {
                if (logger.isDebugEnabled()) {
                    logger.debug("User canceled the download");
                }
                throw new IllegalStateException("User canceled the download");
            } else {
                throw e;
            }
        } finally {
            // Cleared on every outcome, so a later cancelUpdate finds nothing to cancel.
            httpObserver = null;
        }
    }

    private XmlUpdateFile parseUpdateFile(int runningBuildNumber, File updateFile)
        throws ApplicationException {
        // The constructor parses the file straight away and wraps any parse or I/O error in
        // ApplicationException.
        return new XmlUpdateFile(runningBuildNumber, updateFile);
    }

    private int getRunningBuildNumber() {
        return productVersion.getBuildNumber();
    }

    private int getInstallingBuildNumber() {
        // 0 means no install is in progress; setInstallingBuildNumber stores the number just
        // before the installer runs, and cleanupInstall resets it.
        int updatingBuildNumber =
            userDataManager.getInt("update.installing.buildno", 0);
        Verify.argument(updatingBuildNumber >= 0,
            "The installing build number must be >= zero");
        if (logger.isDebugEnabled()) {
            logger.debug("InstallingBuildNumber = " + updatingBuildNumber);
        }
        return updatingBuildNumber;
    }

    /**
     * Delete the installer and clean up any side affects.
     */
    private void deleteInstaller(int updateBuildNumber) {
        File updateInstaller = buildInstallerFile(updateBuildNumber);

        if (logger.isDebugEnabled()) {
            logger.debug("DeleteInstaller " + updateInstaller.getAbsolutePath() +
                " exists " + updateInstaller.exists());
        }

        // File.delete returns false without throwing when the file is absent, so this is harmless
        // if the installer was never downloaded.
        updateInstaller.delete();

        // Try to delete the installer created properties file
        File installFile = new File(downloadDirectory, INSTALLER_PROPERTIES);

        if (logger.isDebugEnabled()) {
            logger.debug("Delete installer properties " + installFile.getAbsolutePath() +
                " exists " + installFile.exists());
        }

        // Removed so that a later readInstallProperties does not act on an outcome left by an
        // earlier install.
        installFile.delete();
    }

    private File buildInstallerFile(int updateBuildNumber) {
        // Example: build 512 gives the remote name '<prefix>512' and the local file
        // '<prefix>512.exe' in the download directory.
        String remoteFile = UPDATE_FILENAME + updateBuildNumber;
        return new File(downloadDirectory, remoteFile + ".exe");
    }

    /**
     * <code>ManagedLifeCycleImpl</code> method to perform initialization
     * logic for the <code>ApplicationUpdateService</code>.
     */
    @Override
    protected void doInitialize(String stackName) {
        super.doInitialize(stackName);

        RootDirectory directoryService =
            (RootDirectory)context.getService(RootDirectory.class);
        File rootDir = directoryService.getApplicationDirectory();

        downloadDirectory = new File(rootDir, DOWNLOAD_DIR_NAME);
        // mkdir creates only the last directory level and returns false if the directory already
        // exists; that result is ignored here.
        downloadDirectory.mkdir();

        if (logger.isDebugEnabled()) {
            logger.debug("Created download dir " + downloadDirectory.getAbsolutePath());
        }
    }

    /**
     * <code>ManagedLifeCycleImpl</code> method to perform startup logic
     * for the <code>ApplicationUpdateService</code>.
     */
    @Override
    protected void doStart() {
        super.doStart();
        // Must follow doInitialize, because building SystemStateManager in init may read
        // installer.properties from downloadDirectory.
        init();
    }

    /**
     * Perform object initialization.
     */
    private void init() {
        userDataManager = (UserDataManager)context.getService(UserDataManager.class);
        identityManager = (IdentityManager)context.getService(IdentityManager.class);

        // Stored preferences win over the field defaults, which only apply when a key is absent.
        timerInterval = userDataManager.getLong("update.timer.millis", timerInterval);
        postponeCounter = userDataManager.getInt("update.count.postpone", postponeCounter);

        initInstallDates();

        // Listeners are registered before systemStateManager exists; handleConnectionChange
        // touches only networkConnected, while handleSystemStartedEvent only logs the manager.
        registerListeners();

        // Building the manager restores the persisted state and may act on it: a stale DOWNLOADING
        // state resets to NORMAL, and INSTALLING reads installer.properties immediately.
        systemStateManager = new SystemStateManager();

        // Scheduled last, so the first tick always sees a fully built state manager.
        startTimer();
    }

    /**
     * Register for event from global services
     */
    private void registerListeners() {
        EventBus eventBus = context.getEventBus();
        eventBus.register(this, GlobalServicesAvailabilityChangedEvent.class);
        eventBus.register(this, SystemStartedEvent.class);
    }

    /**
     * Start the timer to periodically check if an update is available.
     */
    private void startTimer() {
        if (logger.isDebugEnabled()) {
            logger.debug("StartTimer with delay " + timerInterval);
        }
        // A non-positive interval schedules nothing, which turns off automatic checks;
        // checkForUpdate still works when the user starts it.
        if (timerInterval > 0) {
            timerTask = new TimerTask() {
                public void run() {
                    // An INSTALL_DEFERRED state that has come due installs directly on the timer
                    // thread; any other due state starts an asynchronous check that ends in a
                    // prompt.
                    if (timeToCheckForUpdate()) {
                        if (isInstallDeferred()) {

                            try {
                                // true lets the installer that was already downloaded for this
                                // build be reused.
                                downloadUpdateAndInstall(true);
                            } catch (ApplicationException e) {
                                logger.error("Error running install", e);
                            }
                        } else {
                            asyncCheckForUpdate(false);
                        }
                    }
                }
            };
            NamedTimer timer = timerService.getGlobalTimer();
            // The first run comes after one interval, then repeats every interval.
            timer.schedule(timerTask, timerInterval, timerInterval);
        }
    }

    /**
     * The timer calls this whenever it goes off and GOK (God Only Knows)
     * what's going on with an install so we just drop into a state machine
     * to figure out what to do.
     */
    synchronized boolean timeToCheckForUpdate() {
        // Called on every tick and synchronized with the check and install methods, so it waits
        // while an install holds the monitor.
        if (logger.isDebugEnabled()) {
            logger.debug("TimeToCheckForUpdate networkConnected = " +
                networkConnected + ", " + systemStateManager);
        }

        // Returns false here only when both are false: no connection has been reported and
        // hasValidLicense returns false. When either is true, the state-based logic below runs.
        if (!isNetworkAvailable() && !hasValidLicense()) {
            return false;
        } else if (isNormal()) {
            int updateCounter = getUpdateCounter();
            if (updateCounter < 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("It is time to check for an update N < 1");
                }
                return true;
            } else {
                setUpdateCounter(updateCounter - 1);
                if (logger.isDebugEnabled()) {
                    logger.debug("Not time to check for an update, counter = " +
                        getUpdateCounter());
                }
            }
        } else if (isDeferred() || isInstallDeclined() || isInstallDeferred()) {
            long deferTime = getDeferTime();
            // The comparison is strict, so a defer time of now + 1 set after a failure fires on
            // the next tick.
            if (System.currentTimeMillis() > deferTime) {
                if (logger.isDebugEnabled()) {
                    logger.debug("It is time to check for an update currenttime > defertime");
                }
                return true;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not time to check for an update. Will check around " + new Date(deferTime));
                }
            }
        } else if (isInstalling()) {
            // While INSTALLING, every tick re-reads installer.properties, so a finished, failed or
            // vanished installer is noticed.
            systemStateManager.readInstallProperties();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No work to do I'm in state = " + systemStateManager);
            }
        }

        // Every path except the two explicit true returns ends here.
        return false;
    }

    private boolean hasValidLicense() {
        // Returns the expired flag of the local identity's license, or false when there is no
        // local identity.
        IdentityEntity identity = identityManager.getLocalIdentity();
        if (identity != null) {
            return identity.getLicense().isExpired();
        } else {
            return false;
        }
    }

    /**
     * Return true if the network is connected.
     */
    public boolean isNetworkAvailable() {
        return networkConnected;
    }

    /**
     * Return true if in the normal state.
     */
    public boolean isNormal() {
        return systemStateManager.isNormal();
    }

    /**
     * Return true if in the defer state.
     */
    public boolean isDeferred() {
        return systemStateManager.isDeferred();
    }

    /**
     * Return true if in the declined state.
     */
    public boolean isInstallDeclined() {
        return systemStateManager.isInstallDeclined();
    }

    /**
     * Return true if in the installing state.
     */
    public boolean isInstalling() {
        return systemStateManager.isInstalling();
    }

    /**
     * Return true if in the install deferred state.
     */
    public boolean isInstallDeferred() {
        return systemStateManager.isInstallDeferred();
    }

    /**
     * Downloads an application update and installs it.
     */
    private synchronized void downloadUpdateAndInstall(boolean useLocalInstaller)
        throws ApplicationException {
        // Both variables are declared outside the try so that the handlers can delete the
        // installer file and report the build in failure events.
        File updateFile = null;
        int updateBuildNumber = 0;
        try {
            // false reuses the cached list, so this installs the build that the last check
            // reported instead of fetching the list again.
            XmlUpdateFile updateXml = getUpdateBuildFile(false);
            updateBuildNumber = updateXml.getUpdateBuildNumber();
            int installingBuildNumber = getInstallingBuildNumber();
            // Repeats the condition under which checkServerForUpdate prompts for an automatic
            // install, so a manual or not-newer build stops here before anything is downloaded.
            Verify.argument(updateBuildNumber > installingBuildNumber &&
                !updateXml.isManualUpdateRequired(),
                "This method should only be called if an install is necessary " +
                "and is not manually required");

            // Either reuses the local file or downloads it; a download passes through DOWNLOADING
            // and sends DOWNLOADING and then DOWNLOAD_COMPLETE status events.
            updateFile = downloadInstaller(updateBuildNumber, useLocalInstaller);
            Verify.state(updateFile != null && updateFile.exists(),
                "The update file must exist");

            // Either we downloaded the installer from the server or we read
            // the file from the local filesystem, check for digital signature
            // validity before executing.
            verifyDigitalSignature(updateFile);

            // INSTALLING and the build number are persisted before the installer starts. After a
            // restart in the middle of an install, the state manager therefore reads
            // installer.properties and knows which process name to look for.
            systemStateManager.changeState(SystemState.INSTALLING);
            setInstallingBuildNumber(updateBuildNumber);

            String fileName = updateFile.getAbsolutePath();
            String argument = "/update";
            String[] cmd = {fileName, argument};
            if (logger.isDebugEnabled()) {
                logger.debug("Execute " + fileName + " argument " + argument);
            }

            // exec takes the array as it is, so a path that contains spaces is still passed as a
            // single argument.
            final Process process = Runtime.getRuntime().exec(cmd);

            // wait for the process to complete
            if (logger.isDebugEnabled()) {
                logger.debug("waiting for the process");
            }
            // Polls instead of calling waitFor so that a shutdown can be noticed: exitValue throws
            // IllegalThreadStateException while the process is still running, and the loop checks
            // again every 300 ms.
            boolean done = false;
            while (!done) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Waiting for process " + cmd + " to complete.");
                    }
                    Thread.sleep(PROCESS_SLEEP_TIME);
                    if (context.isPreStopped()) {
                        // Returns while still INSTALLING; the next start or tick works out the
                        // outcome from installer.properties and the process list.
                        return;
                    }
                    process.exitValue();
                    done = true;
                } catch (IllegalThreadStateException e) {
                    logger.debug("Process not yet complete:", e);
                } catch (InterruptedException e) {
                    logger.error("Description of what failed:", e);
                    // An interrupt ends the wait loop early.
                    done = true;
                }
            }

            int exitValue = process.exitValue();
            if (logger.isDebugEnabled()) {
                logger.debug("Process exit value = " + exitValue);
            }
            // Only a negative exit code counts as failure here; any other code falls through to
            // the installer.properties check.
            if (exitValue < 0) {
                throw new ApplicationException("Error installing the update");
            }

            if (isInstalling()) {
                // Maps the outcome the installer left behind onto the next state; this is skipped
                // if something has already moved the state away from INSTALLING.
                systemStateManager.readInstallProperties();
            }
        } catch (IOException e) {
            // Something went wrong and we need to cleanup
            if (updateFile != null) {
                // The file is deleted directly because setInstallingBuildNumber may not have run
                // yet; cleanupInstall would then name the file for build 0 instead of this one.
                // Signature and exec failures end up here.
                updateFile.delete();
            }

            cleanupInstall();

            // now + 1 lets the strict time test pass on the next tick; because DEFERRED leads to
            // asyncCheckForUpdate, the retry starts with a fresh check and prompt.
            systemStateManager.changeToDefer(System.currentTimeMillis() + 1);

            context.getEventBus().dispatchAsynchronousEvent(
                    new ApplicationUpdateStatusEvent(context, updateBuildNumber, ApplicationUpdateStatusEvent.FAILED));

            throw new ApplicationException(e);

        } catch (IllegalStateException e) {
            // Someone has intentionally cancelled the download
            if (logger.isDebugEnabled()) {
                logger.debug("User intentionally cancelled the download");
            }
            cleanupInstall();

            // Any IllegalStateException from the try lands here, including the cancel from
            // downloadFileHttp. It returns to NORMAL with a random counter, sends no failure event
            // and rethrows nothing.
            systemStateManager.changeState(SystemState.NORMAL);
        } catch (ApplicationException e) {
            // Something went wrong and we need to cleanup
            cleanupInstall();

            // Handles download failures and a negative exit code. The installer file is removed
            // only through cleanupInstall, that is, only once the installing build number has been
            // set.
            systemStateManager.changeToDefer(System.currentTimeMillis() + 1);

            context.getEventBus().dispatchAsynchronousEvent(
                    new ApplicationUpdateStatusEvent(context, updateBuildNumber, ApplicationUpdateStatusEvent.FAILED));

            throw e;
        }
    }

    private void verifyDigitalSignature(File updateFile)
        throws IOException {
        try {
            // Converting the resource to a File needs a plain file: URI, because File(URI) accepts
            // only that scheme.
            URL resource = this.getClass().getResource("/chktrust.exe");
            File checkTrust = new File(new URI(resource.toString()));
            String fileName = checkTrust.getAbsolutePath();
            // -q is quiet, i.e. no dialog
            String argument1 = "-q";
            // The checker is run with -q and the installer path; only exit code 0 returns
            // normally, and every other outcome ends in IOException, which the caller turns into
            // cleanup and a deferred retry.
            String[] cmd = {fileName,argument1, updateFile.getAbsolutePath()};

            if (logger.isDebugEnabled()) {
                logger.debug("Execute " + fileName + " " + argument1 +" " +
                    updateFile.getAbsolutePath());
            }
            final Process process = Runtime.getRuntime().exec(cmd);

            if (logger.isDebugEnabled()) {
                logger.debug("waiting for the process");
            }
            // Waits without checking for shutdown, unlike the installer wait loop.
            process.waitFor();

            int exitValue = process.exitValue();
            if (logger.isDebugEnabled()) {
                logger.debug("Process exit value = " + exitValue);
            }
            if (exitValue == 0) {
                return;
            }
        } catch (URISyntaxException e) {
            logger.error("Error checking digital signature", e);
            throw new IOException("Error checking digital signature");
        } catch (InterruptedException e) {
            logger.error("Error checking digital signature", e);
            throw new IOException("Error checking digital signature");
        }
        // Reached only when the checker exits with a non-zero code.
        logger.error("Error checking digital signature");
        throw new IOException("Error checking digital signature");
    }

    private File downloadInstaller(int updateBuildNumber, boolean useLocalInstaller)
        throws ApplicationException {
        String remoteFile =  UPDATE_FILENAME + updateBuildNumber;

        File updateInstaller = buildInstallerFile(updateBuildNumber);
        // The local file is reused only when the caller allows it and the file exists; otherwise
        // the installer is downloaded again over the same path.
        if (useLocalInstaller && updateInstaller.exists()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found a local install to use " +
                    updateInstaller.getAbsolutePath());
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Requesting download from server, putting in file " +
                    updateInstaller.getAbsolutePath() + " exists " +
                    updateInstaller.exists());
            }
            // DOWNLOADING zeroes the counter and the defer time; if the process stops during the
            // download, the next start turns DOWNLOADING back into NORMAL.
            systemStateManager.changeState(SystemState.DOWNLOADING);

            context.getEventBus().dispatchAsynchronousEvent(
                    new ApplicationUpdateStatusEvent(context, updateBuildNumber, ApplicationUpdateStatusEvent.DOWNLOADING));

            // A cancel surfaces as IllegalStateException and a failure as ApplicationException; in
            // either case DOWNLOAD_COMPLETE below is not sent.
            downloadFileHttp(remoteFile, updateInstaller);
            if (logger.isDebugEnabled()) {
                logger.debug("downloaded installer isNetworkAvailable " +
                    isNetworkAvailable());
            }

            context.getEventBus().dispatchAsynchronousEvent(
                    new ApplicationUpdateStatusEvent(context, updateBuildNumber, ApplicationUpdateStatusEvent.DOWNLOAD_COMPLETE));
        }
        return updateInstaller;
    }

    protected void setInstallingBuildNumber(int updatingBuildNumber) {
        if (logger.isDebugEnabled()) {
            logger.debug("setInstallingBuildNumber " + updatingBuildNumber);
        }
        // Saved immediately so that the number survives a restart in the middle of an install; 0
        // means no install.
        userDataManager.put("update.installing.buildno", new Integer(updatingBuildNumber));
        userDataManager.save();
    }

    private void cleanupInstall() {
        // Deletes before resetting, because the stored build number is what names the installer
        // file to delete.
        deleteInstaller(getInstallingBuildNumber());
        setInstallingBuildNumber(0);
    }

    private void initInstallDates() {
        final long installLong = System.currentTimeMillis();

        String installStr = userDataManager.getString("date.install.first");
        // Only when no first date is stored are both dates set to the current epoch milliseconds
        // as decimal strings; a completed install later updates only date.install.current.
        if (installStr == null) {
            // Get our initial dates setup
            userDataManager.put("date.install.first", Long.toString(installLong));
            userDataManager.put("date.install.current", Long.toString(installLong));
            userDataManager.save();
        }

    }

    /**
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doStop
     */
    @Override
    protected void doStop() {
        // cancelUpdate only sets a flag, and the download thread stops at its next buffered write;
        // stopTimer then prevents any new ticks.
        cancelUpdate();
        stopTimer();
        unregisterListeners();
        super.doStop();
    }

    /**
     * In the middle of a download?  Cancel it now.
     */
    public void cancelUpdate() {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to cancel the update, " +
                "httpObserver " + httpObserver);
        }

        if (httpObserver != null) {
            // Does nothing when no download is running.
            httpObserver.cancelDownload();
        }
    }

    /**
     * Stop the timer.
     */
    protected void stopTimer() {
        if (timerTask != null) {
            // TimerTask.cancel stops future runs but does not interrupt a run already in progress.
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Remove registered event listeners.
     */
    private void unregisterListeners() {
        EventBus eventBus = context.getEventBus();
        eventBus.unregister(this, GlobalServicesAvailabilityChangedEvent.class);
        eventBus.unregister(this, SystemStartedEvent.class);
    }

    File getUpdateDirectory() {
        return downloadDirectory;
    }

    public void handleConnectionChange(GlobalServicesAvailabilityChangedEvent event) {
        // Stores the latest connection flag, which timeToCheckForUpdate tests on each tick.
        networkConnected = event.isConnected();
    }

    public void handleSystemStartedEvent(SystemStartedEvent event) {
        if (logger.isDebugEnabled()) {
            // Only logs the restored state; registerListeners subscribes this method's event type.
            logger.debug("Startup state " + systemStateManager);
        }
    }

    private void setDeferTime(long deferTime) {
        assert deferTime >= 0;
        // Reads the stored value back and writes only when it differs, so repeated transitions to
        // the same time do not cause a save.
        if (getDeferTime() != deferTime) {
            userDataManager.put("update.defer.time", new Long(deferTime));
            userDataManager.save();

            if (logger.isDebugEnabled()) {
                logger.debug("Deferring until " + new Date(deferTime));
            }
        }
    }


    /**
     * A class to handle the various states of our upgrade process.
     */
    final class SystemStateManager {

        /**
         * Mirrors the update.state preference that setState keeps in step with it.
         */
        private SystemState systemState;

        /**
         * Without a stored state, changeState(NORMAL) draws a random counter and saves NORMAL;
         * otherwise init restores the stored state and checks it.
         */
        SystemStateManager() {
            // get initial state from preferences
            String stateName = userDataManager.getString("update.state");
            if (stateName == null) {
                // new state created
                changeState(SystemState.NORMAL);
            } else {
                init(stateName);
            }
        }

        private void init(String stateName) {
            // Looks up the stored name in the registry, and an unknown name fails inside
            // findState.
            systemState = SystemState.findState(stateName);

            // Each branch checks the counter and defer-time values that the change methods set for
            // that state. INSTALL_DECLINED and INSTALL_COMPLETE have no branch here and are kept
            // as stored.
            if (isNormal()) {
                Verify.state(getUpdateCounter() >= MIN_COUNTER,
                    "In the NORMAL state the Update Counter must be >= 0");
                Verify.state(getDeferTime() == 0,
                    "In the NORMAL state the Defer Time must be == 0");
                // nothing to do
            } else if (isDeferred()) {
                Verify.state(getDeferTime() >= 0,
                    "In the DEFER state the Defer Time must be >= 0");
                Verify.state(getUpdateCounter() == MIN_COUNTER,
                    "In the DEFER state the Update Counter must be == 0");

                if (logger.isDebugEnabled()) {
                    logger.debug("Deferred until " + new Date(getDeferTime()));
                }
            } else if (isDownloading()) {
                // this shouldn't happen, but maybe the system crashed, etc during
                // download
                changeToNormal(initializeCounter());
            } else if (isInstalling()) {
                Verify.state(getUpdateCounter() == MIN_COUNTER,
                    "In the INSTALLING state the Update Counter must be == 0");
                Verify.state(getDeferTime() == 0,
                    "In the INSTALLING state the Defer Time must be == 0");
                // Something bad happened get us out of here and take care of the installer
                readInstallProperties();
            } else if (isInstallDeferred()) {
                Verify.state(getDeferTime() >= 0,
                    "In the INSTALL_DEFERRED state the Defer Time must be >= 0");
                Verify.state(getUpdateCounter() == MIN_COUNTER,
                    "In the INSTALL_DEFERRED state the Update Counter must be == 0");


                if (logger.isDebugEnabled()) {
                    logger.debug("Install Deferred until " + new Date(getDeferTime()));
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("finished init " + systemState);
            }
        }

        public String toString() {
            return "SystemStateManager." + systemState;
        }

        /**
         * Something has gone wrong, our counters are botched up, for some reason
         * and we want to reset them.
         */
        private void resetToNormal() {
            // Used after a completed install: removes the leftover installer and properties,
            // clears the build number and draws a fresh random counter.
            cleanupInstall();
            changeToNormal(initializeCounter());
        }

        public void readInstallProperties() {
            // A missing or unreadable file gives empty properties, so state is null and the final
            // else branch resets to NORMAL.
            Properties installProps = loadInstallProperties();
            String state = (String)installProps.get("state");
            if (logger.isDebugEnabled()) {
                logger.debug("readInstallProperties state = " +state);
            }
            if ("installing".equals(state)) {
                // The properties say 'installing', so whether the installer is still alive is
                // decided by looking for its process.
                int installingBuildNumber = getInstallingBuildNumber();
                if (logger.isDebugEnabled()) {
                    logger.debug("Checking to see if the installer for " +
                        installingBuildNumber + " is still running");
                }
                if (installingBuildNumber > 0) {
                    File installer = buildInstallerFile(installingBuildNumber);
                    // Matched by file name only, for example '<prefix>512.exe'; while it runs
                    // nothing changes, and the next tick looks again.
                    boolean isInstallerRunning = win32.isProcessRunning(installer.getName());

                    if (logger.isDebugEnabled()) {
                        logger.debug("Installer is still running " +
                            installer.getName() + ", " + isInstallerRunning);
                    }

                    if (!isInstallerRunning) {
                        logger.warn("The installer failed for unknown reason");
                        cleanupInstall();
                        changeToNormal(postponeCounter);
                    }
                } else {
                    logger.warn("In the installing state without a valid " +
                        "installing build number");
                    cleanupInstall();
                    changeToNormal(postponeCounter);
                }
            } else if ("deferred".equals(state)) {
                // The installer file is kept and only the build number is cleared; after
                // INSTALL_DEFER_TIME the timer installs straight from that local file.
                setInstallingBuildNumber(0);
                changeState(SystemState.INSTALL_DEFERRED);
            } else if ("declined".equals(state)) {
                // changeState(INSTALL_DECLINED) stores DEFERRED with a 30-day defer time, so the
                // next due tick runs a fresh check and prompt instead of a local install.
                cleanupInstall();
                changeState(SystemState.INSTALL_DECLINED);
            } else if ("failed-cleanly".equals(state)) {
                cleanupInstall();
                // The installer is removed and the retry fires on the next tick, through a fresh
                // check.
                changeToDefer(System.currentTimeMillis() + 1);
            } else if ("failed-badly".equals(state)) {
                // Asks for an application shutdown through an asynchronous ShutdownEvent and
                // throws to the caller, whether that is the timer thread or the state manager's
                // constructor. Nothing is cleaned up, so installer.properties still holds this
                // state on the next read.
                String error = (String)installProps.get("error");
                logger.error("The install failed badly, error = " + error);
                InstallFailedException ex =
                    new InstallFailedException("The install failed badly");
                ShutdownEvent event = new ShutdownEvent(context, ex);
                event.dispatchAsynchronously();
                throw ex;
            } else if ("complete".equals(state)) {
                resetToNormal();

                // Records when the current build was installed, next to the first-install date set
                // by initInstallDates.
                userDataManager.put("date.install.current", Long.toString(System.currentTimeMillis()));
                userDataManager.save();

                // everything looks good restart the stuff
                if (logger.isDebugEnabled()) {
                    logger.debug("Just had a successful upgrade to build " + getRunningBuildNumber());
                }
                // INSTALLED reports the build number of the code now running.
                context.getEventBus().dispatchAsynchronousEvent(
                        new ApplicationUpdateStatusEvent(context, getRunningBuildNumber(), ApplicationUpdateStatusEvent.INSTALLED));
            } else {
                // Something happened, we were in the installing state and the
                // process is no longer running but the end state information
                // isn't available.  We have to reset everything.
                logger.warn("It looks like an install was attempted but " +
                    "failed somehow");
                // Reached for a missing file or an unknown state value.
                cleanupInstall();
                changeToNormal(postponeCounter);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("End of readInstallProperties " + this);
            }
        }

        private Properties loadInstallProperties() {
            Properties props = new Properties();
            File installFile = new File(downloadDirectory, INSTALLER_PROPERTIES);
            if (logger.isDebugEnabled()) {
                logger.debug("loadInstallProperties for file " + installFile.getAbsolutePath());
            }
            // A missing path or a directory gives empty Properties rather than null.
            if (installFile.exists() && installFile.isFile()) {
                FileInputStream preferencesStream = null;
                try {
                    preferencesStream = new FileInputStream(installFile);
                    props.load(preferencesStream);
                } catch (IOException e) {
                    // On a read error, whatever had loaded before the error is returned.
                    logger.warn("Unable to load properties from: " + installFile.getAbsolutePath(), e);
                } finally {
                    try {
                        if (preferencesStream != null) {
                            preferencesStream.close();
                        }
                    } catch (IOException e) {
                        logger.error("Could not close default preferences file:", e);
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("could not read properties files, exists " + installFile.exists() +
                        ", isFile " + installFile.isFile() + " " + installFile.getAbsolutePath());
                }
            }

            return props;
        }

        public boolean isNormal() {
            return systemState == SystemState.NORMAL;
        }

        public boolean isDeferred() {
            return systemState == SystemState.DEFERRED;
        }

        public boolean isDownloading() {
            return systemState == SystemState.DOWNLOADING;
        }

        public boolean isInstalling() {
            return systemState == SystemState.INSTALLING;
        }

        public boolean isInstallDeferred() {
            return systemState == SystemState.INSTALL_DEFERRED;
        }

        public boolean isInstallDeclined() {
            return systemState == SystemState.INSTALL_DECLINED;
        }

        public void changeToDefer(long deferTime) {
            Verify.argument(deferTime >= 0);
            // A counter of 0 plus an absolute defer time is exactly what init verifies for
            // DEFERRED.
            setState(SystemState.DEFERRED);
            setUpdateCounter(MIN_COUNTER);
            setDeferTime(deferTime);
        }

        public void changeToNormal(int counter) {
            // The counter must lie in 0..400, which also applies to a postponeCounter taken from
            // preferences.
            Verify.argument(counter >= MIN_COUNTER && counter <= MAX_COUNTER);
            setState(SystemState.NORMAL);
            setUpdateCounter(counter);
            setDeferTime(0);
        }

        /**
         * Change to the new state and set the various updating variables.
         */
        public void changeState(SystemState newState) {
            // NORMAL always gets a fresh random counter; the other branches zero the counter and
            // set the defer time before the state. INSTALL_DECLINED is stored as DEFERRED, and
            // DEFERRED and INSTALL_COMPLETE have no branch, so passing either changes nothing.
            if (newState == SystemState.NORMAL) {
                changeToNormal(initializeCounter());
            } else if (newState == SystemState.DOWNLOADING) {
                setUpdateCounter(MIN_COUNTER);
                setDeferTime(0);
                setState(SystemState.DOWNLOADING);
            } else if (newState == SystemState.INSTALLING) {
                setUpdateCounter(MIN_COUNTER);
                setDeferTime(0);
                setState(SystemState.INSTALLING);
            } else if (newState == SystemState.INSTALL_DEFERRED) {
                setUpdateCounter(MIN_COUNTER);
                // Example: at t = 1,000,000 ms the defer time becomes 1,000,000 + 7,200,000 =
                // 8,200,000.
                setDeferTime(System.currentTimeMillis() + INSTALL_DEFER_TIME);
                setState(SystemState.INSTALL_DEFERRED);
            } else if (newState == SystemState.INSTALL_DECLINED) {
                setUpdateCounter(MIN_COUNTER);
                setDeferTime(System.currentTimeMillis() + INSTALL_DECLINED_TIME);
                setState(SystemState.DEFERRED);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("End of changeState " + this);
            }
        }

        private void setState(SystemState newState) {
            // Saves only on an actual change of state.
            if (systemState != newState) {
                systemState = newState;
                userDataManager.put("update.state", systemState.getStateAsString());
                userDataManager.save();

                if (logger.isDebugEnabled()) {
                    logger.debug("Setting SystemState to " + systemState);
                }
            }
        }
    }

    /**
     * Base class for the update state
     */
    final static class SystemState {
        /**
         * Each constructor adds itself to this map, and static initializers run top to bottom, so
         * the map must be declared before the constants.
         */
        private static final Map systemStates = new HashMap();

        static final SystemState NORMAL = new SystemState("Normal");
        static final SystemState DEFERRED = new SystemState("Deferred");
        static final SystemState DOWNLOADING = new SystemState("Downloading");
        static final SystemState INSTALLING = new SystemState("Installing");
        static final SystemState INSTALL_DEFERRED = new SystemState("Install-Deferred");
        static final SystemState INSTALL_DECLINED = new SystemState("Install-Declined");
        static final SystemState INSTALL_COMPLETE = new SystemState("Install-Complete");

        private final String state;

        private SystemState(String state) {
            this.state = state;
            systemStates.put(state, this);
        }

        public static SystemState findState(String stateName) {
            // Keys are the exact strings from getStateAsString, for example 'Install-Deferred'.
            SystemState sysState = (SystemState)systemStates.get(stateName);
            Verify.argument(sysState != null,
                "There is no SystemState for " + stateName);
            return sysState;
        }

        public String getStateAsString() {
            return state;
        }

        public String toString() {
            return "SystemState." + state;
        }
    }

    /**
     * Handles checking if an update is available, this information will be
     * sent with an event. In some cases, the checking is initiated by the
     * system asynchronously, so this should not send events back.
     */
    private final class UpdateFileChecker implements Runnable {
        private final boolean calledByUser;

        UpdateFileChecker(boolean calledByUser) {
            this.calledByUser = calledByUser;
        }

        public void run() {
            try {
                // The failure events have already been sent by checkServerForUpdate when the check
                // was user-started; here the exception is only logged.
                checkServerForUpdate(calledByUser);
            } catch (ApplicationException e) {
                logger.warn("Error checking the server for an update", e);
            }
        }
    }

    /**
     * Handles downloading and installing the update, this information will be
     * sent with an event, so no (duplicate) events need to be sent here.
     */
    private final class UpdateDownloader implements Runnable {

        public void run() {
            try {
                boolean useLocalInstaller = false;
                // If deferred we can start the install with a local file,
                // after a declined we are forcing a new download
                if (isInstallDeferred()) {
                    useLocalInstaller = true;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("UpdateDownloader useLocalInstaller " +
                        useLocalInstaller);
                }
                // Anything thrown is logged, including the exception from a 'failed-badly' install
                // result.
                downloadUpdateAndInstall(useLocalInstaller);
            } catch (Exception e) {
                logger.warn("Error downloading and installing app", e);
            }
        }
    }

    /**
     * SAX handler that parses the list once, in its constructor, and keeps the first update
     * element whose from-build is at least the running build.
     */
    private final class XmlUpdateFile extends DefaultHandler {
        private final File updateFile;
        /**
         * Stays 0 when no range matches or the matched to-build is not newer than the running
         * build.
         */
        private int updateBuildNumber = 0;
        private final int runningBuildNumber;
        private boolean isManualUpdateRequired = false;

        /**
         * Set after the first match, so later elements are ignored while parsing continues to the
         * end of the document.
         */
        private boolean done = false;

        XmlUpdateFile(int runningBuildNumber, File updateFile)
            throws ApplicationException {
            this.updateFile = updateFile;
            this.runningBuildNumber = runningBuildNumber;
            assert(updateFile.exists() && updateFile.isFile());
            parseUpdateFile();
        }

        /**
         * Overridden method from DefaultHandler.
         *
         * @see org.xml.sax.ContentHandler#startElement
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

            if (!done && "update".equals(qName)) {
                // stop on the first matching update
                int fromBuild = parseIntAttribute(attributes, "from-build");
                if (logger.isDebugEnabled()) {
                    logger.debug("Comparing runningBuildNumber - " + runningBuildNumber +
                        ", from-build " + fromBuild);
                }
                // Example with a running build of 500: from-build 480 is skipped and from-build
                // 510 matches; a to-build of 520 sets 520, while a to-build of 500 leaves 0,
                // though the manual flag is still read.
                if (fromBuild >= runningBuildNumber) {
                    // We are within one of the update ranges
                    int toBuild = parseIntAttribute(attributes, "to-build");
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found a to-build " + toBuild);
                    }
                    if (runningBuildNumber < toBuild) {
                        updateBuildNumber = toBuild;
                    }
                    // Boolean.valueOf is true only for 'true', ignoring case; a missing attribute
                    // gives null and therefore false.
                    isManualUpdateRequired = Boolean.valueOf(attributes.getValue("manual-update")).booleanValue();
                    done = true;
                }
            }
        }

        private int parseIntAttribute(Attributes attributes, String attributeName)
            throws SAXException {
            try {
                // A missing attribute gives null, and Integer.parseInt(null) throws
                // NumberFormatException, so it is reported the same way as a non-numeric value.
                return Integer.parseInt(attributes.getValue(attributeName));
            } catch (NumberFormatException e) {
                throw new SAXException("Bad " + attributeName +
                    " attribute in xml file", e);
            }
        }

        private void parseUpdateFile() throws ApplicationException {
            try {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                // the file comes from the network, do not resolve external entities
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = saxParserFactory.newSAXParser();
                FileInputStream inputStream = new FileInputStream(updateFile);
                // This object is the handler, so the fields are filled in by the time the
                // constructor returns.
                parser.parse(inputStream, this);
            } catch (ParserConfigurationException e) {
                // Each of the three parse failures is wrapped the same way, with the file path,
                // and checkServerForUpdate turns them into its failure path.
                throw new ApplicationException("Failed parsing xml file " +
                    updateFile.getAbsoluteFile(), e);
            } catch (SAXException e) {
                throw new ApplicationException("Failed parsing xml file " +
                    updateFile.getAbsoluteFile(), e);
            } catch (IOException e) {
                throw new ApplicationException("Failed parsing xml file " +
                    updateFile.getAbsoluteFile(), e);
            }
        }

        public boolean isManualUpdateRequired() {
            return isManualUpdateRequired;
        }

        public int getUpdateBuildNumber() {
            return updateBuildNumber;
        }
    }

    /**
     * A HTTP observer used for canceling a download.
     */
    private static final class HttpDownloadObserver extends BufferedOutputStream {
        /**
         * Set by cancelUpdate on another thread; write tests it, and downloadFileHttp reads it to
         * classify a failure.
         */
        private boolean cancelDownload = false;

        HttpDownloadObserver(OutputStream out) {
            super(out);
        }

        public void cancelDownload() {
            cancelDownload = true;
        }

        public synchronized void write(byte b[], int off, int len) throws IOException {
            // Only this array form of write checks the flag, under the stream's lock.
            if (cancelDownload) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cancelling a download");
                }
                // Aborts the transfer at the next write after a cancel.
                throw new IOException("Http Download canceled");
            }
            super.write(b, off, len);
        }
    }
}
