/*
 * Reads resources bundled as application assets through an AssetManager. open wraps an asset's
 * stream in a ProgressInputStream that uses the asset's length as the total size, and probe
 * describes an asset by its length alone.
 */
package app.cache.store.source;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import app.cache.store.Installer;
import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.Payload;

import java.io.IOException;
import java.io.InputStream;

public class AssetSource implements Source {
    private final AssetManager assets;

    public AssetSource(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public Payload.Origin getType() {
        return Payload.Origin.Asset;
    }

    @Override
    public ProgressInputStream open(InstallInfo info, ResourceInfo resource, Installer.ProgressListener listener) throws IOException {
        // The resource name is used as the asset path, for both open and probe.
        AssetFileDescriptor desc = assets.openFd(resource.getName());
        long max = desc.getLength();
        InputStream in = desc.createInputStream();
        // The stored length is handed over as bytes already processed, so the percentages start
        // from it.
        long alreadyRead = resource.getLength();

        return new ProgressInputStream(in, listener, alreadyRead, max);
    }

    @Override
    public Payload probe(String href) throws IOException {
        AssetFileDescriptor desc = assets.openFd(href);
        Payload.PayloadBuilder builder = new Payload.PayloadBuilder(getType(), href);
        long length = desc.getLength();
        // The descriptor is closed as soon as the length is read because probe reads no content,
        // and no last-modified time is set for assets.
        desc.close();

        builder.setLength(length);

        return builder.build();
    }
}
