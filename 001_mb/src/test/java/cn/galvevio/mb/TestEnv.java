/*
 * Builds one Spring context from the program's own files, lazily and once, and shares it with
 * every test through bean, so bean state set by one test is seen by the next. Before the context
 * loads, ctx starts a local HTTP server on a free port and puts that port in the http.port
 * property. The server records every request into requests and answers from replies, which tests
 * change to make remote calls succeed or fail. The helpers hand out fresh uids, work out table
 * shards and make Redis clients that cannot connect.
 */
package cn.galvevio.mb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One context from the program's own Spring files for all tests, with a small HTTP server on
 * 127.0.0.1 standing in for the remote hosts that the settings name.
 */
public class TestEnv {

    /** Each request seen: path, then Authorization header, then body. */
    public static final BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
    /** Reply body by path. */
    public static final Map<String, String> replies = new ConcurrentHashMap<String, String>();

    private static final Random random = new Random();
    private static ClassPathXmlApplicationContext ctx;

    /**
     * synchronized so concurrent first calls still build a single context.
     */
    public static synchronized ClassPathXmlApplicationContext ctx() {
        if (ctx == null) {
            startHttp();
            ctx = new ClassPathXmlApplicationContext("spring/configloader.xml", "spring/msgbox_api.xml");
        }
        return ctx;
    }

    @SuppressWarnings("unchecked")
    public static <T> T bean(String name) {
        return (T) ctx().getBean(name);
    }

    /** A uid no earlier run has used. */
    public static long newUid() {
        // Millis mod 100000000 times 1000 plus 0 to 999: millis ending in 00000005 give 100005000
        // to 100005999.
        return 100000000L + (System.currentTimeMillis() % 100000000L) * 1000 + random.nextInt(1000);
    }

    /** The shard of table prefix (user_info_, subscribe_) that holds uid, of the two configured. */
    public static String table(String prefix, long uid) {
        // Appends "0" and the checksum of uid's bytes mod 2; a remainder of 1 with prefix
        // subscribe_ gives "subscribe_01".
        return prefix + "0" + cn.galvevio.mb.util.Util.crc32(cn.galvevio.mb.util.Util.long2bytes(uid)) % 2;
    }

    /** A Redis client whose server refuses every connection. */
    public static cn.galvevio.mb.util.RedisClient deadRedis() {
        cn.galvevio.mb.util.RedisClient dead = new cn.galvevio.mb.util.RedisClient();
        dead.setServers(new String[] { "127.0.0.1:1" });
        // init is called here as Spring would call it on the configured clients.
        dead.init();
        return dead;
    }

    private static void startHttp() {
        replies.put("/2/friendships/create.json", "{\"id\":1}");
        replies.put("/file/refresh", "1");
        replies.put("/tauth2/token", "{\"tauth_token\":\"tok\",\"tauth_token_secret\":\"secret\"}");
        try {
            // Port 0 lets the system pick a free port, read back below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    String path = ex.getRequestURI().getPath();
                    // Each request is recorded before the reply, including paths with no reply.
                    requests.add(new String[] { path, ex.getRequestHeaders().getFirst("Authorization"),
                            read(ex.getRequestBody()) });
                    String reply = replies.get(path);
                    byte[] body = (reply == null ? "" : reply).getBytes("UTF-8");
                    // A path missing from replies gets 404 with an empty body.
                    ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            server.start();
            // Set before ctx builds the context, so http.port exists when the Spring files load.
            System.setProperty("http.port", String.valueOf(server.getAddress().getPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until the stream reports no more bytes, then decodes the whole body as UTF-8.
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    /** The next request to path within 5 s, or null. */
    public static String[] request(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Waits only the time left of 5 s; requests for other paths are taken off the queue and
        // dropped, so a later call cannot find them.
        for (String[] r; (r = requests.poll(end - System.currentTimeMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)) != null;) {
            if (r[0].equals(path)) {
                return r;
            }
        }
        return null;
    }
}
