/*
 * Immutable snapshot of a download task: id, URL, a Status, and an optional size, tag and checksum
 * where null means unknown. Builder starts either from a URL, with id -1, Idle state and all
 * optionals null, or from an existing task to change some fields. Its state setters wrap a
 * Status.State, with or without a Status.Reason, in a new Status, or take a Status directly.
 */
package app.model;

import app.update.status.Status;

public class TaskInfo {
    private final int id;   // 任务ID
    private final String url; // 远程资源定位符
    private final Status state;   // 任务执行状态
    private final Long size; //  文件大小
    private final String tag;  // 资源标识
    private final String checksum;   // 校验码

    private TaskInfo(int id, String url, Status state, Long size, String tag, String checksum) {
        this.id = id;
        this.url = url;
        this.state = state;
        this.size = size;
        this.tag = tag;
        this.checksum = checksum;
    }

    public long getSize() {
        // Unboxes size, so calling it while hasSize() is false throws NullPointerException.
        return size;
    }

    public String getTag() {
        return tag;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public Status getState() {
        return state;
    }

    public boolean hasSize() {
        return size != null;
    }

    public boolean hasTag() {
        return tag != null;
    }

    //  是否有校验码
    public boolean hasChecksum() {
        return checksum != null;
    }

    public static class Builder {
        private int id;   // 任务ID
        private final String url; // 远程资源定位符
        private Status state;   // 任务执行状态
        private Long size; // 文件大小
        private String tag; // 文件标识
        private String checksum;    // 文件校验码

        /**
         * Copies all fields, including the same Status instance, which the copy then shares with
         * the original task.
         */
        public Builder(TaskInfo task) {
            this.id = task.id;
            this.url = task.url;
            this.state = task.state;
            this.size = task.size;
            this.tag = task.tag;
            this.checksum = task.checksum;
        }

        public Builder(String url) {
            this.url = url;
            this.id = -1;
            this.state = new Status(Status.State.Idle);
        }

        public TaskInfo build() {
            return new TaskInfo(id, url, state, size, tag, checksum);
        }

        /**
         * Takes a primitive, so the builder can set a size but never clear it back to null.
         */
        public Builder setSize(long size) {
            this.size = size;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Unlike ContentInfo.Builder, any id is kept as given, negatives included.
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setChecksum(String checksum) {
            this.checksum = checksum;
            return this;
        }

        public Builder setState(Status.State state) {
            this.state = new Status(state);
            return this;
        }

        public Builder setStateWithReason(Status.State state, Status.Reason reason) {
            this.state = new Status(state, reason);
            return this;
        }

        public Builder setStateInstance(Status status) {
            this.state = status;
            return this;
        }
    }
}
