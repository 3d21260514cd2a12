package de.valrovik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's update server at https://mapupdates.example/update/, which can't be had
 * here. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that serves the files of
 * a folder: {@code <base>/<path>} is {@code <root>/<path>}, with GET, HEAD, ETag (md5 of the file),
 * Last-Modified and Range/If-Range as app.http.HttpFetcher uses them, and the Content-Type that
 * Android's DownloadManager reports as the download's media type. A folder's {@code dataset.xml}
 * and {@code apk.xml} are derived from the files in it when they aren't files
 * themselves: the dataset zip's built and data times come from the entry.dat inside it, sizes and
 * md5 sums from the files, an APK's version and ABI from its name ({@code <name>-<version>[-<abi>].apk});
 * the list's signature is the fingerprint of the key the server's APKs are signed with.
 */
public final class UpdateServer {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final Pattern APK_NAME = Pattern.compile(".*-(\\d+)(?:-([^-]+))?\\.apk");

    private final File root;
    private final HttpServer server;
    private String apkSignature = "";

    /**
     * @param root folder whose files are served below {@code /update/}
     */
    public UpdateServer(final File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update/", this::handle);
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the base URL that stands for https://mapupdates.example/update/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update/";
    }

    /** @param signature MD5 fingerprint of the signing certificate of the served APKs, bytes joined by ':' */
    public void setApkSignature(final String signature) {
        apkSignature = signature;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath().substring("/update/".length());
            final File file = new File(root, path);
            final byte[] body;
            final long modified;
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
                modified = file.lastModified();
            } else if (file.getName().equals("dataset.xml") && file.getParentFile().isDirectory()) {
                body = datasetXml(file.getParentFile());
                modified = file.getParentFile().lastModified();
            } else if (file.getName().equals("apk.xml") && file.getParentFile().isDirectory()) {
                body = apkXml(file.getParentFile());
                modified = file.getParentFile().lastModified();
            } else {
                body = null;
                modified = 0L;
            }
            // one request per connection: no stale keep-alive connection outlives a test's app
            exchange.getResponseHeaders().set("Connection", "close");
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final String etag = '"' + md5(body) + '"';
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? APK_TYPE
                    : path.endsWith(".xml") ? "text/xml" : "application/zip");
            int offset = 0;
            final String range = exchange.getRequestHeaders().getFirst("Range");
            final String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")
                    && (ifRange == null || ifRange.equals(etag))) {
                offset = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), body.length);
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + offset + "-" + (body.length - 1) + "/" + body.length);
            }
            final int status = offset > 0 ? 206 : 200;
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, body.length - offset);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, offset, body.length - offset);
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] datasetXml(final File dir) throws IOException {
        final File[] zips = dir.listFiles((d, name) -> name.endsWith(".map.zip"));
        if (zips == null || zips.length == 0) {
            return null;
        }
        final File zip = zips[0];
        final long[] times = DatasetZip.times(zip);
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dataset built=\"" + times[0] + "\" data=\"" + times[1]
                + "\" file=\"" + zip.getName() + "\" md5sum=\"" + md5(Files.readAllBytes(zip.toPath()))
                + "\" size=\"" + zip.length() + "\"/>\n").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] apkXml(final File dir) throws IOException {
        final File[] apks = dir.listFiles((d, name) -> APK_NAME.matcher(name).matches());
        if (apks == null || apks.length == 0) {
            return null;
        }
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<apks signature=\"")
                .append(apkSignature).append("\">\n");
        for (File apk : apks) {
            final Matcher name = APK_NAME.matcher(apk.getName());
            name.matches();
            xml.append("  <apk file=\"").append(apk.getName()).append("\" version=\"").append(name.group(1)).append('"');
            if (name.group(2) != null) {
                xml.append(" abi=\"").append(name.group(2)).append('"');
            }
            xml.append(" md5sum=\"").append(md5(Files.readAllBytes(apk.toPath())))
                    .append("\" size=\"").append(apk.length()).append("\"/>\n");
        }
        return xml.append("</apks>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String httpDate(final long millis) {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    static String md5(final byte[] data) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
