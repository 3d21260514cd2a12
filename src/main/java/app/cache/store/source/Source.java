/*
 * Describes where resource bytes come from: an origin type, a progress-counting stream opened for
 * a resource record, and a probe that turns an href into a payload description. FileSource and
 * NetworkSource return null from probe for an unusable href.
 */
package app.cache.store.source;

import app.cache.store.Installer;
import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.Payload;

import java.io.IOException;

public interface Source {

    Payload.Origin getType();

    ProgressInputStream open(InstallInfo info, ResourceInfo resource, Installer.ProgressListener listener) throws IOException;

    Payload probe(String href) throws IOException;

}
