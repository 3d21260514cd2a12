/*
 * Describes a stored resource by id, origin and name, plus a file path and length that may be
 * filled later. The short constructor leaves path null and length 0 until setPath and setLength
 * supply them.
 */
package app.model;

import app.update.entry.Payload;

public class ResourceInfo {
    private final int id; // ID
    private final Payload.Origin source; // 来源类型
    private final String name; // 任务名
    /**
     * Null until a path is set, whether by the long constructor or by setPath.
     */
    private String path;   // 文件路径
    private long length; // 存储长度的字段

    public ResourceInfo(int id, Payload.Origin source, String name) {
        this(id, source, name, null, 0);
    }

    public ResourceInfo(int id, Payload.Origin source, String name, String path, long length) {
        this.id = id;
        this.source = source;
        this.name = name;
        this.path = path;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public int getId() {
        return id;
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

    public void setLength(long length) {
        this.length = length;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
