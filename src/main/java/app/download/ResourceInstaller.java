/*
 * Installs, inspects and removes one named dataset, keeping its install record in a package store
 * under the dataset name. Each operation first resolves that record, creating it with the
 * configured directory when none exists, and then acts on its install state. Installs pick a
 * source by the payload's origin and wrap it in a package installer that shares one zip extractor
 * with the package and resource stores. Results, progress and failures go back through the sync
 * callback, and a failed install is uninstalled before the failure is reported.
 */
package app.download;

import android.content.Context;

import app.cache.store.Installer;
import app.cache.store.PackageStore;
import app.cache.store.ResourceStore;
import app.cache.store.source.AssetSource;
import app.cache.store.source.FileSource;
import app.cache.store.source.NetworkSource;
import app.cache.store.source.PackageInstaller;
import app.cache.store.source.Source;
import app.cache.store.source.ZipExtractor;
import app.model.InstallInfo;
import app.route.io.TrackSync;
import app.update.entry.InstallState;
import app.update.entry.Payload;

import java.io.File;
import java.util.Collection;

public class ResourceInstaller implements TrackSync {

    private final String datasetName;
    private final File directory;
    private final Context context;
    private final String variant;
    private final PackageStore cache;
    private final ResourceStore pool;
    /**
     * One extractor is built per installer and reused by every wrapped source.
     */
    private final ZipExtractor loaderFactory;

    public ResourceInstaller(
        String datasetName,
        File directory,
        Context context,
        String variant,
        PackageStore cache,
        ResourceStore pool
    ) {
        this.datasetName = datasetName;
        this.directory = directory;
        this.context = context;
        this.variant = variant;
        this.cache = cache;
        this.pool = pool;
        this.loaderFactory = new ZipExtractor(cache, false);
    }

    private Installer createAssetLoader() {
        return wrapLoader(new AssetSource(context.getAssets()));
    }

    private Installer createFileLoader() {
        return wrapLoader(new FileSource());
    }

    private Installer createNetworkLoader() {
        // Network installs are rooted at the variant string, not at the directory.
        return wrapLoader(new NetworkSource(variant));
    }

    private void installFrom(
        InstallInfo record,
        Installer installer,
        String path,
        SyncCallback callback
    ) {
        try {
            installer.install(record, path, new Installer.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Negative progress values are dropped rather than forwarded.
                    if (progress >= 0) {
                        callback.onSyncProgress(progress);
                    }
                }
            });
            // The state is re-read from the store after the install call returns, so the callback
            // sees what the installer recorded.
            callback.onSyncStarted(findRecord().getState());
        } catch (Throwable e) {
            // The partial install is undone first and cancellation is reported only afterwards, so
            // callers may get onSyncStarted(Unknown) or onSyncError before onSyncCancelled.
            reportFailure(record, installer, callback);
            callback.onSyncCancelled(e);
        }
    }

    private Installer loaderFor(Payload payload) {
        Payload.Origin origin = payload.getOrigin();
        switch (origin) {
            case Asset:
                return createAssetLoader();
            case Network:
                return createNetworkLoader();
            case File:
                return createFileLoader();
            default:
                // Any origin other than the three handled above is rejected.
                throw new IllegalStateException();
        }
    }

    /**
     * Exactly one record per dataset name is expected. With none, a fresh record is created that
     * points at the directory's absolute path; with two or more, the call throws.
     */
    private InstallInfo findRecord() {
        Collection<InstallInfo> records = cache.findByNames(datasetName);
        if (records.isEmpty()) {
            return cache.create(datasetName, directory.getAbsolutePath());
        }
        if (records.size() == 1) {
            return records.iterator().next();
        }
        throw new RuntimeException("Huh?");
    }

    /**
     * Runs an uninstall and reports Unknown as the new state through onSyncStarted; if the
     * uninstall itself throws, that error goes to onSyncError instead.
     */
    private void reportFailure(
        InstallInfo record,
        Installer installer,
        SyncCallback callback
    ) {
        try {
            installer.uninstall(record);
            callback.onSyncStarted(InstallState.Unknown);
        } catch (Throwable e) {
            callback.onSyncError(e);
        }
    }

    private Installer wrapLoader(Source loader) {
        return new PackageInstaller(loader, loaderFactory, cache, pool);
    }

    @Override
    public void install(Payload payload, SyncCallback callback) {
        InstallInfo record = findRecord();
        // Only a record in the Unknown state is installed; any other state is reported back as
        // finished without touching an installer.
        if (record.getState() == InstallState.Unknown) {
            installFrom(record, loaderFor(payload), payload.getPath(), callback);
        } else {
            callback.onSyncFinished(record.getState());
        }
    }

    @Override
    public void readState(SyncCallback callback) {
        callback.onSyncStarted(findRecord().getState());
    }

    @Override
    public void uninstall(SyncCallback callback) {
        InstallInfo record = findRecord();
        InstallState state = record.getState();
        // Installed, Installing and Uninstalling records are removed through a file-based
        // installer, whatever the payload's origin was; records in any other state are reported as
        // finished.
        if (
            state == InstallState.Installed
            || state == InstallState.Installing
            || state == InstallState.Uninstalling
        ) {
            reportFailure(record, createFileLoader(), callback);
        } else {
            callback.onSyncFinished(record.getState());
        }
    }
}
