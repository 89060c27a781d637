package com.jalteza.ui.action.uri;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class URIActionFactoryImpl extends ManagedLifeCycleImpl implements URIActionFactory
{
    private Logger logger = Logger.getLogger(URIActionFactoryImpl.class);

    /**
     * Created once per factory and shared by every caller of acquireLock and releaseLock.
     */
    private Mutex actionAlreadyRunningMutex;

    private Context context;

    public URIActionFactoryImpl(Context context)
    {
        this.context = context;
        this.actionAlreadyRunningMutex = new Mutex();
    }

    public Class getRegistrationKey()
    {
        return URIActionFactory.class;
    }

    public boolean acquireLock()
    {
        try
        {
            // A zero timeout makes this a try-lock: true if the mutex was free and is now held,
            // false at once if another caller holds it.
            return this.actionAlreadyRunningMutex.attempt(0l);
        }
        catch (InterruptedException ie)
        {
            // An interrupt while trying is reported the same as finding the lock taken.
            return false;
        }
    }

    public void releaseLock()
    {
        // Meant to follow only an acquireLock call that returned true.
        this.actionAlreadyRunningMutex.release();
    }

    public URIAction create(String uriString)
    {
        logger.info("Processing URI: " + uriString);
        try
        {
            Verify.argument(uriString != null && uriString.length() > 0, "null or empty uriString specified");
            URI uri = new URI(uriString);
            // An opaque URI such as "doc:setprop" has no authority or path to read, so it is
            // turned away here.
            Verify.argument(!uri.isOpaque(), "URI is opaque" + uriString);
            String scheme = uri.getScheme();
            Verify.argument(scheme != null && scheme.equalsIgnoreCase("doc"), "Invalid scheme:" + scheme);
            String authority = uri.getAuthority();
            Verify.argument(authority != null && authority.equalsIgnoreCase("np"), "Invalid authority:" + authority);
            String path = uri.getPath();
            String query = uri.getRawQuery();
            String verb = getVerb(path);
            Map params = getQueryParams(query);
            // The verb match is case-sensitive, unlike the scheme and authority checks above.
            if ("setprop".equals(verb))
                return new ClickToSetAction(context, params);

            String errorString = Resources.getString("uri.okdialog.bad-verb");
            return new URIErrorAction(context, uriString, errorString);
        }
        catch (URISyntaxException use)
        {
            logger.warn("Improperly constructed URI: " + uriString +
                        "Exception Message: " + use.getMessage());
            return new URIErrorAction(context, uriString,
                                      Resources.getString("uri.okdialog.bad-syntax"));
        }
        catch (IllegalArgumentException iae)
        {
            logger.warn("Invalid URI: " + uriString +
                        "Exception Message: " + iae.getMessage());
            return new URIErrorAction(context, uriString,
                                      Resources.getString("uri.okdialog.bad-syntax"));
        }
        catch (URIException ue)
        {
            logger.warn("Invalid URI: " + uriString +
                        "Exception Message: " + ue.getMessage());
            // A URIException already carries text taken from Resources, so its message becomes the
            // dialog text directly.
            return new URIErrorAction(context, uriString, ue.getMessage());
        }
    }

    /**
     * Expects exactly one path segment. "/setprop" splits into ["", "setprop"] (length 2), which
     * gives "setprop", while "/a/b" gives length 3 and is rejected. The trailing-slash test is
     * needed because split drops trailing empty strings, so "/setprop/" would otherwise also split
     * to length 2 and pass.
     */
    String getVerb(String path) throws URIException
    {
        if (path == null || path.length() == 0 || path.endsWith("/"))
            throw new URIException(Resources.getString("uri.okdialog.no-verb"));

        String[] segments = path.split("/");
        int length = segments.length;
        if (length != 2)
            throw new URIException(Resources.getString("uri.okdialog.bad-syntax"));

        return segments[segments.length - 1];
    }

    /**
     * Returns an empty map for a null or empty query. Otherwise each &-separated pair is split at
     * its first '=', so a value may be empty or contain '='. Key and value are then UTF-8 decoded,
     * and a repeated key keeps its last value. A "sig" pair must come last: once it is seen, any
     * further token fails the check at the top of the loop.
     */
    Map getQueryParams(String query) throws URIException
    {
        boolean signatureKeyFound = false;
        HashMap map = new HashMap();
        if (query == null || query.length() <= 0)
            return map;

        try
        {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens())
            {
                Verify.argument(!signatureKeyFound, "the signature parameter is not the last element on the URI");
                String pair = st.nextToken();
                int equalPos = pair.indexOf('=');
                Verify.argument(equalPos != -1, "no '=' char found in the key/value pair");
                String key = pair.substring(0, equalPos);
                String value = pair.substring(equalPos + 1, pair.length());
                Verify.argument(key != null && key.length() > 0, "key cannot be empty or null");
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                // The test uses the raw key, so an encoded spelling of "sig" does not count as the
                // signature.
                if (!key.equals("sig"))
                    continue;
                signatureKeyFound = true;
                // URINOSIG holds the raw query before the signature. For "a=1&b=2&sig=xyz" that is
                // "a=1&b=2". For "sig=xyz" alone, "sig=" must sit at index 0 and URINOSIG stays
                // "".
                String uriWithoutSig = "";
                int sigIndex = query.indexOf("&sig=");
                if (sigIndex != -1)
                {
                    uriWithoutSig = query.substring(0, sigIndex);
                }
                else
                {
                    sigIndex = query.indexOf("sig=");
                    Verify.argument(sigIndex == 0, "the signature was found at an invalid location in query string");
                }
                map.put("URINOSIG", uriWithoutSig);
            }
        }
        catch (IllegalArgumentException iae)
        {
            throw new URIException(Resources.getString("uri.okdialog.bad-syntax"));
        }
        catch (NoSuchElementException nsee)
        {
            throw new URIException(Resources.getString("uri.okdialog.bad-syntax"));
        }
        catch (UnsupportedEncodingException uee)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException("attempted to decode using an unsupported encoding scheme");
        }
        return map;
    }
}
