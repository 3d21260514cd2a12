/*
 * Contract for writing a resource's content for an install record, with the content read from a
 * progress-counting stream.
 */
package app.cache.store.source;

import app.model.InstallInfo;
import app.model.ResourceInfo;

import java.io.IOException;

public interface ContentWriter {

    void write(InstallInfo info, ResourceInfo resource, ProgressInputStream contentStream) throws IOException;
}
