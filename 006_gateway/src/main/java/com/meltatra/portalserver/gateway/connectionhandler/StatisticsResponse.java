package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * StatisticsResponse -- the gateway's counters as an HTML page.
 */
public class StatisticsResponse extends Response {

    public StatisticsResponse(String body) {
	setContent("text/html", body);
    }
}
