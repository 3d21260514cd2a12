/*
 * Keeps resource records in SharedPreferences through the shared prefs-backed store. Each record
 * is stored under the id of its install record, and ResourceCodec writes six pipe-separated tokens
 * including an optional path and a byte length.
 */
package app.cache.store.source;

import android.content.SharedPreferences;

import app.cache.store.ResourceStore;
import app.model.InstallInfo;
import app.model.ResourceInfo;
import app.update.entry.Payload;

public class PrefsResourceStore extends SharedPrefsStore<ResourceInfo> implements ResourceStore {

    public PrefsResourceStore(SharedPreferences prefs) {
        super(prefs, new ResourceCodec());
    }

    @Override
    public ResourceInfo create(InstallInfo info, Payload.Origin source, String resourceName) {
        // The resource record takes the install record's id as its own id, which lets
        // PackageInstaller fetch it later with get(info.getId()).
        int installId = info.getId();

        if (installId < 0) {
            // A negative id means the install record was never given one by a store, so no
            // resource record is created.
            return null;
        }

        // Because the id is non-negative, put keeps it and overwrites any resource record already
        // stored for this install record.
        return put(new ResourceInfo(installId, source, resourceName));
    }

    /**
     * Resource codec for preferences encoding
     */
    static class ResourceCodec implements PrefsItemIndex.Codec<ResourceInfo> {

        /**
         * Only exactly six tokens are accepted; for example 1|4|Network|pkg.zip||2048 gives id 4,
         * origin Network, name pkg.zip, no path and length 2048.
         */
        @Override
        public ResourceInfo decode(String[] tokens) {
            // format version | id | source | name | path | len
            if (tokens.length != 6 || !"1".equals(tokens[0])) {
                return null;
            }

            int installId = Integer.parseInt(tokens[1]);
            Payload.Origin source = Payload.Origin.valueOf(tokens[2]);
            String name = tokens[3];
            // An empty token means no path, which mirrors encode writing null as an empty string.
            String path = tokens[4].isEmpty() ? null : tokens[4];
            // A bad number or an unknown origin name throws, and the index drops that entry.
            long len = Long.parseLong(tokens[5]);

            return new ResourceInfo(installId, source, name, path, len);
        }

        @Override
        public int idOf(ResourceInfo instance) {
            return instance.getId();
        }

        @Override
        public String[] encode(ResourceInfo instance) {
            // Token order must match decode: format version, id, origin, name, path, length.
            return new String[]{
                    "1",
                    String.valueOf(instance.getId()),
                    instance.getSource().name(),
                    instance.getName(),
                    instance.getPath() == null ? "" : instance.getPath(),
                    String.valueOf(instance.getLength()),
            };
        }

        @Override
        public ResourceInfo withId(ResourceInfo instance, int id) {
            // Copies every field except the id, which is replaced.
            return new ResourceInfo(
                    id, instance.getSource(), instance.getName(), instance.getPath(), instance.getLength());
        }
    }

}
