package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * TranslationFactory -- the Translater of a content type: HTML pages and
 * single URLs ("urltext") go through the URLTranslator; other content is
 * not translated (null).
 */
public class TranslationFactory {

    private static URLTranslator urlTranslator = new URLTranslator();

    public static Translater getTranslater(String contentType) {
	if (contentType == null) {
	    return null;
	}
	String type = contentType.trim().toLowerCase();
	if (type.equals("urltext") || type.startsWith("text/html")) {
	    return urlTranslator;
	}
	return null;
    }
}
