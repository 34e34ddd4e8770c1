package com.telveza.ads.ad.models;

import java.io.Serializable;

/**
 * One network of the ad options: the ad's id and the address of its creative.
 */
public class Ad implements Serializable {

    public final String id;
    public final String url;

    public Ad(String id, String url) {
        this.id = id;
        this.url = url;
    }
}
