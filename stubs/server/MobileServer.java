// Stand-in for the maker's server (not part of the app): a small HTTP server on 127.0.0.1:8088
// answering the app's SOAP 1.1 calls at /MobileService.svc and its JSON calls at /<Method>.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MobileServer {
    public static final int PORT = 8088;
    public static final String SOAP_PATH = "/MobileService.svc";

    private static MobileServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private Ops ops;

    private MobileServer() throws IOException {
        ops = new Ops(Store.load());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mobile-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized MobileServer start() {
        if (running == null) {
            try {
                running = new MobileServer();
            } catch (IOException e) {
                throw new UncheckedIOException("cannot start the server on port " + PORT, e);
            }
        }
        return running;
    }

    /** The running server (started if needed). */
    public static MobileServer get() {
        return start();
    }

    /** Puts the running server's data back to the seed. */
    public static synchronized void reset() {
        MobileServer s = start();
        synchronized (s) {
            s.ops = new Ops(Store.load());
        }
    }

    public void stop() {
        synchronized (MobileServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /** The server's data (agents, settings, sync tables, WiFi networks). */
    public synchronized Store store() {
        return ops.store;
    }

    /** An agent by login id (or by OID). */
    public synchronized Agent agent(String id) {
        Agent a = ops.store.byLogin(id);
        return a != null ? a : ops.store.byOid(id);
    }

    public static void main(String[] args) {
        start();
        System.out.println("Mobile server listening on http://127.0.0.1:" + PORT + SOAP_PATH + " and http://127.0.0.1:" + PORT + "/");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "ERROR#1#POST only");
            } else if (path.equals(SOAP_PATH)) {
                soap(ex, body);
            } else {
                json(ex, path.substring(1), new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "ERROR#1#" + e);
        }
    }

    private synchronized String call(String method, Map<String, Object> params) {
        Ops.Method m = ops.methods.get(method);
        String reply;
        try {
            reply = m == null ? "ERROR#1#العملية غير مدعومة: " + method : m.run(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "ERROR#1#خطأ في معالجة الطلب";
        }
        reply = reply.replace("¶", "");
        return reply.isEmpty() ? "ERROR#1#رد فارغ" : reply;
    }

    private void soap(HttpExchange ex, byte[] body) throws IOException {
        Element op;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            op = firstChild(firstChild(env, "Body"), null);
        } catch (Exception e) {
            op = null;
        }
        if (op == null) {
            send(ex, 500, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<s:Fault><faultcode>s:Client</faultcode><faultstring>bad SOAP request</faultstring></s:Fault></s:Body></s:Envelope>");
            return;
        }
        String method = op.getLocalName();
        Map<String, Object> params = new LinkedHashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                params.put(n.getLocalName(), n.getTextContent());
            }
        }
        String reply = call(method, params);
        log(method, params, reply);
        send(ex, 200, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + xml(reply) + "</" + method
                + "Result></" + method + "Response></s:Body></s:Envelope>");
    }

    @SuppressWarnings("unchecked")
    private void json(HttpExchange ex, String method, String body) throws IOException {
        Map<String, Object> params;
        try {
            Map<String, Object> root = (Map<String, Object>) Json.parse(body);
            params = root.get("model") instanceof Map ? (Map<String, Object>) root.get("model") : root;
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain; charset=utf-8", "ERROR#1#طلب غير صالح");
            return;
        }
        String reply = call(method, params);
        log(method, params, reply);
        send(ex, 200, reply.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", reply);
    }

    private static Element firstChild(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void log(String method, Map<String, Object> params, String reply) {
        String r = reply.length() > 100 ? reply.substring(0, 100) + "..." : reply;
        System.out.println("[server] " + method + " UserID=" + params.getOrDefault("UserID", "") + " -> " + r);
    }
}
