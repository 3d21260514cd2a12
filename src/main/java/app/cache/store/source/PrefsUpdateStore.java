/*
 * Keeps task records in SharedPreferences through the shared prefs-backed store. UpdateCodec
 * writes eight pipe-separated tokens, with empty tokens for an absent size, tag or checksum.
 * findByNames matches the given names against each task's url, and create stores a new task whose
 * status depends on whether an update is available.
 */
package app.cache.store.source;

import android.content.SharedPreferences;

import app.cache.store.UpdateStore;
import app.model.TaskInfo;
import app.model.TaskInfo.Builder;
import app.update.status.Status;
import app.update.status.Status.Reason;
import app.update.status.Status.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PrefsUpdateStore extends SharedPrefsStore<TaskInfo> implements UpdateStore {

    public PrefsUpdateStore(SharedPreferences prefs) {
        super(prefs, new UpdateCodec());
    }

    @Override
    public Collection<TaskInfo> findByNames(String... names) {
        // The given names are compared with each task's url, not with any separate name field.
        Set<String> wantedNames = new HashSet<>(Arrays.asList(names));
        Collection<TaskInfo> result = new ArrayList<>();

        // getAll returns a snapshot, so records stored during this loop are not seen.
        for (TaskInfo info : getAll()) {
            if (wantedNames.contains(info.getUrl())) {
                result.add(info);
            }
        }

        return result;
    }

    @Override
    public TaskInfo create(String id, boolean updateAvailable) {
        // true gives UpdateAvailable, false gives Idle.
        State state = updateAvailable ? State.UpdateAvailable : State.Idle;
        Builder builder = new Builder(id);

        builder.setStateInstance(new Status(state));

        // The stored instance is returned, with any id the index assigned to it.
        return put(builder.build());
    }

    /**
     * Task codec for preference encoding
     */
    static class UpdateCodec implements PrefsItemIndex.Codec<TaskInfo> {

        /**
         * Only exactly eight tokens are accepted; a record such as 1|2|x|Idle|<reason>||| decodes
         * with size, tag and checksum left unset.
         */
        @Override
        public TaskInfo decode(String[] tokens) {
            // format version | id | url | state | reason | size | tag | checksum
            if (tokens.length != 8 || !"1".equals(tokens[0])) {
                return null;
            }

            // valueOf throws on an unknown state or reason name, and the index then drops the
            // entry.
            Status status = new Status(
                    State.valueOf(tokens[3]),
                    Reason.valueOf(tokens[4])
            );
            Builder builder = new Builder(tokens[2]);

            builder.setId(Integer.parseInt(tokens[1]));
            builder.setStateInstance(status);

            // An empty token means the field was absent, because encode writes "" whenever size,
            // tag or checksum is missing.
            if (!tokens[5].isEmpty()) {
                builder.setSize(Long.parseLong(tokens[5]));
            }

            if (!tokens[6].isEmpty()) {
                builder.setTag(tokens[6]);
            }

            if (!tokens[7].isEmpty()) {
                builder.setChecksum(tokens[7]);
            }

            return builder.build();
        }

        @Override
        public int idOf(TaskInfo instance) {
            return instance.getId();
        }

        @Override
        public String[] encode(TaskInfo instance) {
            // Token order must match decode; optional fields become empty strings when absent.
            return new String[]{
                    "1",
                    String.valueOf(instance.getId()),
                    instance.getUrl(),
                    instance.getState().getState().name(),
                    instance.getState().getReason().name(),
                    instance.hasSize() ? Long.toString(instance.getSize()) : "",
                    instance.hasTag() ? instance.getTag() : "",
                    instance.hasChecksum() ? instance.getChecksum() : "",
            };
        }

        @Override
        public TaskInfo withId(TaskInfo instance, int id) {
            // The builder starts from all of the instance's fields, and then only the id is
            // overridden.
            Builder builder = new Builder(instance);

            builder.setId(id);

            return builder.build();
        }
    }

}
