/*
 * Holds the length, last-modified time and ETag read from an HTTP response, each optional, with
 * null marking a value the response lacked. Builder collects the values, and getValidator picks
 * the ETag or, failing that, the formatted date for use in a conditional request.
 */
package app.http;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ResponseHeaders {
    /**
     * Locale.US keeps day and month names in English as HTTP dates require, and the GMT zone
     * matches the literal suffix.
     */
    private static final DateFormat httpDateFormat = createDateFormat();  // HTTP请求的日期格式
    private final Long length; // 响应头的真正响应体的长度
    private final Long lastModified;   // 最后修改时间
    private final String etag;     // 文件校验码

    private ResponseHeaders(Long length, Long lastModified, String etag, String contentType) {
        this.length = length;
        this.lastModified = lastModified;
        this.etag = etag;
    }

    private static DateFormat createDateFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat;
    }

    /**
     * Turns a missing value into an AssertionError, so callers must check hasLength or
     * hasLastModified first. Without it, unboxing null in the getters would throw
     * NullPointerException.
     */
    private <T> T checkNotNull(T object) {
        if (object == null) {
            throw new AssertionError("object is null");
        }
        return object;
    }

    /**
     * 返回内容长度，长度为空时抛出 AssertionError
     */
    public long getLength() {
        return checkNotNull(length);
    }

    public String getEtag() {
        return etag;
    }

    public String getValidator() {
        // The ETag wins over the date, and with neither present the result is null.
        return hasEtag() ? getEtag() : hasLastModified() ? getLastModifiedText() : null;
    }

    public long getLastModified() {
        return checkNotNull(lastModified);
    }

    public String getLastModifiedText() {
        // Null when the date is unset, instead of the AssertionError that getLastModified throws.
        return lastModified == null ? null : httpDateFormat.format(new Date(lastModified));
    }

    public boolean hasLength() {
        return this.length != null;
    }

    public boolean hasEtag() {
        return this.etag != null;
    }

    public boolean hasLastModified() {
        return this.lastModified != null;
    }

    public static class Builder {
        private Long length;   // 文件大小
        private Long lastModified;     // 最后修改时间
        private String etag;       // 文件校验码
        private String contentType;    // 资源类型

        public ResponseHeaders build() {
            return new ResponseHeaders(length, lastModified, etag, contentType);
        }

        /**
         * Takes a primitive, so once a length is set it can't be cleared back to null.
         */
        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setEtag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder setLastModified(long epochMillis) {
            this.lastModified = epochMillis;
            return this;
        }
    }
}
