/*
 * Records an installed item's id, name, version, changeable install state and a growing set of
 * tags. The short constructor starts with id -1, state Unknown and no tags.
 */
package app.model;

import app.update.entry.InstallState;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 表示安装信息的类
 */
public class InstallInfo {
    private final int id; // 安装ID
    private final String name; // 任务名
    private final String version; // 版本号
    private InstallState state; // 安装状态
    private final Set<String> tags; // 标签信息

    public InstallInfo(int id, String name, String version, InstallState state, Set<String> tags) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.version = version;
        // Tags are copied into a new HashSet, so later changes to the caller's set don't reach it,
        // and addTag still works when given Collections.emptySet().
        this.tags = new HashSet<>(tags);
    }

    public InstallInfo(String name, String versionName) {
        this(-1, name, versionName, InstallState.Unknown, Collections.emptySet());
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getTags() {
        // Returns the live set, so callers' changes alter this object's tags.
        return tags;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public InstallState getState() {
        return state;
    }

    public boolean isInstalled() {
        return state == InstallState.Installed;
    }

    public void setState(InstallState state) {
        this.state = state;
    }
}
