/*
 * Checks a remote descriptor for updates of one named item and keeps the outcome in a content
 * record in an archive store. Subclasses supply the remote loader, the code that copies parsed
 * data into the record, and the choice among duplicate records. A check runs only when online: it
 * compares the stored ETag with the response validator, applies the remote document only on a
 * difference, stores the record and notifies listeners. The stored resumable flag doubles as the
 * update-available signal.
 */
package app.update;

import app.cache.store.ArchiveStore;
import app.http.ResponseHeaders;
import app.http.TransferStatus;
import app.model.ContentInfo;
import app.track.io.TrackListener;
import app.update.status.Progress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractUpdater
    implements TrackListener, Updatable {

    private final String name;
    private final TransferStatus network;
    private final ArchiveStore source;
    private final List<Updatable.Listener> listeners;

    public AbstractUpdater(
        String name,
        TransferStatus network,
        ArchiveStore source
    ) {
        this.name = name;
        this.network = network;
        this.source = source;
        this.listeners = new ArrayList<>();
    }

    /**
     * The store's put returns the record it now holds, and that returned record, not the built
     * one, produces the result.
     */
    private Progress buildResult(ContentInfo.Builder builder, boolean changed) {
        ContentInfo record = builder.build();
        ContentInfo current = source.put(record);
        return toResult(current, changed);
    }

    private boolean checkChanged(
        ContentInfo record,
        XmlLoader<?> xmlLoader,
        ContentInfo.Builder builder
    ) throws IOException {
        ResponseHeaders info = xmlLoader.getInfo();
        // Without response headers the check reports no change and leaves the builder's ETag as it
        // was.
        if (info == null) {
            return false;
        }

        String currentEtag = record.getEtag();
        String remoteEtag = info.getValidator();
        // The comparison handles null: stored null against remote "abc" counts as changed, stored
        // "abc" against remote null counts too, and null against null does not.
        boolean etagChanged = currentEtag == null
            ? remoteEtag != null
            : !currentEtag.equals(remoteEtag);
        if (etagChanged) {
            builder.setEtag(remoteEtag);
        }

        return etagChanged;
    }

    private ContentInfo currentRecord() {
        Collection<ContentInfo> existing = source.findByNames(name);
        // When nothing is stored yet, a blank record carrying only the name is returned and is not
        // written to the store.
        if (existing.isEmpty()) {
            return new ContentInfo.Builder(name).build();
        }
        return existing.size() == 1
            ? existing.iterator().next()
            : pickRecord(existing);
    }

    private void notifyListeners(boolean update) {
        for (Updatable.Listener listener : listeners) {
            listener.onUpdateChanged(update);
        }
    }

    protected abstract <T> void applyRemote(
        T result,
        ContentInfo.Builder builder
    );

    protected abstract XmlLoader<?> createLoader();

    protected abstract ContentInfo pickRecord(Collection<ContentInfo> records);

    /**
     * A stored total size gives a total-style result carrying the offset when the record is
     * resumable, and a count-style result otherwise; with no total size the result is empty.
     */
    private Progress toResult(ContentInfo record, boolean changed) {
        if (record.hasTotalSize()) {
            long timestamp = record.getTotalSize();
            if (record.isResumable()) {
                return Progress.ofTotal(timestamp, record.getOffset(), changed);
            }
            return Progress.ofCount(timestamp, changed);
        }
        return Progress.empty();
    }

    @Override
    public void addListener(Updatable.Listener listener) {
        listeners.add(listener);
        listener.onUpdateChanged(currentRecord().isResumable());
    }

    @Override
    public void checkForUpdate(TrackCallback callback) {
        if (!network.isOnline()) {
            callback.onTrackEmpty();
            return;
        }

        ContentInfo current = currentRecord();
        ContentInfo.Builder builder = new ContentInfo.Builder(current);
        // The check time is written into the total-size field, so every stored check result has a
        // total.
        builder.setTotalSize(System.currentTimeMillis());
        XmlLoader<?> xmlLoader = createLoader();
        try {
            boolean changed = checkChanged(current, xmlLoader, builder);
            if (changed) {
                // The remote document is fetched and parsed only after the headers show a change.
                applyRemote(xmlLoader.load(), builder);
            }
            Progress result = buildResult(builder, changed);
            notifyListeners(result.isTotalKnown());
            callback.onTrackLoaded(result);
        } catch (Exception e) {
            // Failures while fetching headers, parsing or storing all go to onTrackError, and
            // listeners are not notified in that case.
            callback.onTrackError(e);
        }
    }

    @Override
    public boolean isUpdateAvailable() {
        return currentRecord().isResumable();
    }

    @Override
    public void readLastCheck(TrackCallback callback) {
        ContentInfo current = currentRecord();
        callback.onTrackLoaded(toResult(current, false));
    }

    @Override
    public void reset() {
        // Clears the total size, the resumable flag and the ETag, so the next check treats any
        // non-null remote validator as new.
        ContentInfo.Builder builder = new ContentInfo.Builder(currentRecord());
        builder.clearTotalSize();
        builder.setResumable(false);
        builder.setEtag(null);
        Progress result = buildResult(builder, false);
        notifyListeners(result.isTotalKnown());
    }

    @Override
    public String getName() {
        // The reported name is the stored record's content type.
        return currentRecord().getContentType();
    }
}
