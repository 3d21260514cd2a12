/*
 * Contract for installing a named resource for an install record while reporting percent progress,
 * and for uninstalling it again.
 */
package app.cache.store;

import app.model.InstallInfo;

import java.io.IOException;

public interface Installer {

    void install(InstallInfo info, String resourceName, ProgressListener listener) throws IOException;

    void uninstall(InstallInfo info);

    interface ProgressListener {
        void onProgress(int percent);
    }
}
