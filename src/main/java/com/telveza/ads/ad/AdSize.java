package com.telveza.ads.ad;

/**
 * The size of the native ads asked for; the server's own size is the only one used.
 */
public enum AdSize {
    DEFAULT
}
