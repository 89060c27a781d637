package com.jalteza.infrastructure.preference;

/**
 * This is an immutable value object. Its constructors do no validation, so null fields pass
 * through into toUrl.
 */
public class UrlDescriptor
{
    private final String host;
    private final String path;
    private final int port;
    private final boolean isSecure;
    private final String resource;

    public UrlDescriptor(String host, String path, int port, boolean isSecure)
    {
        this(host, path, port, isSecure, null);
    }


    public UrlDescriptor(String host, String path, int port, boolean isSecure, String resource)
    {
        this.host = host;
        this.path = path;
        this.port = port;
        this.isSecure = isSecure;
        this.resource = resource;
    }

    /**
     * @return Returns the host.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return Returns the path.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return Returns the port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @return Returns the isSecure.
     */
    public boolean isSecure()
    {
        return isSecure;
    }

    /**
     * @return Returns the resource.
     */
    public String getResource()
    {
        return resource;
    }

    /**
     * @return Returns a URL representation.
     */
    public String toUrl()
    {
        return (isSecure ? "https://" : "http://") +
                host + ":" +
                port +
                path;
    }

    public String toString()
    {
        return toUrl();
    }

    /**
     * Prints the full details of the UrlDescriptor.
     * @return a detailed explanation of the url being described.
     */
    public String toStringDebug()
    {
        String s = toUrl() + " [host: " + host + "]" +
                " [path: " + path + "]" +
                " [port: " + port + "]" +
                " [secure: " + isSecure + "]";

        // The resource appears only when one was given.
        if (resource != null)
            s = s + " [resource: " + resource + "]";

        return s;
    }


}
