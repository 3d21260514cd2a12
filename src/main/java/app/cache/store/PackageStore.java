/*
 * Store of install records that can find records by name and create a new record from a name and
 * version.
 */
package app.cache.store;

import app.model.InstallInfo;

import java.util.Collection;

public interface PackageStore extends Store<InstallInfo> {

    Collection<InstallInfo> findByNames(String... names);

    InstallInfo create(String packageName, String packageVersion);
}
