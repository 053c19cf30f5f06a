package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URLTranslator -- makes URLs lead back through the gateway: a URL,
 * resolved against the request's target, becomes
 * &lt;gateway protocol&gt;://&lt;gateway host&gt;[:&lt;port&gt;]/[&lt;scheme&gt;/]&lt;URL&gt;
 * (the scheme of a request with an embedded URL is kept).
 * In HTML it translates the href, src, action, background and codebase
 * attributes.
 */
public class URLTranslator implements Translater {

    private static final Pattern LINK = Pattern.compile(
	"(?i)(\\s(?:href|src|action|background|codebase)\\s*=\\s*)"
	+ "(\"[^\"]*\"|'[^']*'|[^\\s>\"']+)");

    public BufferedInputStream translate(Response resp, Request req) {
	InputStream in = resp.getContentStream();
	if (in == null) {
	    return null;
	}
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    byte[] buf = new byte[2048];
	    int n;
	    while ((n = in.read(buf)) > 0) {
		bytes.write(buf, 0, n);
	    }
	    String html = bytes.toString("ISO-8859-1");
	    StringBuffer sb = new StringBuffer();
	    Matcher m = LINK.matcher(html);
	    while (m.find()) {
		String value = m.group(2);
		String quote = "";
		if (value.startsWith("\"") || value.startsWith("'")) {
		    quote = value.substring(0, 1);
		    value = value.substring(1, value.length() - 1);
		}
		m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)
		    + quote + translateURL(value, resp, req, false, false) + quote));
	    }
	    m.appendTail(sb);
	    return new BufferedInputStream(new ByteArrayInputStream(
		sb.toString().getBytes("ISO-8859-1")));
	} catch (IOException e) {
	    GWDebug.debug.message("URLTranslator: cannot read content", e);
	    return null;
	}
    }

    /**
     * The URL through the gateway; hasPrefix: url is a header line
     * ("Location: ...") whose value is translated.
     */
    public String translateURL(String url, Response resp, Request req,
	boolean hasPrefix, boolean insideNetlet) {
	if (hasPrefix) {
	    url = url.substring(url.indexOf(':') + 1).trim();
	}
	String prefix = gatewayPrefix(req);
	String lower = url.toLowerCase();
	if (lower.startsWith("javascript:") || lower.startsWith("mailto:")
	    || url.startsWith("#") || lower.startsWith(prefix.toLowerCase())) {
	    return url;
	}
	try {
	    String abs = url;
	    if (req.getProtocol() != null) {
		abs = new URL(new URL(req.getProtocol() + "://" + req.getHost()
		    + ":" + req.getPort() + req.getObject()), url).toString();
	    }
	    lower = abs.toLowerCase();
	    if (lower.startsWith("http://") || lower.startsWith("https://")) {
		return prefix + abs;
	    }
	} catch (MalformedURLException e) {
	}
	return url;
    }

    private static String gatewayPrefix(Request req) {
	String protocol = PropertiesProfile.getAppString("EProxyProtocol", "https");
	String port = PropertiesProfile.getAppString("EProxyPort", "443");
	StringBuffer sb = new StringBuffer(protocol).append("://")
	    .append(req.getGatewayHost());
	if (!(port.equals("443") && protocol.equals("https"))
	    && !(port.equals("80") && protocol.equals("http"))) {
	    sb.append(':').append(port);
	}
	sb.append('/');
	if (req.getURL().length() > 0 && req.getGatewayScheme().length() > 0) {
	    sb.append(req.getGatewayScheme()).append('/');
	}
	return sb.toString();
    }
}
