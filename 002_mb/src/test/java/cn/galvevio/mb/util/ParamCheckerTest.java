/*
 * Runs checkGroupMessagesParams against a JDK HttpServer that plays the media metadata host,
 * asserting that valid data for types 1 to 5 passes and that bad data fails with the expected
 * ExcepFactor. The server starts once per class, and its address replaces the static
 * ParamChecker.ips before any test runs.
 */
package cn.galvevio.mb.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;

/**
 * Group message checks. The media metadata host is a small server on 127.0.0.1: fid 1 is a jpg, fid 2 an mp3, for
 * requests of sender 1 that carry the cip and appkey headers.
 */
public class ParamCheckerTest {

    private static HttpServer server;
    private final ParamChecker checker = new ParamChecker();

    @BeforeClass
    public static void startMetaServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when ips is filled.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/mss/meta_query.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String query = ex.getRequestURI().getQuery();
                // A request without cuid 1, cip or appkey gets the reply for an unknown fid, so
                // the passing fid checks also prove those headers are sent.
                if (!"1".equals(ex.getRequestHeaders().getFirst("cuid")) || ex.getRequestHeaders().getFirst("cip") == null
                        || ex.getRequestHeaders().getFirst("appkey") == null) {
                    query = "";
                }
                byte[] body = (query.equals("fid=1") ? "{\"extension\":\"jpg\"}"
                        : query.equals("fid=2") ? "{\"extension\":\"mp3\"}" : "no").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // ips is cleared so this server is the only metadata host ParamChecker can ask.
        ParamChecker.ips.clear();
        ParamChecker.ips.add("127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Passes only on an MbException carrying the same ExcepFactor instance. No exception fails
     * with the data as the message, and any other exception type fails the test too.
     */
    private void rejected(ExcepFactor factor, int type, String data) {
        try {
            checker.checkGroupMessagesParams(type, "c", data, 1);
            fail(data);
        } catch (MbException e) {
            assertSame(factor, e.getExcepFactor());
        }
    }

    private static String articles(int n, String summary) {
        StringBuilder sb = new StringBuilder("{\"articles\":[");
        for (int i = 0; i < n; i++) {
            sb.append(i > 0 ? "," : "").append("{\"display_name\":\"n\",\"summary\":\"").append(summary)
                    .append("\",\"url\":\"http://u\"}");
        }
        return sb.append("]}").toString();
    }

    @Test
    public void eachTypeChecksItsData() {
        checker.checkGroupMessagesParams(1, "text", null, 1);
        // Eight articles pass while nine are rejected below, so eight is the most allowed.
        checker.checkGroupMessagesParams(2, "", articles(8, "s"), 1);
        checker.checkGroupMessagesParams(3, "", "{\"fid\":1}", 1);
        checker.checkGroupMessagesParams(4, "", "{\"fid\":2}", 1);
        checker.checkGroupMessagesParams(5, "", "{\"longitude\":\"116.3\",\"latitude\":\"39.9\"}", 1);
    }

    @Test
    public void badDataIsRejected() {
        // Type 6 is outside the handled types. Only unparsable data gives E_DATA_JSON; every other
        // failure here gives E_REQUEST.
        rejected(ExcepFactor.E_REQUEST, 6, "{}");
        rejected(ExcepFactor.E_DATA_JSON, 2, "not json");
        rejected(ExcepFactor.E_REQUEST, 2, "{}");
        rejected(ExcepFactor.E_REQUEST, 2, articles(9, "s"));
        rejected(ExcepFactor.E_REQUEST, 2, "{\"articles\":[{\"display_name\":\"n\",\"url\":\"u\"}]}");
        // The summary has 601 characters, built by replacing 601 zero chars with x, and is
        // rejected.
        rejected(ExcepFactor.E_REQUEST, 2, articles(1, new String(new char[601]).replace('\0', 'x')));
        rejected(ExcepFactor.E_REQUEST, 3, "{}");
        // Type 3 takes the jpg fid and refuses the mp3 one, and type 4 does the reverse. Fid 3
        // gets the non-JSON reply, so it is refused as well.
        rejected(ExcepFactor.E_REQUEST, 3, "{\"fid\":2}");
        rejected(ExcepFactor.E_REQUEST, 4, "{\"fid\":1}");
        rejected(ExcepFactor.E_REQUEST, 4, "{\"fid\":3}");
        rejected(ExcepFactor.E_REQUEST, 5, "{\"longitude\":\"east\",\"latitude\":\"39.9\"}");
        rejected(ExcepFactor.E_REQUEST, 5, "{\"latitude\":\"39.9\"}");
    }
}
