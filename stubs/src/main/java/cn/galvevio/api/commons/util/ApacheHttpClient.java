package cn.galvevio.api.commons.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's pooled HTTP client, on Apache HttpClient. Every call returns the
 * response body, cut at maxSize characters, or null when the call fails.
 */
public class ApacheHttpClient {

    private static final Logger log = Logger.getLogger(ApacheHttpClient.class);

    private final CloseableHttpClient client;
    private final int maxSize;

    public ApacheHttpClient(int maxConPerHost, int conTimeOutMs, int soTimeOutMs, int maxSize) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(conTimeOutMs)
                .setConnectionRequestTimeout(conTimeOutMs).setSocketTimeout(soTimeOutMs).build();
        this.client = HttpClients.custom().setMaxConnPerRoute(maxConPerHost)
                .setMaxConnTotal(maxConPerHost * 4).setDefaultRequestConfig(config).build();
        this.maxSize = maxSize;
    }

    public String get(String url) {
        return get(url, Collections.<String, String>emptyMap(), "utf-8");
    }

    public String get(String url, Map<String, String> headers, String charset) {
        return execute(new HttpGet(url), headers, charset);
    }

    public String post(String url, Map<String, ?> params) {
        return post(url, params, Collections.<String, String>emptyMap(), "utf-8");
    }

    public String post(String url, Map<String, ?> params, Map<String, String> headers, String charset) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, Charset.forName(charset)));
        return execute(post, headers, charset);
    }

    private String execute(HttpRequestBase request, Map<String, String> headers, String charset) {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            request.setHeader(h.getKey(), h.getValue());
        }
        try (CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (Reader in = new InputStreamReader(entity.getContent(), Charset.forName(charset))) {
                char[] buf = new char[4096];
                int n;
                while (body.length() < maxSize && (n = in.read(buf)) > 0) {
                    body.append(buf, 0, n);
                }
            }
            return body.length() > maxSize ? body.substring(0, maxSize) : body.toString();
        } catch (IOException e) {
            log.warn("http " + request.getMethod() + " failed: " + request.getURI() + ", " + e);
            return null;
        }
    }
}
