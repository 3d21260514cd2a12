/*
 * Binds the generic resource installer to the "font" dataset record; install, state reads and
 * uninstall all come from the base class.
 */
package app.download;

import android.content.Context;

import app.cache.store.PackageStore;
import app.cache.store.ResourceStore;

import java.io.File;

public class FontInstaller extends ResourceInstaller {

    public FontInstaller(
        File directory,
        Context context,
        String variant,
        PackageStore cache,
        ResourceStore pool
    ) {
        super("font", directory, context, variant, cache, pool);
    }
}
