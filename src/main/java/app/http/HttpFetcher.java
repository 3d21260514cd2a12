/*
 * Opens HTTP connections for downloads: plain GET streams, HEAD requests whose headers become
 * ResponseHeaders, and GET requests that resume from a byte offset. Each request kind is a
 * BaseRequest subclass that only sets request properties in configure. BaseRequest escapes a few
 * characters in the URL, connects, follows up to five 301/302 redirects, and returns the open
 * connection. A connection that is not HTTP gets no method or headers and is returned without a
 * status check.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP链接相关的类
 * <br/>
 * 该类用于执行HTTP请求，并提供了方便的方法来发送GET请求和处理请求.
 */
public class HttpFetcher {
    private final String userAgent;  // 请求时在请求头上设置的请求工具描述信息

    public HttpFetcher(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * 将 URLConnection 转换为 HttpURLConnection，前提是 URLConnection 是 HttpURLConnection
     */
    private HttpURLConnection asHttpConnection(URLConnection connection) {
        // Returns null for connections that are not HTTP, so callers check for null before any
        // HTTP-only call.
        return connection instanceof HttpURLConnection
                ? (HttpURLConnection) connection
                : null;
    }

    /**
     * 转化为 Long 类型的数字，如果不能转化，那么就返回默认值
     */
    private long parseLongOrDefault(String value, long defValue) {
        // A missing header and non-numeric text both give defValue, while "2048" gives 2048.
        if (value == null) return defValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    private String encodeUrl(String stringUrl) {
        // Percent is replaced first so the % signs added by the later replacements are not escaped
        // again; e.g. "a b" becomes "a%20b".
        return stringUrl.replace("%", "%25")
                .replace(" ", "%20")
                .replace("$", "%24")
                .replace("&", "%26")
                .replace("=", "%3D")
                .replace("@", "%40")
                .replace("~", "%7E");
    }

    /**
     * 返回一个输入流信息
     */
    public InputStream openStream(String url) throws IOException {
        // The stream only exists for a 200 or 206 response after redirects, because any other
        // status throws IOException first.
        return new GetRequest().open(url).getInputStream();
    }

    /**
     * 返回头信息集合
     */
    public ResponseHeaders fetchHeaders(String url) throws IOException {
        return parseHeaders(new HeadRequest().open(url));
    }

    public ResponseHeaders parseHeaders(URLConnection connection) {
        ResponseHeaders.Builder hb = new ResponseHeaders.Builder();
        final HttpURLConnection h = asHttpConnection(connection);
        // A missing, non-numeric, zero or negative length leaves length unset, so hasLength()
        // stays false.
        long contentLength = parseLongOrDefault(connection.getHeaderField("Content-Length"), -1);
        if (contentLength > 0) {
            hb.setLength(contentLength);
        }
//        请求体中的资源类型，例如：application/json、image/jpeg
        hb.setContentType(connection.getContentType());
        hb.setEtag(connection.getHeaderField("ETag"));
//        最后修改时间
        if (h != null) {
            // getLastModified gives 0 when the header is absent, and the check below treats 0 as
            // unset.
            long lastModified = h.getLastModified();  // 获取资源的最后修改时间，以毫秒为单位
            if (lastModified > 0L) hb.setLastModified(lastModified);
        }
        return hb.build();
    }

    /**
     * 请求实际资源，从起始字节偏移量开始下载
     */
    public URLConnection openRangeConnection(String urlText, long offset, String etag) throws IOException {
//        创建一个RangeRequest对象，然后调用其open()方法来获取URLConnection对象
        return new RangeRequest(offset, etag).open(urlText);      // 用新构建的 RangeRequest 去访问 待连接的资源
    }

    /**
     * 基本的请求模板
     * 各种请求只需要覆写 {@link BaseRequest#configure(URLConnection, HttpURLConnection)}方法即可
     */
    private abstract class BaseRequest {
        /**
         * Recursion ends when redirects reaches 0: open starts at 5, so a sixth redirect in a row
         * throws.
         */
        private URLConnection connectFollowingRedirects(String urlText, int redirects) throws IOException {
            URL url = new URL(urlText);
            URLConnection base = url.openConnection();
            HttpURLConnection c = asHttpConnection(base);
            // Request method and properties must be set before connect, since they can't be
            // changed once the connection is made.
            configure(base, c);
            base.connect();
            if (c == null) return base;
            // Reading a header makes the connection fetch the response before the status code is
            // examined.
            c.getHeaderField(0);
            final int httpResponseCode = c.getResponseCode();
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    return base;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP: {
                    if (redirects > 0) {
                        String location = c.getHeaderField("Location");
                        c.disconnect();
                        // Location may be relative, so it is resolved against the current URL, and
                        // the result is passed on without being escaped again.
                        return connectFollowingRedirects(new URL(url, location).toExternalForm(), redirects - 1);
                    } else {
                        c.disconnect();
                        throw new IOException("Too many redirects");
                    }
                }
                // Any other status, including 303, 304, 307 and 416, closes the connection and
                // fails with the code in the message.
                default:
                    c.disconnect();
                    throw new IOException("Failed to connect: " + httpResponseCode);
            }
        }

        protected abstract void configure(URLConnection base, HttpURLConnection c)
                throws ProtocolException;

        public URLConnection open(String url) throws IOException {
            // Only the first URL is escaped, and redirect targets are used as resolved.
            return connectFollowingRedirects(HttpFetcher.this.encodeUrl(url), 5);
        }
    }

    /**
     * GET请求模板
     */
    private class GetRequest extends BaseRequest {
        @Override
        protected void configure(URLConnection base, HttpURLConnection c) throws ProtocolException {
            // Both timeouts are in milliseconds: 10 s between reads and 15 s to connect.
            base.setReadTimeout(10000);
            base.setConnectTimeout(15000);
            base.setDoInput(true);
            if (c != null) {
                c.setRequestMethod("GET");
                c.setRequestProperty("User-Agent", HttpFetcher.this.userAgent);
            }
        }
    }

    /**
     * HEAD请求模板
     */
    private class HeadRequest extends BaseRequest {
        @Override
        protected void configure(URLConnection base, HttpURLConnection c) throws ProtocolException {
            // HEAD sets no timeouts, so it runs with the connection's defaults.
            if (c != null) {
                c.setRequestMethod("HEAD");
                c.setRequestProperty("User-Agent", HttpFetcher.this.userAgent);
            }
        }
    }

    /**
     * 范围请求模板
     */
    private class RangeRequest extends GetRequest {
        private final long offs;    // 起始字节
        private final String etag;  // 当前需要校验的资源的校验码，用于与服务器端校验码进行比较

        public RangeRequest(long offs, String etag) {
            this.offs = offs;
            this.etag = etag;
        }

        @Override
        protected void configure(URLConnection base, HttpURLConnection c) throws ProtocolException {
            super.configure(base, c);
            // Range is sent only when resuming past byte 0 with a known ETag. With If-Range, the
            // server answers 206 with the remaining bytes if the ETag still matches, or 200 with
            // the whole resource if it doesn't, and BaseRequest accepts both.
            if (offs > 0 && etag != null) {
                // Open-ended range, e.g. offs 1024 gives "bytes=1024-", meaning byte 1024 to the
                // end.
                base.setRequestProperty("Range", "bytes=" + offs + "-");
                base.setRequestProperty("If-Range", etag);
            }
        }
    }
}
