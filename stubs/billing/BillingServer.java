// Stand-in for the payment SDK maker's billing server (BillingManager.getBillingHost, and the
// extra-result host of SmsWaitPayment.getHost), which cannot be had here: a small HTTP server on
// 127.0.0.1 that answers the requests the SDK sends and records them for tests.
package billing;

import android.content.Context;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import me.gall.totalpay.android.BillingManager;

public final class BillingServer {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Headers headers;
        public final String body;

        Request(String method, String path, String query, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File files;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /** Result ids from 101 (the SDK reads a body of "1" as no id). */
    private final AtomicInteger ids = new AtomicInteger(100);

    private BillingServer(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on 127.0.0.1 at the port of host (the TP_BILLING_HOST setting), serving the
     * configuration files (channel.conf, escrow.conf, blacklist.conf, totalpay.conf) of dir.
     */
    public static BillingServer start(String host, File dir) throws IOException {
        return new BillingServer(URI.create(host).getPort(), dir);
    }

    /**
     * Starts at the application's TP_BILLING_HOST, serving the shipped src/main/assets (the start
     * command's server).
     */
    public static BillingServer start(Context ctx) throws IOException {
        return start(BillingManager.getBillingHost(ctx), new File("src/main/assets"));
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String path = uri.getPath();
        String body = read(exchange.getRequestBody());
        requests.add(new Request(method, path, uri.getRawQuery(), exchange.getRequestHeaders(), body));
        try {
            if (method.equals("POST") && path.equals("/result")) {
                boolean sent = "0".equals(new JSONObject(body).optString("result"));
                respond(exchange, 201, sent ? String.valueOf(ids.incrementAndGet()).getBytes(StandardCharsets.UTF_8) : null);
            } else if (method.equals("POST") && path.equals("/extra")) {
                respond(exchange, 200, null);
            } else if (method.equals("GET")) {
                serve(exchange, path, uri.getRawQuery());
            } else {
                respond(exchange, 404, null);
            }
        } catch (JSONException | RuntimeException badRequest) {
            respond(exchange, 400, null);
        }
    }

    private void serve(HttpExchange exchange, String path, String query) throws IOException {
        String name = path.startsWith("/channel/") ? "channel.conf"
                : path.startsWith("/escrow/") ? "escrow.conf"
                : path.equals("/blacklist") ? "blacklist.conf"
                : path.startsWith("/payments/") && path.endsWith("/@all") ? "totalpay.conf" : null;
        File file = name == null ? null : new File(files, name);
        if (file == null || !file.isFile()) {
            respond(exchange, 404, null);
        } else if (since(query) >= file.lastModified()) {
            respond(exchange, 304, null);
        } else {
            respond(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static long since(String query) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("since="))
                    return Long.parseLong(pair.substring(6));
        return 0;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
