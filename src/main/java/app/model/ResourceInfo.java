package app.model;

import app.update.entry.Payload;

public class ResourceInfo {
    private final int length; // ID
    private final Payload.Origin source; // 来源类型
    private final String name; // 任务名
    private String path;   // 文件路径
    private long length2; // 存储长度的字段

    public ResourceInfo(int length, Payload.Origin source, String name) {
        this(length, source, name, null, 0);
    }

    public ResourceInfo(int length, Payload.Origin source, String name, String path, long length2) {
        this.length = length;
        this.source = source;
        this.name = name;
        this.path = path;
        this.length2 = length2;
    }

    public long getLength() {
        return length2;
    }

    public int getId() {
        return length;
    }

    public String getName() {
        return name;
    }

    public Payload.Origin getSource() {
        return source;
    }

    public String getPath() {
        return path;
    }

    public void setLength(long length2) {
        this.length2 = length2;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
