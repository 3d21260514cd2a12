package app.cache.store.source;

import android.util.Log;

import app.cache.store.Installer;
import app.cache.store.PackageStore;
import app.cache.store.ResourceStore;
import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.InstallState;

import java.io.File;
import java.io.IOException;

/**
 * Drives one download per package, keeping state in the stores so an interrupted install can
 * resume.
 */
public class PackageInstaller implements Installer {
    private static final String TAG = "h";
    private final PackageStore packageStore;
    private final ResourceStore resourceStore;
    private final Source sources;
    private final ContentWriter writer;

    public PackageInstaller(
            Source sources,
            ContentWriter writer,
            PackageStore packageStore,
            ResourceStore resourceStore) {
        this.sources = sources;
        this.writer = writer;
        this.packageStore = packageStore;
        this.resourceStore = resourceStore;
    }

    /**
     * Resolve resource info for install
     *
     * @param info         installation info instance
     * @param resourceName remote resource path
     * @return resource info or null when installation don't need a download
     */
    private ResourceInfo resolveResource(InstallInfo info, String resourceName) {
        ResourceInfo resourceInfo;

        // Unknown starts a new download, Installing resumes the saved one, and any other state
        // downloads nothing.
        switch (info.getState()) {
            default:
                resourceInfo = null;
                break;
            case Unknown:
                // The resource entry takes the package id, which is how the Installing branch
                // finds it again.
                resourceInfo = resourceStore.create(info, sources.getType(), resourceName);
                // The Installing state is saved before any byte is read, so a later call takes the
                // resume branch.
                info.setState(InstallState.Installing);
                packageStore.put(info);
                break;
            case Installing:
                resourceInfo = resourceStore.get(info.getId());
                break;
        }

        return resourceInfo;
    }

    /**
     * Run the resource install
     *
     * @param info         installation info instance
     * @param resourceInfo resource info instance
     * @param listener     progress cb
     * @throws IOException error while install
     */
    private void runInstall(InstallInfo info, ResourceInfo resourceInfo, ProgressListener listener) throws IOException {
        // Null means nothing to download; that is only acceptable when the package is already
        // installed.
        if (resourceInfo == null) {
            if (!info.isInstalled()) {
                throw new IOException("no state");
            }
            return;
        }

        // On failure the resource entry, possibly updated by the source or writer, is kept so the
        // next attempt resumes from it.
        try {
            ProgressInputStream content;

            content = sources.open(info, resourceInfo, listener);

            writer.write(info, resourceInfo, content);

            // Marked installed only after the writer finishes; the resource entry is dropped last.
            info.setState(InstallState.Installed);
            packageStore.put(info);

            resourceStore.delete(resourceInfo);
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e);
            // save the resource info again before rethrowing
            resourceStore.put(resourceInfo);
            throw e;
        }
    }

    /**
     * Delete directory content and directory itself
     *
     * @param parent parent directory
     * @param child  resource inside parent
     * @return true when successful
     */
    private boolean deleteRecursively(File parent, String child) {
        File cFd = new File(parent, child);

        boolean success = true;

        if (cFd.isDirectory()) {
            // children must be removed before the directory itself
            String[] children = cFd.list();
            for (String c : children) {
                success &= deleteRecursively(cFd, c);
            }
        }

        // The directory is deleted even when a child failed; the result is true only if every
        // delete succeeded.
        return cFd.delete() && success;
    }

    @Override
    public void install(InstallInfo info, String resourceName, ProgressListener listener) throws IOException {
        ResourceInfo resourceInfo = resolveResource(info, resourceName);

        runInstall(info, resourceInfo, listener);
    }

    @Override
    public void uninstall(InstallInfo info) {
        boolean success = true;

        switch (info.getState()) {
            case Unknown:
                // nothing was installed, only drop the package info
                packageStore.delete(info);
                return;
            // The resource entry shares the package id, so it is removed by that id.
            case Installing:
                // clean resource info
                resourceStore.remove(info.getId());
                break;
            default:
                break;
        }

        // Uninstalling is saved before files go, so an interrupted removal stays visible and can
        // be repeated.
        info.setState(InstallState.Uninstalling);
        packageStore.put(info);

        // remove package tree and package info at the end
        File root = new File(info.getVersion());

        for (String child : info.getTags()) {
            success &= deleteRecursively(root, child);
        }

        // On partial failure the entry stays in the Uninstalling state so removal can be retried.
        if (success) {
            packageStore.delete(info);
        }
    }

}
