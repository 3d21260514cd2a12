/*
 * Reads resources from the local filesystem, treating a resource name or href as a file path. open
 * buffers a file stream and uses the file length as the total size for progress, and probe
 * describes a readable file by its length and modification time.
 */
package app.cache.store.source;

import app.cache.store.Installer;
import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.Payload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileSource implements Source {

    @Override
    public Payload.Origin getType() {
        return Payload.Origin.File;
    }

    @Override
    public ProgressInputStream open(InstallInfo info, ResourceInfo resource, Installer.ProgressListener listener) throws FileNotFoundException {
        // The file length is read from this same path, so it is the size on disk at the moment of
        // opening.
        File path = new File(resource.getName());
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        long max = path.length();
        // Bytes already recorded for the resource count as processed, so progress starts from that
        // amount.
        long alreadyRead = resource.getLength();

        return new ProgressInputStream(in, listener, alreadyRead, max);
    }

    @Override
    public Payload probe(String href) {
        File fd = new File(href);

        // A missing path, a directory or an unreadable file yields null instead of an exception.
        if (!fd.exists() || !fd.isFile() || !fd.canRead()) {
            return null;
        }

        Payload.PayloadBuilder builder = new Payload.PayloadBuilder(getType(), href);

        builder.setLength(fd.length());
        builder.setLastModified(fd.lastModified());

        return builder.build();
    }
}
