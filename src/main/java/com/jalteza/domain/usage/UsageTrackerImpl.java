/*
 * Queues tracking messages in user data and posts them over HTTP once global services are
 * connected. Each message is a URL-encoded parameter string stored under a key made of a post type
 * and a millisecond timestamp. Four paths feed the queue: first start, changed system details, a
 * due daily usage report, and preference changes. An hourly timer (started by SystemStartedEvent),
 * a connection event and a preference change each run checkForChanges, which pushes under a shared
 * lock and then sends and removes the queued keys. The manager fields are looked up in doStart, so
 * every path needs the service to have been started first.
 */
package com.jalteza.domain.usage;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.document.dto.EmailDTO;
import com.jalteza.domain.document.dto.VersionDTO;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityChangedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.lifecycle.SystemStartedEvent;
import com.jalteza.infrastructure.network.global.http.HttpBasicTransport;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UrlDescriptor;
import com.jalteza.infrastructure.preference.UserDataManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.usage.TrackActionInvokeEvent;
import com.jalteza.infrastructure.usage.TrackUserPreferencesChangeEvent;
import com.jalteza.infrastructure.util.GlobalThreadPool;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.infrastructure.util.SystemInformation;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.util.ProductVersion;
import com.jalteza.util.Verify;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Collects usage data messages.
 * 
 * Normal operations: usage data msgs are written to disk first as they're
 * generated, and then sent to the server once we are connected.
 * 
 * OFFLINE: messages stay queued in the user data until they can be posted.
 */
