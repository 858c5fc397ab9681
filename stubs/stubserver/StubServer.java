// Stand-in for the provider's HTTPS server: one JDK HttpsServer on
// 127.0.0.1:443 for every provider host name (stubs/hosts resolves them here). It answers the app's JSON scripts
// (type=json) and the library's XML API (Content-Type text/xml, integer <code>, non-empty <desc>). TLS key: the
// PKCS12 keystore named by the system property stub.keystore (password stubpass). This class reads the requests
// (query string, url-encoded or multipart/form-data body) and writes the replies; Scripts does the work.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String KEYSTORE_PASSWORD = "stubpass";
    private static HttpsServer server;
    private static boolean started;

    private StubServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) return;
        String path = System.getProperty("stub.keystore");
        if (path == null) throw new IllegalStateException("system property stub.keystore is not set");
        char[] pass = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Scripts.load();
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        } catch (BindException e) {
            // the port is taken: the server already runs in this JVM under another class loader
            System.err.println("StubServer: 127.0.0.1:443 is already served (" + e.getMessage() + ")");
            started = true;
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StubServer::handle);
        server.start();
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer listens on https://127.0.0.1:443");
    }

    private static void handle(HttpExchange ex) throws IOException {
        Request req = null;
        Reply reply;
        try {
            req = new Request(ex);
            reply = Scripts.route(req);
        } catch (Scripts.Fail f) {
            reply = Reply.error(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Внутренняя ошибка сервера: " + e);
        }
        byte[] out;
        String type;
        if (reply.body != null) {
            out = reply.body;
            type = reply.contentType;
        } else {
            Map<String, Object> all = new LinkedHashMap<>();
            all.put("code", reply.code);
            all.put("desc", reply.desc);
            all.putAll(reply.fields);
            StringBuilder sb = new StringBuilder();
            if (req != null && "json".equals(req.get("type"))) {
                json(sb, all);
                type = "application/json; charset=utf-8";
            } else {
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                xml(sb, "response", all);
                type = "text/xml";
            }
            out = sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    /** Map = object, List = array (XML: one <item> each), anything else = its text. */
    private static void json(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                json(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static void xml(StringBuilder sb, String name, Object v) {
        sb.append('<').append(name).append('>');
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) xml(sb, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) xml(sb, "item", o);
        } else {
            for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
                if (c == '<') sb.append("&lt;");
                else if (c == '>') sb.append("&gt;");
                else if (c == '&') sb.append("&amp;");
                else sb.append(c);
            }
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * One request: its parameters in the order sent (query string first, then the body) as {name, value, value as
     * sent (url-encoded; none for multipart parts)}, and its files.
     */
    static final class Request {
        final String path, host;
        final List<String[]> params = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            host = ex.getRequestHeaders().getFirst("Host");
            addQuery(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.toLowerCase().indexOf("boundary=");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data") && b > 0)
                multipart(body, type.substring(b + 9).split(";")[0].replace("\"", "").trim());
            else if (body.length > 0)
                addQuery(new String(body, StandardCharsets.UTF_8));
        }

        String get(String name) {
            for (String[] p : params) if (p[0].equals(name)) return p[1];
            return null;
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        private void addQuery(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                params.add(new String[]{URLDecoder.decode(k, StandardCharsets.UTF_8),
                        URLDecoder.decode(v, StandardCharsets.UTF_8), v});
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int end = next >= start + 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
                part(Arrays.copyOfRange(body, start, end));
                pos = next;
            }
        }

        private void part(byte[] part) {
            int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (split < 0) return;
            String headers = new String(part, 0, split, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            if (name == null) return;
            if (filename != null) files.put(name, content);
            else params.add(new String[]{name, new String(content, StandardCharsets.UTF_8)});
        }

        private static String attribute(String headers, String attr) {
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                for (String piece : h.split(";")) {
                    piece = piece.trim();
                    if (piece.startsWith(attr + "=")) return piece.substring(attr.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = from; i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** A script's answer: code, desc and fields (JSON or XML by the request's type), or raw bytes. */
    static final class Reply {
        int code = 200, status = 200;
        String desc = "OK", contentType;
        byte[] body;
        final Map<String, Object> fields = new LinkedHashMap<>();

        static Reply ok(String desc) {
            Reply r = new Reply();
            r.desc = desc;
            return r;
        }

        static Reply error(int code, String desc) {
            Reply r = new Reply();
            r.code = code;
            r.desc = desc == null || desc.isEmpty() ? "Ошибка " + code : desc;
            return r;
        }

        static Reply raw(int status, String contentType, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        Reply put(String name, Object value) {
            fields.put(name, value);
            return this;
        }
    }
}
