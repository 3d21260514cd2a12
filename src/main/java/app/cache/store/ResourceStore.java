/*
 * Store of resource records that can create a record tied to an install record, a source origin
 * and a resource name.
 */
package app.cache.store;

import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.Payload;

public interface ResourceStore extends Store<ResourceInfo> {

    ResourceInfo create(InstallInfo info, Payload.Origin source, String resourceName);
}
