/*
 * Stand-in for the ad server, an ad service that can't be had here. It serves on 127.0.0.1, with
 * the JDK's HTTP server, the files of its data folder (a setting; stubs/data by default):
 * - the ads config (/tracking/ads_display.php?n=PUBLISHER): the file PUBLISHER.xml, an empty
 *   config when there is none; in test ads mode (/tracking/ads_test.php): test.xml;
 * - tracking (any other /tracking/ path): 200;
 * - any other path: the file of that name (VAST, markup, HTML, media), 404 when there is none.
 * In the text files it serves, {{server}} is replaced by its own address. It keeps every request
 * it received.
 *
 * Its port is the one of the system property talbezo.server (the library's setting for the ad
 * server's address) when that is set, else a free one, which it then writes into that property.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServerStandIn implements HttpHandler {

    public static final String SERVER_PROPERTY = "talbezo.server";
    public static final String DEFAULT_DATA_FOLDER = "stubs/data";

    private static AdServerStandIn instance = null;

    private final HttpServer server;
    private final String address;
    private final List<String> requests = new ArrayList<String>();
    private File dataFolder = new File(DEFAULT_DATA_FOLDER);

    private AdServerStandIn() throws IOException {
        String setting = System.getProperty(SERVER_PROPERTY);
        int port = setting == null ? 0 : URI.create(setting).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        if (setting == null) {
            System.setProperty(SERVER_PROPERTY, address);
        }
    }

    /**
     * The running stand-in, started on the first call.
     */
    public static synchronized AdServerStandIn start() throws IOException {
        if (instance == null) {
            instance = new AdServerStandIn();
        }
        return instance;
    }

    public String getAddress() {
        return address;
    }

    public synchronized void setDataFolder(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        File folder;
        synchronized (this) {
            requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
            folder = dataFolder;
        }
        try {
            if (path.equals("/tracking/ads_display.php") || path.equals("/tracking/ads_test.php")) {
                String publisher = path.endsWith("ads_test.php") ? "test" : queryParam(uri, "n");
                File config = new File(folder, publisher + ".xml");
                if (publisher.matches("[A-Za-z0-9_-]+") && config.isFile()) {
                    send(exchange, 200, body(config), true);
                } else {
                    send(exchange, 200, "<ads/>".getBytes(StandardCharsets.UTF_8), true);
                }
            } else if (path.startsWith("/tracking/")) {
                send(exchange, 200, new byte[0], false);
            } else {
                String name = path.substring(1);
                File file = new File(folder, name);
                if (name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".") && file.isFile()) {
                    send(exchange, 200, body(file), isText(file));
                } else {
                    send(exchange, 404, new byte[0], false);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] body(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (isText(file)) {
            data = new String(data, StandardCharsets.UTF_8).replace("{{server}}", address).getBytes(StandardCharsets.UTF_8);
        }
        return data;
    }

    private static boolean isText(File file) {
        return file.getName().matches(".*\\.(xml|html|js|txt)");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, boolean text) throws IOException {
        if (text) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String queryParam(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
