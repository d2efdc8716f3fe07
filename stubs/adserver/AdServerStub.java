/*
 * A plain stand-in for the ad network's server, which is not rebuilt here. It is not the real server:
 * it serves ads from files so that the library can be run and tested on this machine.
 *
 * It listens on 127.0.0.1. POST /api/getAd answers with <adId>.json from the folder it is started on
 * ({"code":404,"msg":"no ad"} for an unknown id); any other path is served from that folder when the
 * file is there (a video, an apk), else with an empty 200 (the tracking pings). It prints each request
 * and keeps the list. The library's URLs stay as they are: the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=port()) send them here.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServerStub {
    /** One request as it came in: method, full URL and body. */
    public static final class Request {
        public final String method;
        public final String url;
        public final String body;

        Request(String method, String url, String body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + url + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final Pattern AD_ID = Pattern.compile("\"adId\"\\s*:\\s*\"([^\"]*)\"");

    private final File folder;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public AdServerStub(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String url = exchange.getRequestURI().toString();
        if (url.startsWith("/")) {
            url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
        }
        Request request = new Request(exchange.getRequestMethod(), url, body);
        requests.add(request);
        System.out.println("[ad server] " + request);

        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        if ("POST".equals(request.method) && "/api/getAd".equals(path)) {
            Matcher matcher = AD_ID.matcher(body);
            File ad = new File(folder, (matcher.find() ? matcher.group(1) : "") + ".json");
            answer = ad.isFile() ? Files.readAllBytes(ad.toPath())
                    : "{\"code\":404,\"msg\":\"no ad\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (path != null && new File(folder, path).isFile()) {
            answer = Files.readAllBytes(new File(folder, path).toPath());
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
