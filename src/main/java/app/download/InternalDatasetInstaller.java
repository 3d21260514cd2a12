/*
 * Binds the generic resource installer to the "dataset.internal" record, so that record's lookup,
 * its creation under the given directory and its install state drive every operation.
 */
package app.download;

import android.content.Context;

import app.cache.store.PackageStore;
import app.cache.store.ResourceStore;

import java.io.File;

public class InternalDatasetInstaller extends ResourceInstaller {

    public InternalDatasetInstaller(
        File directory,
        Context context,
        String variant,
        PackageStore cache,
        ResourceStore pool
    ) {
        super("dataset.internal", directory, context, variant, cache, pool);
    }
}
