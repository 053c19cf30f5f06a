package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Request -- one browser request to the gateway. Its URI has the form
 * /[&lt;scheme&gt;/][&lt;protocol&gt;://&lt;host&gt;[:&lt;port&gt;]&lt;object&gt;]:
 * the gateway scheme (notification, statistics, debug, redirect, ...) and
 * the target URL embedded in the path.
 */
public interface Request {

    /** The raw path of the request line, e.g. /http://host:80/x */
    String getURI();

    /** The embedded target URL as it was sent. */
    String getURL();

    /** The first path segment in front of the embedded URL, or "". */
    String getGatewayScheme();

    /** The gateway host the browser used (Host header, without port). */
    String getGatewayHost();

    String getProtocol();

    String getHost();

    /** The target port; the protocol's default when the URL has none. */
    String getPort();

    /** The path and query of the target, "" when the URL has none. */
    String getObject();

    /** The value of the session cookie, or null. */
    String getSessionID();

    /** The whole header line ("Name: value") of the header, or null. */
    String getRequestHeader(String name);

    /** The number of bytes of the request. */
    int getSize();

    boolean getUseProxy();

    String getProxyHost();

    String getProxyPort();

    void setHost(String host);

    void setPort(String port);

    void setProtocol(String protocol);

    void setObject(String object);
}
