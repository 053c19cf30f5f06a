package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * RedirectResponse -- sends the browser to another URL. Unless told
 * otherwise the URL is translated to go through the gateway.
 */
public class RedirectResponse extends Response {

    private boolean needTranslation;

    public RedirectResponse(String url) {
	this(url, true);
    }

    public RedirectResponse(String url, boolean needTranslation) {
	this.needTranslation = needTranslation;
	statusCode = "302";
	statusText = "Moved Temporarily";
	setLocation(url);
	setContentLength(0);
    }

    public boolean needTranslation() {
	return needTranslation;
    }
}
