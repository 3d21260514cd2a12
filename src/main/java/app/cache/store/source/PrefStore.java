/*
 * Stores ContentInfo records in SharedPreferences through the SharedPrefsStore base, using the
 * nested codec to turn each record into an eight-field string array and back. findByNames scans
 * the records returned by getAll and keeps those whose URL equals one of the given names.
 */
package app.cache.store.source;

import android.content.SharedPreferences;

import app.cache.store.ArchiveStore;
import app.model.ContentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PrefStore extends SharedPrefsStore<ContentInfo> implements ArchiveStore {
    public PrefStore(SharedPreferences prefs) {
        super(prefs, new PrefCodec());
    }

    @Override
    public Collection<ContentInfo> findByNames(String... names) {
        // A hash set gives constant-time lookups per record, and duplicate names collapse, so a
        // stored record is added at most once however often its URL is passed.
        Set<String> keys = new HashSet<>(Arrays.asList(names));
        var result = new ArrayList<ContentInfo>();

        for (var info : getAll()) {
            if (keys.contains(info.getUrl()))
                result.add(info);
        }
        return result;
    }

    static class PrefCodec implements PrefsItemIndex.Codec<ContentInfo> {
        @Override
        public ContentInfo decode(String[] values) {
            // Any array that isn't exactly eight fields long, or whose version marker isn't "1",
            // yields null instead of a record.
            if (values.length != 8 || !"1".equals(values[0])) {
                return null;
            }
            var builder = new ContentInfo.Builder(values[2]);
            builder.setId(Integer.parseInt(values[1]));
            builder.setResumable(Boolean.parseBoolean(values[7]));
            // Empty strings stand for absent optional fields, mirroring encode, so "" leaves the
            // offset unset while "512" sets it to 512.
            if (!values[3].isEmpty()) {
                builder.setOffset(Long.parseLong(values[3]));
            }
            if (!values[4].isEmpty()) {
                builder.setTotalSize(Long.parseLong(values[4]));
            }
            if (!values[5].isEmpty()) {
                builder.setEtag(values[5]);
            }
            if (!values[6].isEmpty()) {
                builder.setContentType(values[6]);
            }
            return builder.build();
        }

        @Override
        public int idOf(ContentInfo entry) {
            return entry.getId();
        }

        @Override
        public String[] encode(ContentInfo entry) {
            return new String[] {
                    "1",                                                // [0] version
                    String.valueOf(entry.getId()),                      // [1] id
                    entry.getUrl(),                                     // [2] url
                    entry.hasOffset() ? Long.toString(entry.getOffset()) : "",        // [3] offset
                    entry.hasTotalSize() ? Long.toString(entry.getTotalSize()):"",    // [4] total size
                    entry.hasEtag() ? entry.getEtag() : "",             // [5] Etag
                    entry.hasContentType() ? entry.getContentType() : "",             // [6] Content-Type
                    Boolean.toString(entry.isResumable()),              // [7] Resumable
            };
        }

        @Override
        public ContentInfo withId(ContentInfo entry, int index) {
            // Builds a new record from the given entry with only the id set to index.
            var builder = new ContentInfo.Builder(entry);
            builder.setId(index);
            return builder.build();
        }
    }
}