public class UsageTrackerImpl extends ManagedLifeCycleImpl 
implements UsageTracker, EventConsumer {

    private static final Logger logger = Logger.getLogger(UsageTrackerImpl.class);
    
    /**
     * Shared by every date written into a message (date.entry, install dates) and by the debug
     * lines that show track dates.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm Z");
    
    /**
     * Queue key prefixes; pushPost appends "." and the current millis, giving keys such as
     * "POST.USAGE.<millis>". PostKey accepts only keys starting with one of these four, so other
     * user-data entries are never posted.
     */
    private static final String POST_SYSTEM  = "POST.SYSTEM";
    private static final String POST_USAGE   = "POST.USAGE";
    private static final String POST_PREFS   = "POST.PREFS";
    private static final String POST_TRACKING   = "POST.TRACKING";

    /**
     * Used as the comparison operator in the sent-email status filter.
     */
    private static final String EQUAL = "=";
    private static final String AND = "&";

    private ProductVersion productVersion = new ProductVersion();

    /**
     * Used as a set of action classes: registerExemptAction stores each class as both key and
     * value, and userDrivenEvent only tests containsKey.
     */
    private final Map notUserDrivenActions = new HashMap();

    /**
     * Written by handleConnectionChange; while false, postMessages returns at once and queued keys
     * stay in user data for a later pass.
     */
    private boolean isConnected = false;

    private final TimerService timerService;

    /**
     * The hourly task scheduled by startTimer; null before the system has started and after
     * stopTimer.
     */
    private TimerTask timerTask;
    
    private final DomainContext context;

    /**
     * This and the next two managers are looked up in doStart and stay null until then.
     */
    private UserDataManager userDataManager;

    private UserPreferenceManager userPrefManager;

    private IdentityManager identityManager;

    /**
     * Serializes checkForChanges, handleActionInvokeEvent and the preference handler, which all
     * read and rewrite the same user-data keys (count.actions, date.track.usage and the queue
     * keys).
     */
    private final Object lock = new Object();

    public UsageTrackerImpl(DomainContext context, TimerService timerService) {
        this.context = context;
        this.timerService = timerService;
    }

    /**
     * Returns null when there is no local identity or it has no email.
     */
    private String getEmail() {
        String email = null;

        IdentityEntity identity = identityManager.getLocalIdentity();
        if(identity != null) {
            email = identity.getEmail();
        }

        return email;
    }

    /**
     * A null email stays null; if UTF-8 encoding fails the result is "" rather than the raw
     * address. hasSystemChanged and storeSysInfo both go through this method, so the stored and
     * compared values use the same encoding.
     */
    private String getEmailURLEncode() {
        String email = getEmail();
        // URL-encode the email address
        if(email != null) {
            try {
                email = URLEncoder.encode(email,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                email = "";
                logger.error("Could not encode email",e);
            }
        }
		return email;
    }
    
    /**
     * Base64 form of the local identity id, or null without a local identity; hasIdentity needs
     * this and the machine id to be non-null.
     */
    private String getIdentityId() {
        String id = null;
        IdentityEntity identity = identityManager.getLocalIdentity();
        if(identity != null) {
            id = identity.getId().toBase64String();
        }
        return id;
    }
    
    private String getMachineId() {
        String id = null;
        MachineEntity machine = identityManager.getLocalMachine();
        if(machine != null) {
            id = machine.getId().toBase64String();
        }
        return id;
    }	
    
    /**
     * Reads the stored millis under date.track.usage. When none is stored, setTrackDate saves the
     * end of today and that is returned, so the first usage report becomes due only after today's
     * 23:59:59.
     */
    Date getTrackDate() {
        Date trackDate = null;
        Long tmpTrack = userDataManager.getLongObject("date.track.usage");
        if(tmpTrack == null) {
            trackDate = setTrackDate(new Date());
        } else {
            trackDate = new Date(tmpTrack.longValue());
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Get track date "+dateFormat.format(trackDate));
        }
        return trackDate;
    }	
    
    /**
     * Type under which this service is registered.
     */
    public Class getRegistrationKey() {
        return UsageTracker.class;
    }

    /**
     * Listeners are removed before the timer is cancelled, so no event handler can start new work
     * while the timer is being stopped; the superclass runs last.
     */
    protected void doPreStop() {
        unregisterListeners();
        stopTimer();
        super.doPreStop();
    }

    private void unregisterListeners() {
        context.getEventBus().unregister(this,TrackActionInvokeEvent.class);
        context.getEventBus().unregister(this,TrackUserPreferencesChangeEvent.class);
        context.getEventBus().unregister(this,GlobalServicesAvailabilityChangedEvent.class);
        context.getEventBus().unregister(this,SystemStartedEvent.class);
    }

    /**
     * Registers for the four event types and fetches the user data, preference and identity
     * managers used by every other method.
     */
    protected void doStart() {
        super.doStart();
        registerListeners();
        userDataManager = (UserDataManager) context.getService(UserDataManager.class);
        userPrefManager = (UserPreferenceManager) context.getService(UserPreferenceManager.class);
        identityManager = (IdentityManager) context.getService(IdentityManager.class);
    }

    private void registerListeners() {
        context.getEventBus().register(this,TrackActionInvokeEvent.class);
        context.getEventBus().register(this,TrackUserPreferencesChangeEvent.class);
        context.getEventBus().register(this,GlobalServicesAvailabilityChangedEvent.class);
        context.getEventBus().register(this,SystemStartedEvent.class);
    }

    /**
     * Check for changes from last time that we reported.
     */
    void checkForChanges() {
        // Order matters: all pushes run before postMessages, so anything queued in this pass is
        // sent in the same pass when connected. Any exception is logged and swallowed, so a
        // failing step also skips the steps after it until the next pass.
        try {
            synchronized (lock) {
                pushFirstTime();
                pushSysInfo();
                pushUsage();
                postMessages();
            }
        }catch (Exception e) {
            // tracking errors are only logged, never propagated
            logger.warn("Error checking for changes ",e);
        }
    }

    /**
     * A missing "progress" value marks the first start; one tracking message is queued and
     * "progress" is saved, so later passes skip this. It carries no identity fields, so it is
     * queued even before an identity exists.
     */
    private void pushFirstTime() {
        if(userDataManager.getString("progress") == null) {
            Map params = new HashMap();
            params.put("type", "tracking");
            params.put("progress", "nextpage.firststart");
            params.put("date.entry", getNow());
            params.put("build", getBuildNumber());
            pushPost(POST_TRACKING, params);
            userDataManager.put("progress","nextpage.firststart");
            userDataManager.save();
        }
        
    }

    private boolean hasIdentity() {
        return (getIdentityId() != null && getMachineId() != null);
    }

    /**
     * Compares current system details with the values storeSysInfo saved and returns true at the
     * first difference. A key that was never stored reads as null, and equals(null) is false, so
     * before the first storeSysInfo any identity-bearing pass reports a change. The mail client
     * check compares against "" as default, so an empty client name with nothing stored counts as
     * unchanged.
     */
    boolean hasSystemChanged() {
        SystemInformation sysInfo = new SystemInformation();
        if(!sysInfo.getOS().equals(userDataManager.getString("rev.os"))) {
            logger.info("OS does not match "+sysInfo.getOS()+", "+userDataManager.getString("rev.os"));
            return true;
        }
        if(!sysInfo.getWordVersion().equals(userDataManager.getString("rev.word"))) {
            logger.info("Word does not match "+sysInfo.getWordVersion()+", "+userDataManager.getString("rev.word"));
            return true;
        }
        if(!sysInfo.getPowerPointVersion().equals(userDataManager.getString("rev.ppt"))) {
            logger.info("PPT does not match "+sysInfo.getPowerPointVersion()+", "+userDataManager.getString("rev.ppt"));
            return true;
        }
        if(!sysInfo.getExcelVersion().equals(userDataManager.getString("rev.excel"))) {
            logger.info("Excel does not match "+sysInfo.getExcelVersion()+", "+userDataManager.getString("rev.excel"));
            return true;
        }
        if(!sysInfo.getOutlookVersion().equals(userDataManager.getString("rev.outlook"))) {
            logger.info("Outlook does not match "+sysInfo.getOutlookVersion()+", "+userDataManager.getString("rev.outlook"));
            return true;
        }
        if(!userDataManager.getString("email-client","").equals(sysInfo.getDefaultMailClientName())) {
            logger.info("Email does not match "+sysInfo.getDefaultMailClientName()+", "+userDataManager.getString("email-client"));
            return true;
        }
        if(!userDataManager.getString("email-encoded","").equals(getEmailURLEncode())) {
            logger.info("Email does not match "+getEmailURLEncode()+", "+userDataManager.getString("email-encoded"));
            return true;
        }
        if(!sysInfo.getInstalledJreVersion().equals(userDataManager.getString("rev.jre"))) {
            logger.info("JRE does not match "+sysInfo.getInstalledJreVersion()+", "+userDataManager.getString("rev.jre"));
            return true;
        }
        Locale defaultLocale = Locale.getDefault();
        if(!defaultLocale.getDisplayName().equals(userDataManager.getString("locale.display-name"))) {
            logger.info("Locale.getDisplayName does not match "+defaultLocale.getDisplayName()+", "+userDataManager.getString("locale.display-name"));
            return true;
        }
        TimeZone defaultTimeZone = TimeZone.getDefault();
        if(!defaultTimeZone.getDisplayName().equals(userDataManager.getString("time-zone"))) {
            logger.info("TimeZone.getDisplayName does not match "+defaultTimeZone.getDisplayName()+", "+userDataManager.getString("time-zone"));
            return true;
        }
        // Only the last two entries of the version array are compared: the last against rev.net-1
        // and the one before it against rev.net-2. For ["1.1","2.0","3.5"] that is "3.5" and
        // "2.0". A null or empty array skips both checks.
        String[] dotNetVersions = sysInfo.getInstalledDotNetFrameworkVersions();
        if(dotNetVersions != null && dotNetVersions.length > 0) {
            int index = dotNetVersions.length-1;
            // The post-decrement compares the last entry and leaves index at length-2, so the log
            // line uses index+1 to name the same entry and the next check reads the
            // second-to-last.
            if(!dotNetVersions[index--].equals(userDataManager.getString("rev.net-1"))) {
                logger.info(".NET 1 does not match "+dotNetVersions[index+1]+", "+userDataManager.getString("rev.net-1"));
                return true;
            }
            if(index >= 0 && !dotNetVersions[index].equals(userDataManager.getString("rev.net-2"))) {
                logger.info(".NET 2 does not match "+dotNetVersions[index]+", "+userDataManager.getString("rev.net-2"));
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a system message only when an identity exists and hasSystemChanged is true, then
     * stores the same values so the next pass sees no change. Returns whether a message was
     * queued.
     */
    boolean pushSysInfo() {
        if(hasIdentity() && hasSystemChanged()) {
            Map params = new HashMap();
            pushCommon(params, getNow());
            params.put("type", "system");
            SystemInformation sysInfo = new SystemInformation();
            params.put("rev.os", sysInfo.getOS());
            params.put("rev.word", sysInfo.getWordVersion());
            params.put("rev.ppt", sysInfo.getPowerPointVersion());
            params.put("rev.excel", sysInfo.getExcelVersion());
            params.put("rev.outlook", sysInfo.getOutlookVersion());
            params.put("email-client", sysInfo.getDefaultMailClientName());
            params.put("rev.jre", sysInfo.getInstalledJreVersion());
            params.put("locale.display-name", Locale.getDefault().getDisplayName());
            params.put("time-zone", TimeZone.getDefault().getDisplayName());
            // Same last-two selection as in hasSystemChanged, so the message and the stored
            // rev.net keys match.
            String[] dotNetVersions = sysInfo.getInstalledDotNetFrameworkVersions();
            if(dotNetVersions != null && dotNetVersions.length > 0) {
                int index = dotNetVersions.length-1;
                params.put("rev.net-1", dotNetVersions[index--]);
                if(index >= 0) {
                    params.put("rev.net-2", dotNetVersions[index]);
                }
            }
            pushPost(POST_SYSTEM, params);
            if(logger.isDebugEnabled()) {
                logger.debug("pushed system info");
            }
            // Stored only after pushPost has queued the message; if the push fails, the values
            // stay unchanged and the next pass reports again.
            storeSysInfo();
            return true;
        }
        return false;
    }

    private String getNow() {
        Date time = new Date();
        return dateFormat.format(time);
    }

    /**
     * Writes every key hasSystemChanged reads, including email-encoded, which the system message
     * itself never carries; the message sends the raw email through pushCommon instead. The
     * assertion checks, when assertions are enabled, that the values just stored compare as
     * unchanged.
     */
    private void storeSysInfo() {
        SystemInformation sysInfo = new SystemInformation();
        userDataManager.put("rev.os",sysInfo.getOS());
        logger.info("Store OS "+userDataManager.getString("rev.os"));
        userDataManager.put("rev.word",sysInfo.getWordVersion());
        logger.info("Store Word "+userDataManager.getString("rev.word"));
        userDataManager.put("rev.ppt",sysInfo.getPowerPointVersion());
        logger.info("Store PPT "+userDataManager.getString("rev.ppt"));
        userDataManager.put("rev.excel",sysInfo.getExcelVersion());
        logger.info("Store Excel "+userDataManager.getString("rev.excel"));
        userDataManager.put("rev.outlook",sysInfo.getOutlookVersion());
        logger.info("Store Outlook "+userDataManager.getString("rev.outlook"));
        userDataManager.put("email-client",sysInfo.getDefaultMailClientName());
        logger.info("Store Email Client "+userDataManager.getString("email-client"));
        userDataManager.put("email-encoded",getEmailURLEncode());
        logger.info("Store Email "+userDataManager.getString("email-encoded"));
        userDataManager.put("rev.jre",sysInfo.getInstalledJreVersion());
        logger.info("Store JRE "+userDataManager.getString("rev.jre"));
        userDataManager.put("locale.display-name",Locale.getDefault().getDisplayName());
        logger.info("Store Locale.getDisplayName "+userDataManager.getString("locale.display-name"));
        userDataManager.put("time-zone",TimeZone.getDefault().getDisplayName());
        logger.info("Store TimeZone.getDisplayName "+userDataManager.getString("time-zone"));
        String[] dotNetVersions = sysInfo.getInstalledDotNetFrameworkVersions();
        if(dotNetVersions != null && dotNetVersions.length > 0) {
            int index = dotNetVersions.length-1;
            userDataManager.put("rev.net-1",dotNetVersions[index--]);
            logger.info("Store .NET 1 "+userDataManager.getString("rev.net-1"));
            if(index >= 0) {
                userDataManager.put("rev.net-2",dotNetVersions[index]);
                logger.info("Store .NET 2 "+userDataManager.getString("rev.net-2"));
            }
        }
        userDataManager.save();
        assert(!hasSystemChanged());
    }

    /**
     * When a report is due, the message is stamped with the stored track date rather than now and
     * counts documents and sent emails created on that track day. count.actions holds everything
     * counted since the last reset. Example: track date Monday 23:59:59, first call Wednesday
     * 10:00: the report carries Monday's date and Monday's document count, then the track date
     * moves to Wednesday 23:59:59 and the counter goes back to 0.
     */
    boolean pushUsage() {
        if(hasIdentity() && timeToPushUsage()) {
            Map params = new HashMap();
            pushCommon(params, getFormattedTrackDate());
            params.put("type", "usage");
            params.put("date.install.first", getFirstInstallTime());
            params.put("date.install.current", getCurrentInstallTime());
            params.put("count.actions", getCountActions());
            params.put("count.versions", new Integer(0));
            params.put("count.docs", new Integer(0));
            params.put("count.families", new Integer(0));
            params.put("count.families.new-versions", new Integer(0));
            params.put("count.new-versions", new Integer(0));
            params.put("count.docs.new-versions",new Integer(getNewDocuments()));
            params.put("count.sent-files",new Integer(getNewEmails()));
            pushPost(POST_USAGE, params);
            // Moving the track date and resetting the counter after queueing keeps the same period
            // from being reported twice.
            setTrackDate(new Date());
            resetUsageCounter();
            return true;
        } 
        return false;
    }

    /**
     * Returns true once the end of the stored track day has passed,
     * i.e. when the usage report is due.
     */
    boolean timeToPushUsage() {
        Date trackDay = getTrackDate();
        Date now = new Date();
        if(now.compareTo(trackDay) > 0) {
            logger.info("Time to push usage track day "+trackDay+" now "+now);
            return true;
        }
        return false;
    }

    /**
     * Identity values may be null; encodeParams leaves out entries whose value is null.
     */
    private void pushCommon(Map params, String dateEntry) {
        params.put("date.entry", dateEntry);
        params.put("build", getBuildNumber());
        params.put("id.email", getEmail());
        params.put("id.user", getIdentityId());
        params.put("id.machine",getMachineId());
    }

    private String getFormattedTrackDate() {
        return dateFormat.format(getTrackDate());
    }

    /**
     * Falls back to the current time when no first-install time is stored, so the message always
     * carries a formatted date; the same holds for the current-install time below.
     */
    private String getFirstInstallTime() {
        long firstInstallTime = userDataManager.getLong("date.install.first", System.currentTimeMillis());
        Date time = new Date(firstInstallTime);
        return dateFormat.format(time);
    }

    private String getCurrentInstallTime() {
        long currentInstallTime = userDataManager.getLong("date.install.current", System.currentTimeMillis());
        Date time = new Date(currentInstallTime);
        return dateFormat.format(time);
    }

    private String getBuildNumber() {
        return productVersion.getBuildNumberAsString();
    }

    private Integer getCountActions() {
        return new Integer(userDataManager.getInt("count.actions",0));
    }

    private int getNewVersions() {
        Date trackDay = getTrackDate();
        EntityQuery query = new EntityQuery(getEntityContext(), new Class[]{VersionDTO.class});
        query.pushFilterTerm(VersionDTO.CREATED_TIMESTAMP,">",new Long(getBeginningOfDay(trackDay).getTime()));
        query.pushFilterTerm(VersionDTO.CREATED_TIMESTAMP,"<",new Long(getEndOfDay(trackDay).getTime()));
        query.andFilterTerms();
        List results = query.executeImmediate();
        return results.size();
    }

    private EntityContext getEntityContext() {
        return (EntityContext) context.getContext(EntityContext.class);
    }

    /**
     * Both time bounds are exclusive and built from the track day in the default time zone: after
     * 00:00:00.000 and before 23:59:59.000. The result is the number of matching documents.
     */
    private int getNewDocuments() {
        Date trackDay = getTrackDate();
        EntityQuery query = new EntityQuery(getEntityContext(), new Class[]{DocumentDTO.class});
        query.pushFilterTerm(DocumentDTO.CREATED_TIMESTAMP,">",new Long(getBeginningOfDay(trackDay).getTime()));
        query.pushFilterTerm(DocumentDTO.CREATED_TIMESTAMP,"<",new Long(getEndOfDay(trackDay).getTime()));
        query.andFilterTerms();
        List results = query.executeImmediate();
        return results.size();
    }

    /**
     * Same day window as getNewDocuments, with a further STATUS = "SENT" term added after the date
     * terms are joined, so only sent emails from the track day are counted.
     */
    private int getNewEmails() {
        Date trackDay = getTrackDate();
        EntityQuery query = new EntityQuery(getEntityContext(), new Class[]{EmailDTO.class});
        query.pushFilterTerm(EmailDTO.CREATED_TIMESTAMP,">",new Long(getBeginningOfDay(trackDay).getTime()));
        query.pushFilterTerm(EmailDTO.CREATED_TIMESTAMP,"<",new Long(getEndOfDay(trackDay).getTime()));
        query.andFilterTerms();
        query.pushFilterTerm(EmailDTO.STATUS,EQUAL,"SENT");
        query.andFilterTerms();
        List results = query.executeImmediate();
        return results.size();
    }

    /**
     * Normalizes any date to 23:59:59.000 of its day, stores the millis as a string and returns
     * the normalized date for the caller to use.
     */
    Date setTrackDate(Date tDate) {
        tDate = getEndOfDay(tDate);
        userDataManager.put("date.track.usage",Long.toString(tDate.getTime()));
        userDataManager.save();
        if(logger.isDebugEnabled()) {
            logger.debug("Set track date "+dateFormat.format(tDate));
        }
        return tDate;
    }

    /**
     * Get the 23:59:59 version of day.
     * 
     * convert date.track so that it is the end of day
     * 
     * @param day
     * @return the Date
     */
    Date getEndOfDay(Date day) {
        // Uses the default time zone, so the end of day follows the local clock; milliseconds are
        // set to 0, giving 23:59:59.000.
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        cal.set(Calendar.MILLISECOND,0);
        if(logger.isDebugEnabled()) {
            logger.debug(dateFormat.format(day)+" converted to end of day "+dateFormat.format(cal.getTime()));
        }
        return cal.getTime();
    }

    /**
     * Messages whose encoded form is empty, as when every value is null, are not queued. Saving at
     * once keeps the queue on disk so it survives a restart.
     */
    private void pushPost(String postType, Map params) {
        String data = encodeParams(params);
        if(data.length() > 0) {
            String key = postType+"."+System.currentTimeMillis();
            userDataManager.put(key,data);
            userDataManager.save();
        }
    }

    /**
     * Builds key=value pairs joined by "&", each side URL-encoded as UTF-8; the pair order follows
     * HashMap iteration and is not fixed. On an encoding error, whatever was built so far is
     * returned.
     */
    private String encodeParams(Map params) {
        StringBuffer data = new StringBuffer();
        try {
            boolean first = true;
            for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if(first) {
                    first = false;
                } else {
                    data.append("&");
                }
                String key = (String)entry.getKey();
                String value = null;
                Object tmpValue = entry.getValue();
                if(tmpValue != null) {
                    value = tmpValue.toString();
                }
                // Entries with a null key or value add no pair.
                if(key != null && value != null) {
                    data.append(URLEncoder.encode(key,"UTF-8")+"="+
                            URLEncoder.encode(value,"UTF-8"));
                }
            }
        }catch (UnsupportedEncodingException e) {
            logger.error("Error encoding params",e);
        }
        return data.toString();
    }

    /**
     * Post messages that didn't get posted.
     * 
     * Post anything that hasn't yet been posted.
     */
    private void postMessages() {
        // Offline: the queue is left untouched for a later pass.
        if(!isConnected) {
            return;
        }
        try {
            // iterate over a copy, since posting removes keys from the user data
            Set keys = new HashSet(userDataManager.keySet());
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                PostKey postKey = new PostKey(key);
                if(postKey.isValid()) {
                    postMessage(postKey);
                }
            }
        }catch (ApplicationException e) {
            logger.warn("Could not post a message to the server"+e);
        }
    }

    /**
     * Missing or empty data is removed without a request. The key is removed only after the HTTP
     * call returns; a thrown ApplicationException skips the removal, so the message is retried.
     */
    private void postMessage(PostKey postKey) throws ApplicationException {
        assert(postKey.isValid());
        String data = userDataManager.getString(postKey.getKey());
        if(data != null && !"".equals(data)) {
            postMessage(postKey, data);
        }
        userDataManager.remove(postKey.getKey());
        userDataManager.save();
        if(logger.isDebugEnabled()) {
            logger.debug("Removed key "+postKey.getKey());
        }
    }

    /**
     * Get the 00:00:00 version of day.
     * @param day
     * @return the Date
     */
    private Date getBeginningOfDay(Date day) {
        // Start of the day window used by the count queries; like getEndOfDay it uses the default
        // time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        if(logger.isDebugEnabled()) {
            logger.debug(dateFormat.format(day)+" converted to beginning of day"+dateFormat.format(cal.getTime()));
        }
        return cal.getTime();		
    }


    /**
     * Records the connection state and, once connected, posts the
     * queued messages.
     *  
     * @param event
     */
    public void handleConnectionChange(GlobalServicesAvailabilityChangedEvent event) {
        // Each connected event sends checkForChanges to the thread pool, so pushing and posting
        // run off the thread that delivers the event.
        isConnected = event.isConnected();
        if(isConnected) {
            postMessageWork();
        }
    }

    private void postMessageWork() {
        // spawn a thread to do the heavy work.
        GlobalThreadPool threadPool = (GlobalThreadPool)context.getService(GlobalThreadPool.class);
        PostMessageWorker worker = new PostMessageWorker();
        threadPool.executeAsynchronously(worker);
    }

    private class PostMessageWorker implements Runnable {
        /**
         * Runs a full pass, not only the posting step, so pending pushes are queued first.
         */
        public void run() {
            checkForChanges();
        }
    }

    public void handleSystemStartedEvent(SystemStartedEvent event) {
        // The hourly timer starts only after the system has started, not in doStart.
        startTimer();
    }

    public void handleActionInvokeEvent(TrackActionInvokeEvent event) {
        // pushUsage runs before the counter changes, so when a report is due the current action is
        // counted toward the next period, not the one being flushed.
        synchronized (lock) {
            pushUsage();
            if(userDrivenEvent(event)) {
                if(logger.isDebugEnabled()) {	
                    logger.debug("Incrementing counter for event "+event.getAction().getClass().getName());
                }
                incrementUsageCounter();
            } else if(logger.isDebugEnabled()) {
                logger.debug("Skipping incrementing counter for event "+event.getAction().getClass().getName());
            }
        }
    }

    public void registerExemptAction(Class clazz) {
        // Exemption matches the exact runtime class of the action; subclasses of a registered
        // class are still counted.
        notUserDrivenActions.put(clazz,clazz);
    }

    private boolean userDrivenEvent(TrackActionInvokeEvent event) {
        return ! notUserDrivenActions.containsKey(event.getAction().getClass());
    }

    private void incrementUsageCounter() {
        // Read, increment and save happen under the caller's lock, so concurrent actions under
        // that lock do not lose counts.
        int nextCounter = getCountActions();
        nextCounter++;
        userDataManager.put("count.actions",new Integer(nextCounter));
        userDataManager.save();
        if(logger.isDebugEnabled()) {
            logger.debug("UsageCounter "+nextCounter);
        }
    }

    private void resetUsageCounter() {
        userDataManager.put("count.actions",new Integer(0));
        userDataManager.save();
        if(logger.isDebugEnabled()) {
            logger.debug("resetUsageCounter");
        }
    }

    int getUsageCounter() {
        return userDataManager.getInt("count.actions",0);
    }

    public void handleTrackUserPreferencesChangeEvent(TrackUserPreferencesChangeEvent event) {
        // Each preference change queues a full preferences message at once, then starts a pass on
        // the thread pool that posts it only if connected.
        synchronized (lock) {
            pushPreferences();
            // now send it
            postMessageWork();
        }
    }

    private void pushPreferences() {
        Map params = new HashMap();
        pushCommon(params,getNow());
        params.put("type","preferences");
        pushTrueFalse(params, "track_files_on_first_save", "pref.auto-track");
        // Edit control defaults to true, so with no stored value the message says "me".
        if(userPrefManager.getBoolean("iHaveEditControlByDefault",true)) {
            params.put("pref.control","me");
        } else {
            params.put("pref.control","anyone");
        }
        // PROMPT is "prompt", ON is "always" and OFF is "never". Any other value leaves
        // pref.doc-sig out of the message.
        int includeFooterPolicy = userPrefManager.getInt("email.footer", UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT);
        if(includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT) {
            params.put("pref.doc-sig","prompt");
        } else if(includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_ON) {
            params.put("pref.doc-sig","always");
        } else if(includeFooterPolicy == UserPreferenceManager.STATE_EMAIL_FOOTER_OFF) {
            params.put("pref.doc-sig","never");
        }
        pushTrueFalse(params,"suppress-notification.autotracked", "pref.notify.first-track");
        pushTrueFalse(params, "notification.proactive.delivery.on", "pref.notify.proactive");
        pushTrueFalse(params, "explorer.adornment", "pref.explorer-adornment");
        pushPost(POST_PREFS, params);
    }

    /**
     * Always writes "true" or "false" under putKey, so every preference flag is present in the
     * message.
     */
    private void pushTrueFalse(Map params, String lookupKey, String putKey) {
        if(userPrefManager.getBoolean(lookupKey)) {
            params.put(putKey,"true");
        } else {
            params.put(putKey,"false");
        }
    }

    /*
     * Timer code start() stop()  and the timer task itself
     */
    private void startTimer() {
        // The first run comes one interval after start and then repeats every interval on the
        // shared global timer.
        long timerInterval = 3600000L; // 60 minutes
        if(logger.isDebugEnabled()) {
            logger.debug("StartTimer with delay "+timerInterval);
        }
        timerTask = new TimerTask() {
            public void run() {
                checkForChanges();
            }
        };
        NamedTimer timer = timerService.getGlobalTimer();
        timer.schedule(timerTask,timerInterval,timerInterval);
    }	

    private void stopTimer() {
        // Safe to call before startTimer because a null task is skipped; clearing the field lets
        // startTimer create a fresh task.
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void postMessage(PostKey postKey, String data) throws ApplicationException {
        logger.info("postMessage key "+postKey.getKey()+", "+data);
        SystemPreferenceManager systemPreferenceManager = (SystemPreferenceManager)context.getService(SystemPreferenceManager.class);
        // The endpoint is looked up by the "clear" name and the key's token; Verify.state fails
        // when no descriptor exists, which postMessages logs and turns into a retry on a later
        // pass.
        UrlDescriptor urlDescriptor = systemPreferenceManager.getUrlDescriptor("clear", postKey.getToken());
        Verify.state(urlDescriptor != null, "Missing URL descriptor");
        logger.info("Using this URL to post message "+urlDescriptor.toStringDebug());
        HttpBasicTransport httpBasicTransport = (HttpBasicTransport)context.getService(HttpBasicTransport.class);
        // The encoded string is sent as the request body; the returned content is only logged.
        String content = httpBasicTransport.fetchUrlContent(urlDescriptor.getHost(),urlDescriptor.getPort(),urlDescriptor.getPath(),null,urlDescriptor.isSecure(),data.getBytes());
        if(logger.isDebugEnabled()) {
            logger.debug("Returned Content\n"+content);
        }
    }	

    private class PostKey {
        /**
         * Each key is checked once in the constructor; the token is always "stats", so every
         * message type goes to the same endpoint.
         */
        private boolean valid = false;
        private String token;
        private String key;

        private PostKey(String key) {
            this.key = key;
            token = "stats";
            validate(key);
        }

        private void validate(String key) {
            // A prefix match, so any key that starts with a post type counts as a queued message.
            if(key.startsWith(POST_SYSTEM) || key.startsWith(POST_USAGE) || key.startsWith(POST_PREFS) || key.startsWith(POST_TRACKING)) {
                valid = true;
            }
        }

        boolean isValid() {
            return valid;
        }

        String getKey() {
            return key;
        }

        String getToken() {
            return token;
        }
    }
}
