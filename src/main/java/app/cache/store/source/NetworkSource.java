/*
 * Fetches resources over HTTP through an HttpFetcher bound to one endpoint. open requests a
 * resource and passes along the byte count and the ETag saved on the resource record, then stores
 * the ETag the server returns on that record. probe reads only the headers, keeping the length and
 * last-modified time when present.
 */
package app.cache.store.source;

import app.cache.store.Installer;
import app.http.HttpFetcher;
import app.http.ResponseHeaders;
import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.Payload;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;

public class NetworkSource implements Source {
    private final HttpFetcher client;

    public NetworkSource(String endpoint) {
        client = new HttpFetcher(endpoint);
    }

    /**
     * Returns null for a connection that is not HTTP, which open treats as if the server had
     * answered with partial content.
     */
    private HttpURLConnection asHttp(URLConnection conn) {
        if (conn instanceof HttpURLConnection) {
            return (HttpURLConnection) conn;
        } else {
            return null;
        }
    }

    @Override
    public Payload.Origin getType() {
        return Payload.Origin.Network;
    }

    @Override
    public ProgressInputStream open(InstallInfo info, ResourceInfo resource, Installer.ProgressListener listener) throws IOException {
        // The resource path field carries the ETag saved by an earlier open, and the length
        // carries the bytes already held.
        URLConnection conn = client.openRangeConnection(resource.getName(), resource.getLength(), resource.getPath());
        HttpURLConnection httpConn = asHttp(conn);
        ResponseHeaders header = client.parseHeaders(conn);
        // The record is changed in place, so the new ETag is kept only when the caller stores the
        // record again.
        resource.setPath(header.getEtag());

        // Without a length header the size is -1, which ProgressInputStream treats as unknown, so
        // no progress is reported.
        long max = header.hasLength() ? header.getLength() : -1;
        // Stored bytes count as already read only on a 206 Partial Content answer or a non-HTTP
        // connection; a 200 answer, for example, sends the whole body, so counting starts at 0.
        long alreadyRead = httpConn == null || httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                ? resource.getLength() : 0;

        return new ProgressInputStream(conn.getInputStream(), listener, alreadyRead, max);
    }

    @Override
    public Payload probe(String url) throws IOException {
        try {
            ResponseHeaders headers = client.fetchHeaders(url);
            Payload.PayloadBuilder builder = new Payload.PayloadBuilder(getType(), url);
            // A missing or zero length is left unset on the payload.
            if (headers.hasLength() && headers.getLength() > 0) {
                builder.setLength(headers.getLength());
            }
            if (headers.hasLastModified()) {
                builder.setLastModified(headers.getLastModified());
            }
            return builder.build();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
