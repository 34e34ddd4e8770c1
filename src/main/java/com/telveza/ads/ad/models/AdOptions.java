/*
 * Parses the server's options JSON into the ordered network list and a ttl.
 */
package com.telveza.ads.ad.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer for one request: the networks to ask in order and how long the answer holds (ms).
 */
public class AdOptions {

    private final List<Ad> networks;
    private final long ttl;

    private AdOptions(List<Ad> networks, long ttl) {
        this.networks = networks;
        this.ttl = ttl;
    }

    /**
     * Missing networks, id or url throw JSONException, while a missing ttl becomes 0. For
     * {"networks":[{"id":"a","url":"/a"}],"ttl":60000} the result has one Ad a and ttl 60000.
     */
    public static AdOptions parse(String json) throws JSONException {
        JSONObject options = new JSONObject(json);
        JSONArray array = options.getJSONArray("networks");
        List<Ad> networks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject network = array.getJSONObject(i);
            networks.add(new Ad(network.getString("id"), network.getString("url")));
        }
        return new AdOptions(networks, options.optLong("ttl", 0));
    }

    /**
     * Returns the list itself, which AdSource then walks without copying.
     */
    public List<Ad> getNetworks() {
        return networks;
    }

    public long getTtl() {
        return ttl;
    }
}
