package com.telveza.ads.net;

import com.telveza.ads.utils.Logger;
import com.telveza.ads.utils.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The ad server. The system property telveza.ads.server points the SDK at another server (the local stand-in).
 */
public class ServerApi {

    public static final String SERVER_PROPERTY = "telveza.ads.server";
    private static final String SERVER = "https://sdk01.videoads.example";

    /** The address of a path on the ad server; an absolute address is kept as it is. */
    public static String url(String path) {
        try {
            return new URL(new URL(System.getProperty(SERVER_PROPERTY, SERVER)), path).toString();
        } catch (IOException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    public static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /** Reads the body of a GET; an answer other than 2xx is an IOException. */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Calls the address in the background, for its effect only (pixels, impressions, clicks, events). */
    public static void fire(final String url) {
        TaskExecutor.getInstance().execute(() -> {
            try {
                get(url);
            } catch (IOException e) {
                Logger.logThrowable(ServerApi.class.getSimpleName(), e);
            }
        });
    }
}
