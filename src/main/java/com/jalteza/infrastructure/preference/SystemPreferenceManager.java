package com.jalteza.infrastructure.preference;

// <p>Provides access to registry based preferences</p>.
public interface SystemPreferenceManager extends PreferenceManager
{
  // 24 hours in milliseconds
  long TWENTY_FOUR_HOURS = 24* 60 * 60 * 1000;
  /**
   * Equals 86,400,000 ms. The product is computed in int before widening to long. That fits, but
   * the same product for 25 days, 2,160,000,000, would overflow.
   */
  long FOOTER_REFRESH_PERIOD_DEFAULT = TWENTY_FOUR_HOURS;
  // the amount of time before monitor exits without results
  String MONITOR_THREAD_TIMEOUT = "network.polling.monitorTimeout";

  /**
   * These constants are key names only. Their values come from the loaded preference files and
   * their defaults.
   */
  String POLLING_INTERVAL = "network.polling.interval";

  // the number of times a connection will be attempted before it will be reported as down
  String POLLING_MAX_RETRIES = "network.polling.retries";

  String ITERATIONS_TO_SKIP_IDENTITY = "network.polling.identityServerIters";

  String ITERATIONS_TO_SKIP_RATIFICATION =
      "network.polling.ratificationServerIters";

  String DASHBOARD_GROUP_MAX_LATENCY_OPEN =
      "dashboard.group.max-latency.open";

  String DASHBOARD_GROUP_MAX_LATENCY_EXPANDED =
      "dashboard.group.max-latency.expanded";

  String DASHBOARD_GROUP_MAX_LATENCY_COLLAPSED =
      "dashboard.group.max-latency.collapsed";

  String LICENSE_WARNING_RANGE =
      "license.expireWarningRange";

  String NOTIFICATION_TIMEOUT_PROACTIVE =
      "notification.timeout_proactive";

  String NOTIFICATION_TIMEOUT_MANUAL =
      "notification.timeout_manual";

  String NOTIFICATION_PENDING_TIMEOUT =
      "notification.pending.timeout";

  String NOTIFICATION_DELAY =
      "notification.delay";

  String CHECKPOINT_DELAY_KEY = "client.database.checkpoint.delay";
  String CHECKPOINT_INTERVAL_KEY = "client.database.checkpoint.interval";

  String BERKELEY_VERBOSE_DEADLOCK_KEY = "berkeley.env.verbose.deadlock";
  String BERKELEY_CACHE_SIZE_KEY = "berkeley.env.cachesize";
  String BERKELEY_LOCK_DETECT_MODE_KEY = "berkeley.env.lockdetectmode";
  String BERKELEY_MAX_LOCKS_KEY = "berkeley.env.maxlocks";

  //the number of milliseconds that the server and client clocks
  //are allowed to be off by
  String EVENT_TIME_TOLERANCE = "event.time.tolerance";
  String EVENTBUS_TIME_TOLERANCE = "eventbus.time.tolerance";

  //the amount of time between refreshes of the privacy footer html file
  String FOOTER_REFRESH_PERIOD_KEY = "emailfooter.refresh.period";

  String BEANSHELL_ON_STARTUP = "beanshell.on.startup";

  /**
   * the preferences key to determine the URLs to be returned.
   * <ul>Values are:
   *   <li>LOCAL_TOKEN:
   *   <li>DEV_TOKEN:
   *   <li>STAGING_TOKEN:
   *   <li>GLOBAL_TOKEN:
   * </ul>
   */
  String ICE_NETWORK_MODE_KEY = "ice.network.mode";

  // network mode and URL property tokens
  static final String GLOBAL_TOKEN = "global";
  /**
   * Interface fields are implicitly public static final, so these tokens are public whether or not
   * they are marked so.
   */
  static final String LOCAL_TOKEN = "local";
  static final String DEV_TOKEN = "dev";
  static final String DEV2_TOKEN = "dev2";
  static final String STAGING_TOKEN = "staging";
  final static String HOST_TOKEN = "host";
  final static String PORT_TOKEN = "port";
  final static String PATH_TOKEN = "path";
  final static String SECURE_TOKEN = "secure";
  final static String CLEAR_TOKEN = "clear";
  static final String RATIFICATION_SERVER_TOKEN = "ratificationServer";
  static final String IDENTITY_SERVER_TOKEN = "identityServer";
  static final String CORPORATE_TOKEN = "corporate";
  static final String UPDATE_TOKEN = "update";
  static final String STATS_TOKEN = "stats";
  public static final String FOOTER_RESOURCE_TOKEN = "descriptor";
  public static final String FTP_TOKEN = "ftp";
  static final String CONNECTOR_URL = "connector.url";

  /** The maximum interval, in milliseconds, between retries when getting an entry from the berkley
   * database.*/
  public final static String BERKELEY_RETRIEVE_RETRY_INTERVAL_KEY =
    "berkeley.retrieve.retry.interval";

  /** The maximum number of retries when getting an entry from the berkley
   * database.*/
  public final static String BERKELEY_RETRIEVE_RETRY_MAXL_KEY =
    "berkeley.retrieve.retry.max";

  public final static String UOW_RETRY_INTERVAL_KEY = "uow.retry.interval";
  public final static String UOW_RETRY_MAX_KEY = "uow.retry.max";

  /** This key identifies an installation whether it is client or server
   * The value is true or false.*/
  public final static Object IS_CLIENT_INSTALLATION_KEY =
    initIsClientInstallationKey();

  /** The amount of time in milliseconds between trims of the berkeley database. */
  public static final String RAM_DEFRAGMENTER_TRIM_PERIOD =
    "ram.defragmenter.trim.period";

  /** The amount of time in milliseconds before the berkeley database trim timer starts. */
  public static final String RAM_DEFRAGMENTER_TIMER_DELAY =
    "ram.defragmenter.timer.delay";

  /** The period in milliseconds of the berkeley database trim timer. */
  public static final String RAM_DEFRAGMENTER_TIMER_PERIOD =
    "ram.defragmenter.timer.period";

  /** The amount of time in milliseconds before the berkeley database is trimmed when the
   * client is idle. */
  public static final String RAM_DEFRAGMENTER_IDLE_TIME =
    "ram.defragmenter.idle.time";

  /**
   * Returns a URLDescriptor bean decribing the URL for the given service.
   * @param securityPolicyToken the security policy, such as "clear" or "secure"
   * @param serviceToken the service
   * @return the URL descriptor
   */
  UrlDescriptor getUrlDescriptor(String securityPolicyToken, String serviceToken);

  /** Returns whether the network mode is local. */
  boolean isLocalNetworkMode();
  /** Returns the network mode used as the root of the url keys.
   * @return the network mode, either 'local', 'dev', 'staging' or 'global'
   */
  String getNetworkMode();


  boolean isClientInstallation();

  boolean isServerInstallation();

  /**
   * Static interface methods are implicitly public and need Java 8 or later. Because the key is
   * set through a call, it is not a compile-time constant, and other classes read it at run time
   * rather than inlining it.
   */
  static Object initIsClientInstallationKey()
  {
    return "isClientInstallation";
  }

}
