/*
 * Reads the required JVM property ice.network.mode once, when the class loads, lowercases it, and
 * stops loading with a SystemFailureException if it is missing or not one of the listed modes. The
 * resulting static mode is shared by every instance. Each instance is a preference store named
 * SYSTEM_PREFS that supplies range rules for polling and dashboard settings. During initialization
 * it marks itself as a client installation and registers itself as a panic value. It builds
 * UrlDescriptor objects from keys that are prefixed by the network mode.
 */
package com.jalteza.infrastructure.preference;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.InfrastructureContextImpl;
import com.jalteza.util.Verify;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class SystemPreferenceManagerImpl extends PreferenceManagerImpl implements SystemPreferenceManager
{
    private static final Logger logger = Logger.getLogger(SystemPreferenceManagerImpl.class);

    private static final String SYSTEM_PREFS = "SYSTEM_PREFS";

    /**
     * Compares against the already lowercased mode, so -Dice.network.mode=LOCAL also yields true.
     */
    public static boolean isLocalConfiguration()
    {
        return "local".equals(networkMode);
    }

    /**
     * The accepted modes, stored in lowercase so they can be matched against the lowercased
     * property value.
     */
    private static final Set networkModes = new HashSet();
    private static final String networkMode;
    static
    {
        networkModes.add("global".toLowerCase());
        networkModes.add("staging".toLowerCase());
        networkModes.add("dev".toLowerCase());
        networkModes.add("dev2".toLowerCase());
        networkModes.add("local".toLowerCase());

        String mode = System.getProperty("ice.network.mode");

        // Because this runs in a static initializer, throwing here makes the class fail to load,
        // so no instance can exist without a mode.
        if (mode == null)
            throw new SystemFailureException(
                    "Missing VM Property: ice.network.mode. " +
                    "For example: java -Dice.network.mode=dev");
        else
            mode = mode.toLowerCase();

        // The check runs after lowercasing, so "Dev" becomes "dev" and passes, while "prod" is
        // rejected.
        if (!networkModes.contains(mode))
            throw new SystemFailureException("Unknown network mode: " + mode);

        networkMode = mode;
    }

    public SystemPreferenceManagerImpl(InfrastructureContext context)
    {
        super(context, SYSTEM_PREFS);
    }

    /**
     * Each row holds a key, whether null is allowed, and a validator type, followed by that type's
     * arguments. INT_RANGE rows carry a lower and upper bound; for example,
     * network.polling.retries is bounded by 1 and 5. The ENUM row for "all" lists "factory" as its
     * only value.
     */
    private Object[][] parameterArray =
        { //group,                            null allowed                  array index 2 type
             //+ arg/s
            { "all",                                        PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.ENUM_TYPE,    new String[] {"factory"}},
            { "network.polling.interval",                   PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(120)},
            { "network.polling.monitorTimeout",             PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(300)},
            { "network.polling.retries",                    PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(5)},
            { "network.polling.identityServerIters",        PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(150)},
            { "network.polling.ratificationServerIters",    PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(5)},
            { "dashboard.group.max-latency.open",           PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(60)},
            { "dashboard.group.max-latency.expanded",       PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(120)},
            { "dashboard.group.max-latency.collapsed",      PreferenceValidator.NULL_NOT_ALLOWED,   PreferenceValidator.INT_RANGE_TYPE,    new Integer(1), new Integer(900)},
        };

    protected Object[][] getValidationParams()
    {
        return parameterArray;
    }

    /**
     * Marks this as a client installation and registers this manager as a panic value.
     */
    protected void doInitialize(String productInstanceId)
    {
        super.doInitialize(productInstanceId);

        // Sets the client flag only after the base initialization has run, so the value is not
        // lost to whatever super.doInitialize sets up.
        put(IS_CLIENT_INSTALLATION_KEY, Boolean.TRUE);
        InfrastructureContextImpl.putPanicValue(SystemPreferenceManager.class, this);
        // Reads back the flag that was just stored, which confirms that put and get agree for this
        // key.
        Verify.state(isClientInstallation(), "must be a client installation (may change in a momemt)");
    }


    protected void doPreStart()
    {
        super.doPreStart();
        // The static initializer either assigns a non-null mode or throws, so by this point the
        // check holds.
        Verify.state(networkMode != null, "network mode must be known by now");
        logger.info("Using mode: "+networkMode);
    }

    public boolean isClientInstallation()
    {
        // An absent key defaults to TRUE. A stored value that is not a Boolean would fail the
        // cast.
        return (Boolean)get(IS_CLIENT_INSTALLATION_KEY, Boolean.TRUE);
    }

    public boolean isServerInstallation()
    {
        return !isClientInstallation();
    }

    public Class getRegistrationKey()
    {
        return SystemPreferenceManager.class;
    }

    //
    // API Implementation : SystemPreferenceManager
    //

    public String getNetworkMode()
    {
        assert networkMode != null;
        return networkMode;
    }

    public boolean isLocalNetworkMode()
    {
        return isLocalConfiguration();
    }

    /***
     * Method takes the current network configuration and constructs a url descriptor from the network configuration as specifed in the VM arguments.
     * This method handles missing network configurations by throwing a <code>SystemFailureException</code>.
     **/
    public UrlDescriptor getUrlDescriptor(String securityPolicyToken, String serviceToken)
    {
        Verify.argument(securityPolicyToken != null, "A UrlDescriptor must have a security policy");
        Verify.argument(serviceToken != null, "A UrlDescriptor must have a service");

        // For example, mode "dev" with tokens "ssl" and "login" gives the prefix "dev.ssl.login.",
        // so the host key becomes "dev.ssl.login.host".
        String prefix = networkMode + "." + securityPolicyToken + '.' + serviceToken + '.';

        String key = prefix + "host";
        String host = getString(key);
        if (host == null)
            throw new SystemFailureException("Missing required system preference: " + key);


        key = prefix + "path";
        String path = getString(key);
        if (path == null)
            throw new SystemFailureException("Missing required system preference: " + key);


        key = prefix + "port";
        // Uses -1 as the missing sentinel, so a port explicitly stored as -1 is also reported as
        // missing.
        int port = getInt(key, -1);
        if (port == -1)
            throw new SystemFailureException("Missing required system preference: " + key);


        key = prefix + "secure";
        String secureValue = getString(key);
        if (secureValue == null)
            throw new SystemFailureException("Missing required system preference: " + key);

        // Boolean.valueOf yields true only for "true" in any letter case; any other stored text
        // gives an insecure (http) descriptor.
        boolean isSecure = Boolean.valueOf(secureValue).booleanValue();

        key = prefix + "descriptor";
        // The descriptor key is optional; a missing value passes null through as the resource.
        String resource = getString(key);


        return new UrlDescriptor(host, path, port, isSecure, resource);
    }
}
