package com.telveza.ads;

import com.telveza.ads.net.ServerApi;

import java.util.Map;

/**
 * The app's own metrics events, sent to the ad server's metrics endpoint.
 */
public class ExternalAnalyticsManager {

    public static void sendOnlyAppMetricsEvent(String event, Map<String, String> params) {
        StringBuilder url = new StringBuilder("/metrics?event=").append(ServerApi.encode(event));
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append('&').append(ServerApi.encode(param.getKey())).append('=').append(ServerApi.encode(param.getValue()));
        }
        ServerApi.fire(url.toString());
    }
}
