/*
 * Forum stand-in: a small XML-RPC forum server for local runs and tests; not the real forum.
 *
 * It serves the XML-RPC methods the app's forum client calls, over HTTP POST on 127.0.0.1,
 * any path, e.g. http://127.0.0.1:8399/forum/xmlrpc, from in-memory data seeded at start (ForumData).
 * Sessions are kept by the cookie "sid". GET /avatars/USER.png (its users' icon_url) and GET /thumbnail/NAME
 * answer with a generated PNG: a disc in a colour computed from the path.
 *
 * Start it from the project root:  mvn -q test-compile exec:java@forum-server
 * (port 8399; another port: add -Dexec.args=PORT). In tests: ForumServer.start(0), getPort(), stop().
 */
package forumserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public final class ForumServer {
    /** The session of the request being handled on this thread. */
    private static final ThreadLocal<ForumData.Session> CURRENT = new ThreadLocal<>();

    private final ForumData data;
    private final Map<String, ForumData.Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };
    private final HttpServer http;
    private final ExecutorService pool;

    private ForumServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new ForumData("http://" + http.getAddress().getAddress().getHostAddress() + ":" + getPort());
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setEncoding("UTF-8");
        rpc.setConfig(config);
        rpc.setHandlerMapping(method -> request -> data.call(method, params(request), CURRENT.get()));
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "forum-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0: any free port). */
    public static ForumServer start(int port) {
        try {
            return new ForumServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ForumServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8399);
        System.out.println("Forum stand-in listening on http://127.0.0.1:" + server.getPort() + "/forum/xmlrpc");
        Thread.currentThread().join();
    }

    private static Object[] params(XmlRpcRequest request) {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        return p;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && (path.matches("/thumbnail/[^/]+")
                    || path.startsWith("/avatars/") && path.endsWith(".png") && data.isUser(path.substring(9, path.length() - 4)))) {
                byte[] png = png(path);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            ForumData.Session session = sessionOf(exchange);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
            config.setEncoding("UTF-8");
            CURRENT.set(session);
            try {
                rpc.execute(config, new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return exchange.getRequestBody();
                    }

                    public OutputStream newOutputStream() {
                        return body;
                    }

                    public void close() {
                    }
                });
            } catch (XmlRpcException e) {
                exchange.sendResponseHeaders(500, -1);
                return;
            } finally {
                CURRENT.remove();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.size());
            body.writeTo(exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }

    /** A 64 x 64 PNG: one solid disc whose colour is computed from the path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The session named by the request's sid cookie; a new guest session (and Set-Cookie) if there is none. */
    private ForumData.Session sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("sid=") && sessions.containsKey(c.substring(4))) {
                    return sessions.get(c.substring(4));
                }
            }
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String sid = HexFormat.of().formatHex(bytes);
        ForumData.Session session = new ForumData.Session();
        sessions.put(sid, session);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return session;
    }
}
