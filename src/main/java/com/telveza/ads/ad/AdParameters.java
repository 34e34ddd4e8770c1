package com.telveza.ads.ad;

import java.io.Serializable;

/**
 * What an ad request tells the ad server: the app, the ad type, the game's placement and step.
 */
public class AdParameters implements Serializable {

    public String appPackage;
    public String adType;
    public String placement;
    public int step;
}
