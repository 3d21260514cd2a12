/*
 * Declares a store of content records that adds lookup of several records by name to the id-keyed
 * store.
 */
package app.cache.store;

import app.model.ContentInfo;

import java.util.Collection;

public interface ArchiveStore extends Store<ContentInfo> {

    Collection<ContentInfo> findByNames(String... strings);
}
