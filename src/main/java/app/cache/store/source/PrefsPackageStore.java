/*
 * Keeps install records in SharedPreferences through the shared prefs-backed store. PackageCodec
 * turns each record into pipe-separated tokens and back, and PrefsItemIndex stores one token
 * string per id. findByNames filters a snapshot of all records by name, and create saves a new
 * record built from a name and version.
 */
package app.cache.store.source;

import android.content.SharedPreferences;

import app.cache.store.PackageStore;
import app.model.InstallInfo;
import app.update.entry.InstallState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PrefsPackageStore extends SharedPrefsStore<InstallInfo> implements PackageStore {

    public PrefsPackageStore(SharedPreferences prefs) {
        super(prefs, new PackageCodec());
    }

    @Override
    public Collection<InstallInfo> findByNames(String... names) {
        // A set gives constant-time name checks and collapses duplicate names passed by the
        // caller.
        Set<String> wantedNames = new HashSet<>(Arrays.asList(names));
        Collection<InstallInfo> result = new ArrayList<>();

        // getAll returns a copy, so this loop runs without holding the store's lock.
        for (InstallInfo info : getAll()) {
            if (wantedNames.contains(info.getName())) {
                result.add(info);
            }
        }

        return result;
    }

    @Override
    public InstallInfo create(String packageName, String packageVersion) {
        // put may return a new instance carrying an id assigned by the index, so callers must use
        // the returned record.
        return put(new InstallInfo(packageName, packageVersion));
    }

    /**
     * Installation info codec for preference encoding
     */
    static class PackageCodec implements PrefsItemIndex.Codec<InstallInfo> {

        /**
         * Decodes tokens such as 1|3|core|2.0|Installed|a|b into id 3, name core, version 2.0,
         * state Installed and tags {a, b}.
         */
        @Override
        public InstallInfo decode(String[] tokens) {
            // format version | id | name | version | state | [tag]
            if (tokens.length < 5 || !"1".equals(tokens[0])) {
                // Null marks the entry as invalid, and PrefsItemIndex then removes it from the
                // preferences.
                return null;
            }

            // A bad number or an unknown state name throws here, and PrefsItemIndex catches it and
            // drops that entry.
            int id = Integer.parseInt(tokens[1]);
            String name = tokens[2];
            String version = tokens[3];
            InstallState state = InstallState.valueOf(tokens[4]);
            // Every token from index 5 on is a tag, so a record with five tokens has no tags.
            Set<String> tags = new HashSet<>(tokens.length - 5);

            for (int i = 5; i < tokens.length; i++) {
                tags.add(tokens[i]);
            }

            return new InstallInfo(id, name, version, state, tags);
        }

        @Override
        public int idOf(InstallInfo instance) {
            return instance.getId();
        }

        @Override
        public String[] encode(InstallInfo instance) {
            Set<String> tags = instance.getTags();
            // Five fixed fields plus one slot per tag, matching the layout decode expects.
            String[] r = new String[5 + tags.size()];

            // first entry is the serialization format version
            r[0] = "1";
            r[1] = String.valueOf(instance.getId());
            r[2] = instance.getName();
            r[3] = instance.getVersion();
            r[4] = instance.getState().name();

            int i = 5;

            // Tags are written in the set's iteration order, which decode does not depend on.
            for (String tag : tags) {
                r[i] = tag;
                i += 1;
            }

            return r;
        }

        @Override
        public InstallInfo withId(InstallInfo instance, int id) {
            // Builds a new record with the given id and leaves the passed instance unchanged.
            return new InstallInfo(
                    id,
                    instance.getName(),
                    instance.getVersion(),
                    instance.getState(),
                    instance.getTags()
            );
        }

    }

}
