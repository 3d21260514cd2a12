/*
 * Locates installable payloads in three places: bundled app assets, files in a list of local
 * directories, and a network source rooted at the configured asset path. Each public method builds
 * a fresh source, probes one or more paths through it and passes the resulting list straight to
 * the callback on the calling thread. Probe failures never reach the caller; the failing path is
 * simply left out, so a callback can receive an empty list.
 */
package app.download;

import android.content.Context;

import app.cache.store.source.AssetSource;
import app.cache.store.source.FileSource;
import app.cache.store.source.NetworkSource;
import app.cache.store.source.Source;
import app.http.TransferStatus;
import app.route.io.FileImporter;
import app.route.io.NameExporter;
import app.route.io.RouteLoader;
import app.update.entry.Payload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ResourceFinder implements RouteLoader, FileImporter,
    NameExporter {

    private final Context context;
    private final String assetPath;
    private final TransferStatus network;

    public ResourceFinder(Context context, String assetPath, TransferStatus network) {
        this.context = context;
        this.assetPath = assetPath;
        this.network = network;
    }

    /**
     * Returns a one-element list when the probe yields a payload, otherwise an empty immutable
     * list.
     */
    private List<Payload> findOne(Source loader, String path) {
        Payload payload = tryFind(loader, path);
        return payload == null
            ? Collections.<Payload>emptyList()
            : Arrays.asList(payload);
    }

    private List<Payload> findMany(
        Source loader,
        List<File> directories,
        String name
    ) {
        List<Payload> routes = new ArrayList<>();
        for (File directory : directories) {
            // Each directory has its own catch, so one failing entry cannot stop the scan of the
            // rest.
            try {
                String path = new File(directory, name).getAbsolutePath();
                Payload payload = tryFind(loader, path);
                if (payload != null) {
                    routes.add(payload);
                }
            } catch (Throwable e) {
                // proceed
            }
        }
        return routes;
    }

    /**
     * Any exception from the source's probe is treated as not found and becomes null.
     */
    private Payload tryFind(Source loader, String path) {
        try {
            return loader.probe(path);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void loadRoute(String assetPath, RouteCallback callback) {
        // The parameter shadows the field, so the probe uses the caller's path and not the
        // configured network root.
        List<Payload> routes = findOne(new AssetSource(context.getAssets()), assetPath);
        callback.onRoutesLoaded(routes);
    }

    @Override
    public void importFiles(
        String name,
        List<File> directories,
        ImportCallback callback
    ) {
        List<Payload> routes = findMany(new FileSource(), directories, name);
        callback.onRoutesLoaded(routes);
    }

    @Override
    public void exportName(
        String name,
        String type,
        ExportCallback callback
    ) {
        // When offline no probe is attempted and the callback gets an empty list. When online the
        // probed path is type, a slash, then name: type "font" and name "base" give "font/base".
        List<Payload> payloads = network.isOnline()
            ? findOne(new NetworkSource(assetPath), type + "/" + name)
            : Collections.<Payload>emptyList();
        callback.onRoutesLoaded(payloads);
    }
}
