package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;

/**
 * Translater -- rewrites a response's content so that its URLs lead back
 * through the gateway.
 */
public interface Translater {

    /** The new content; null when the content cannot be read. */
    BufferedInputStream translate(Response resp, Request req);
}
