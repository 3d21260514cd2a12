/*
 * Immutable description of a download: remote URL, task id, how far the file has been read, total
 * size, ETag, content type and whether it can resume. Builder starts either fresh from a URL with
 * everything unset, or as a copy of an existing ContentInfo for changing a few fields. It uses -1
 * as the unset marker for id, offset and total size, and the has... methods test for that marker
 * or for null.
 */
package app.model;

public class ContentInfo {
    private final int id;    // 任务ID
    private final String url;    // 远程资源定位符
    private final long offset; // 偏移量
    private final long totalSize;  // 文件总大小
    private final String etag;   // 资源唯一标识
    private final String contentType;    // 资源的类型，例如：application/json、image/jpeg
    private final boolean resumable;     // 是否支持断点续传

    private ContentInfo
            (int id, String url, long offset, long totalSize, String etag, String contentType, boolean resumable) {
        this.id = id;
        this.url = url;
        this.offset = offset;
        this.totalSize = totalSize;
        this.etag = etag;
        this.contentType = contentType;
        this.resumable = resumable;
    }

    public String getContentType() {
        return contentType;
    }

    public int getId() {
        return id;
    }

    public String getEtag() {
        return etag;
    }

    public String getUrl() {
        return url;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getOffset() {
        return offset;
    }

    public boolean hasContentType() {
        return contentType != null;
    }

    public boolean hasEtag() {
        return etag != null;
    }

    /**
     * Builder stores any offset of 0 or below as -1, so a download still at byte 0 reports no
     * offset.
     */
    public boolean hasOffset() {
        return offset != -1;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean hasTotalSize() {
        return totalSize != -1;
    }

    public static class Builder {
        private final String url;    // 远程资源定位符，必须参数
        private int id;   // 任务ID
        private long offset;   // 偏移量
        private long totalSize;    // 文件总大小
        private boolean resumable;   // 是否支持断点续传
        private String etag; // 资源唯一标识
        private String contentType;    // 资源类型标识

        /**
         * Copies every field, so calling build() right away gives an equal ContentInfo, and the
         * url can't be changed afterwards.
         */
        public Builder(ContentInfo c) {
            this.url = c.getUrl();
            this.id = c.getId();
            this.offset = c.getOffset();
            this.totalSize = c.getTotalSize();
            this.resumable = c.isResumable();
            this.etag = c.getEtag();
            this.contentType = c.getContentType();
        }

        public Builder(String url) {
            this.url = url;
            this.id = -1;
            this.offset = -1;
            this.totalSize = -1;
            this.resumable = false;
            this.etag = null;
            this.contentType = null;
        }

        public ContentInfo build() {
            return new ContentInfo(id, url, offset, totalSize, etag, contentType, resumable);
        }

        /**
         * Same effect as setTotalSize(0): hasTotalSize() becomes false.
         */
        public Builder clearTotalSize() {
            this.totalSize = -1;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setId(int id) {
            // Negative ids become -1, e.g. -7 gives -1, while 0 is kept.
            this.id = id < 0 ? -1 : id;
            return this;
        }

        public Builder setEtag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder setTotalSize(long totalSize) {
            // Sizes of 0 and below become -1, e.g. 0 gives -1, so hasTotalSize() is false.
            this.totalSize = totalSize <= 0 ? -1 : totalSize;
            return this;
        }

        public Builder setOffset(long offset) {
            this.offset = offset <= 0 ? -1 : offset;
            return this;
        }

        public Builder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }
    }
}
