// Stand-in for the telveza ad server (the ad service is not rebuilt): a plain HTTP server on 127.0.0.1 that serves
// the ad options and the creatives the SDK asks for (HTML, VAST video data, native JSON, the player and app wall
// pages) from its small inventory, and records every call it gets (impressions, clicks, pixels, metrics events).
// The SDK is pointed at it with the system property telveza.ads.server = url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdServerStandIn {

    /** The inventory: for each ad type, the ids of its ads in waterfall order. */
    public final Map<String, List<String>> ads = Collections.synchronizedMap(new HashMap<>(Map.of(
            "video", List.of("video-1"), "interstitial", List.of("interstitial-1"),
            "banner", List.of("banner-1"), "native", List.of("native-1"))));
    /** Every call received, as path?query, oldest first. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Ads whose network is down: their creative is not served. */
    public final Set<String> unavailable = Collections.synchronizedSet(new HashSet<>());

    private final HttpServer server;

    private AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServerStandIn start() throws IOException {
        return new AdServerStandIn();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> calls(String pathPrefix) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) if (call.startsWith(pathPrefix)) found.add(call);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        calls.add(query == null ? path : path + "?" + query);
        Map<String, String> params = parse(query);
        String[] parts = path.split("/");
        String body = null;
        String type = "text/plain";
        if (path.equals("/options")) {
            body = options(params.get("type"));
            type = "application/json";
        } else if (parts.length == 4 && parts[1].equals("creative") && ads.getOrDefault(parts[2], List.of()).contains(parts[3])
                && !unavailable.contains(parts[3])) {
            body = creative(parts[2], parts[3]);
            type = parts[2].equals("native") ? "application/json" : parts[2].equals("video") ? "application/xml" : "text/html";
        } else if (path.equals("/video-js/video.html")) {
            body = PLAYER;
            type = "text/html";
        } else if (path.equals("/wall")) {
            body = "<html><body><h1>Earn " + params.get("currency") + "</h1><p>Offers for " + params.get("placement")
                    + "</p><ul><li><a href=\"https://play.google.com/store/apps/details?id=com.example.puzzle\">Puzzle</a></li></ul></body></html>";
            type = "text/html";
        } else if (path.equals("/impression") || path.equals("/click") || path.equals("/metrics") || path.startsWith("/pixel/")) {
            body = "";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String options(String type) {
        StringBuilder networks = new StringBuilder();
        for (String id : ads.getOrDefault(type, List.of())) {
            if (networks.length() > 0) networks.append(',');
            networks.append("{\"id\":\"").append(id).append("\",\"url\":\"/creative/").append(type).append('/').append(id).append("\"}");
        }
        return "{\"ttl\":1000,\"networks\":[" + networks + "]}";
    }

    private String creative(String type, String id) {
        switch (type) {
            case "video":
                return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                        + "<VideoClicks><ClickThrough>" + url() + "/landing/" + id + "</ClickThrough></VideoClicks>"
                        + "<MediaFiles><MediaFile type=\"video/mp4\">" + url() + "/media/" + id + ".mp4</MediaFile></MediaFiles>"
                        + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
            case "native":
                StringBuilder items = new StringBuilder("[");
                for (int i = 1; i <= 3; i++) {
                    items.append(i > 1 ? "," : "").append("{\"id\":\"").append(id).append('-').append(i)
                            .append("\",\"title\":\"Game ").append(i).append("\",\"package\":\"com.example.game").append(i)
                            .append("\",\"url\":\"https://play.google.com/store/apps/details?id=com.example.game").append(i)
                            .append("\",\"beacons\":[\"").append(url()).append("/pixel/").append(id).append('-').append(i).append("\"]}");
                }
                return items.append(']').toString();
            default:
                return "<div style=\"background:#1565c0;color:#fff;text-align:center\"><a style=\"color:#fff\" href=\"" + url()
                        + "/landing/" + id + "\">" + type + " ad " + id + "</a></div>";
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The player page: it plays the VAST media file and tells the app through JSInterface. */
    private static final String PLAYER = "<html><body style=\"margin:0;background:#000\"><video id=\"v\" autoplay playsinline"
            + " style=\"width:100%;height:100%\"></video><script>"
            + "var vast=new DOMParser().parseFromString(JSInterface.getVastXml(),'text/xml'),v=document.getElementById('v');"
            + "v.muted=JSInterface.isMuted();v.src=vast.querySelector('MediaFile').textContent.trim();"
            + "v.onloadedmetadata=function(){JSInterface.getDuration(String(v.duration));};"
            + "v.onended=function(){JSInterface.onComplete();};"
            + "v.onerror=function(){JSInterface.sendError('cannot play '+v.src);};"
            + "v.onclick=function(){JSInterface.onClick(vast.querySelector('ClickThrough').textContent.trim());};"
            + "</script></body></html>";
}
