/*
 * Drives one update file through a stored state machine: the constructor loads or creates the
 * TaskInfo record for updateKey and subscribes to the Updatable source, requestDownload queues the
 * file with the system DownloadManager, a broadcast receiver or checkDownload reads the finished
 * download's row, and verify and the install methods move the state onward. Each state change
 * rebuilds a TaskInfo from loadState, writes it through the UpdateStore, and copies the saved
 * state into currentStatus under lock. Registered callbacks are then told outside the lock.
 * Requests that change state answer their callback with onFinished when the current state allowed
 * the step, and with onStarted and the unchanged status when it did not.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.cache.store.Store;
import app.cache.store.UpdateStore;
import app.http.TransferStatus;
import app.model.TaskInfo;
import app.track.io.TrackObserver;
import app.update.status.Status;

import de.valrovik.lib.app.DownloadItem;
import de.valrovik.lib.app.UpdateUrlBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DownloadUpdateManager implements
        TrackObserver, Updatable.Listener {
    /**
     * Callbacks told of every status change; notifyListeners copies the list first, so a callback
     * added during a round does not disturb the loop.
     */
    private final List<TrackObserverCallback> listeners = new CopyOnWriteArrayList<>();
    private final String updateKey;
    private final UpdateStore repository;
    private final Updatable source;
    private final UpdateUrlBuilder urlProvider;
    private final String baseUrl;
    private final Context context;
    /**
     * Guards currentStatus, updateEnabled, receiver and each read-modify-write of the stored
     * record.
     */
    private final Object lock = new Object();
    private final TransferStatus networkSettings;
    /**
     * Cached copy of the state last saved; the public methods read it without taking the lock.
     */
    private Status currentStatus;
    /**
     * Last availability reported by the source; it decides whether a fresh record starts as
     * UpdateAvailable or Idle.
     */
    private boolean updateEnabled;
    /**
     * The completion receiver now registered, or null; it is cleared when it fires or when
     * checkDownload sees the download has finished.
     */
    private BroadcastReceiver receiver;

    public DownloadUpdateManager(
            String updateKey,
            UpdateUrlBuilder urlProvider,
            DownloadItem checkResult,
            TransferStatus networkSettings,
            UpdateStore repository,
            Context context,
            Updatable source) {
        this.updateKey = updateKey;
        this.urlProvider = urlProvider;
        this.networkSettings = networkSettings;
        this.repository = repository;
        this.context = context;
        this.source = source;
        this.baseUrl = checkResult.getName();
        // Must be set before loadState, which passes it to repository.create when no record exists
        // yet.
        updateEnabled = source.isUpdateAvailable();
        TaskInfo info = loadState();
        currentStatus = info.getState();
        // Registering last means onUpdateChanged cannot run before currentStatus is set.
        source.addListener(this);
    }

    /**
     * Saves a successful download: the resolved absolute file path goes into the tag, the media
     * type into the checksum field, and the state becomes Downloaded.
     */
    private void markDownloaded(long downloadId, String path, String mediaType) {
        synchronized (lock) {
            TaskInfo.Builder builder = new TaskInfo.Builder(loadState());
            builder.setState(Status.State.Downloaded);
            builder.setTag(resolveFile(path).getAbsolutePath());
            builder.setChecksum(mediaType);
            TaskInfo saved = repository.put(builder.build());
            currentStatus = saved.getState();
        }
        notifyListeners();
    }

    /**
     * Zero records under the key creates one with the current updateEnabled, one record is
     * returned as is, and two or more are left to the subclass's chooseState.
     */
    private TaskInfo loadState() {
        Collection<TaskInfo> info = repository.findByNames(updateKey);
        if (info.isEmpty()) {
            return repository.create(updateKey, updateEnabled);
        }
        if (info.size() == 1) {
            return info.iterator().next();
        }
        return chooseState(info);
    }

    /**
     * Only in Verified or Installing does the callback get the stored file path and checksum field
     * through onNamed, which is what it needs to install the file.
     */
    private void notifyIfReady(TrackObserverCallback callback) {
        if (currentStatus.getState() == Status.State.Verified
                || currentStatus.getState() == Status.State.Installing) {
            TaskInfo info = loadState();
            callback.onNamed(info.getTag(), info.getChecksum());
        }
    }

    private void notifyListeners() {
        for (TrackObserverCallback callback : snapshot(listeners)) {
            callback.onFinished(currentStatus);
        }
    }

    /**
     * The receiver ignores completion broadcasts for other ids; on a match it processes the row
     * and unregisters itself, so each receiver handles exactly one download.
     */
    private void watchDownload(final long downloadId) {
        BroadcastReceiver item = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // -1 is the fallback when the extra is absent.
                    long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (receivedId == downloadId) {
                        onDownloadComplete(receivedId);
                        context.unregisterReceiver(this);
                        receiver = null;
                    }
                }
            }
        };
        this.receiver = item;
        context.registerReceiver(item, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Removes the entry from the DownloadManager, then deletes the local file only when a path is
     * given and the file exists; onDownloadFailed passes null, so only the entry goes.
     */
    private void removeDownload(long downloadId, String path) {
        getDownloadManager().remove(downloadId);
        if (path != null) {
            File file = resolveFile(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private String fixUrlForOldDevices(String remoteUrl) {
        // Devices below API 21 download over plain http
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            remoteUrl = remoteUrl.replace("https://", "http://");
        }
        return remoteUrl;
    }

    /**
     * Only when currentStatus equals the expected source state is the target written with the
     * reason and onFinished sent; otherwise nothing is stored and onStarted carries the current
     * status, e.g. startInstall while Downloaded changes nothing.
     */
    private void transition(Status.State source, Status.State target, Status.Reason reason, TrackObserverCallback callback) {
        if (currentStatus.getState() == source) {
            applyStatus(target, reason);
            callback.onFinished(currentStatus);
        } else {
            callback.onStarted(currentStatus);
        }
    }

    /**
     * Fills the caller's builder without saving it. A missing remote name gives DownloadFailure
     * with NoUpdate, and a missing external cache directory gives DownloadFailure with NoSpace;
     * both return before any request is queued.
     */
    private void startDownload(TaskInfo.Builder builder) {
        String remoteName = source.getName();
        if (remoteName == null) {
            builder.setStateWithReason(Status.State.DownloadFailure, Status.Reason.NoUpdate);
            return;
        }

        File baseDir = context.getExternalCacheDir();
        if (baseDir == null) {
            builder.setStateWithReason(Status.State.DownloadFailure, Status.Reason.NoSpace);
            return;
        }

        String remoteUrl = urlProvider.getFileUrl(baseUrl, remoteName);
        // Encoding runs on the whole built URL, including the base part.
        remoteUrl = encodeUrl(remoteUrl);
        remoteUrl = fixUrlForOldDevices(remoteUrl);

        File targetFile = new File(baseDir, remoteName);

        // Both flags allowed gives NETWORK_MOBILE | NETWORK_WIFI; each setting adds its bit
        // independently.
        int networkFlags = 0;
        if (networkSettings.isMobileAllowed()) {
            networkFlags |= DownloadManager.Request.NETWORK_MOBILE;
        }
        if (networkSettings.isWifiAllowed()) {
            networkFlags |= DownloadManager.Request.NETWORK_WIFI;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(remoteUrl))
                .addRequestHeader(
                        "User-Agent",
                        urlProvider.getVersionPath())
                .setAllowedNetworkTypes(networkFlags)
                .setAllowedOverRoaming(networkSettings.isRoamingAllowed())
                .setTitle(getTitle())
                .setDescription(getDescription())
                .setDestinationUri(Uri.fromFile(targetFile));

        // get download service and enqueue file
        long downloadId = getDownloadManager().enqueue(request);
        // The download id is kept in the size field; reset and checkDownload read it back through
        // hasSize and getSize.
        builder.setTag(targetFile.getAbsolutePath());
        builder.setSize(downloadId);
        builder.setState(Status.State.Downloading);
        // Watching starts only after enqueue returns the id; the Downloading state itself is saved
        // by the caller once this method returns.
        watchDownload(downloadId);
    }

    /**
     * Only updates the builder and resets the source; the caller saves the builder.
     */
    private void markVerified(TaskInfo.Builder builder) {
        builder.setState(Status.State.Verified);
        source.reset();
    }

    /**
     * A file: URI yields its path part, a content: URI yields the _data column of the first row
     * the resolver returns, and anything else is taken as a plain path.
     */
    private File resolveFile(String path) {
        Uri target = Uri.parse(path);

        String scheme = target.getScheme();
        if ("file".equals(scheme)) {
            return new File(target.getPath());
        }
        if ("content".equals(scheme)) {
            String[] columns = {"_data"};
            Cursor cursor = context.getContentResolver().query(target, columns, null, null, null);
            try {
                cursor.moveToFirst();
                path = getStringColumn(cursor, "_data");
                return new File(path);
            } finally {
                cursor.close();
            }
        }
        return new File(path);
    }

    /**
     * A successful row goes to markDownloaded and a failed row to onDownloadFailed with its
     * COLUMN_REASON. Any other status, such as running or pending, leaves the state alone, which
     * lets checkDownload poll a download still in progress.
     */
    private void onDownloadComplete(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        DownloadManager manager = getDownloadManager();

        Cursor cursor = manager.query(query);
        // it shouldn't be empty, but just in case
        if (cursor.moveToFirst()) {
            int status = getIntColumn(cursor, DownloadManager.COLUMN_STATUS);
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    markDownloaded(
                            downloadId,
                            getStringColumn(cursor, DownloadManager.COLUMN_LOCAL_URI),
                            getStringColumn(cursor, DownloadManager.COLUMN_MEDIA_TYPE)
                    );
                    break;
                case DownloadManager.STATUS_FAILED:
                    int reason = getIntColumn(cursor, DownloadManager.COLUMN_REASON);
                    onDownloadFailed(downloadId, reason);
                    break;
            }
        } else {
            // An empty result is treated as ERROR_UNKNOWN, which onDownloadFailed turns into
            // DownloadCancelled.
            onDownloadFailed(downloadId, DownloadManager.ERROR_UNKNOWN); // a reason not found
        }
        cursor.close();
    }

    /**
     * Drops any download recorded in the size field together with its file, then writes a fresh
     * record whose state is UpdateAvailable or Idle according to updateEnabled.
     */
    private void reset() {
        synchronized (lock) {
            TaskInfo info = loadState();
            if (info.hasSize()) {
                removeDownload(info.getSize(), info.getTag());
            }
            // Built from the key rather than the old record, so tag, checksum and size are not
            // carried over; only the old id is copied.
            TaskInfo.Builder builder = new TaskInfo.Builder(updateKey);
            builder.setId(info.getId());
            builder.setState(updateEnabled ?
                    Status.State.UpdateAvailable :
                    Status.State.Idle);
            TaskInfo saved = repository.put(builder.build());
            currentStatus = saved.getState();
        }

        notifyListeners();
    }

    /**
     * Copies under the list's own monitor, the same one addListener holds.
     */
    private <T> List<T> snapshot(List<T> listeners) {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private void setStatus(Status.State target) {
        applyStatus(target, Status.Reason.None);
    }

    /**
     * Reloads the stored record so fields other than state and reason are kept, then saves and
     * broadcasts.
     */
    private void applyStatus(Status.State target, Status.Reason reason) {
        synchronized (lock) {
            Store<TaskInfo> repo = repository;
            TaskInfo.Builder builder = new TaskInfo.Builder(loadState());
            builder.setStateWithReason(target, reason);
            TaskInfo saved = repo.put(builder.build());
            currentStatus = saved.getState();
        }
        notifyListeners();
    }

    private String encodeUrl(String url) {
        // Escapes reserved characters in the URL
        url = url.replace("%", "%25");
        url = url.replace(" ", "%20");
        url = url.replace("$", "%24");
        url = url.replace("&", "%26");
        url = url.replace("=", "%3D");
        url = url.replace("@", "%40");
        url = url.replace("~", "%7E");
        return url;
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private int getIntColumn(Cursor cursor, String field) {
        return cursor.getInt(cursor.getColumnIndex(field));
    }

    private String getStringColumn(Cursor cursor, String field) {
        return cursor.getString(cursor.getColumnIndex(field));
    }

    /**
     * COLUMN_REASON may carry an HTTP status for failed downloads, which is why 404 and 410 appear
     * beside the DownloadManager error codes and map to NoUpdate.
     */
    private void onDownloadFailed(long downloadId, int reasonCode) {
        Status.State state = Status.State.DownloadFailure;
        Status.Reason reason = Status.Reason.None;
        switch (reasonCode) {
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
            case DownloadManager.ERROR_FILE_ERROR:
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                reason = Status.Reason.File;
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_CANNOT_RESUME:
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                reason = Status.Reason.Network;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_GONE:
                reason = Status.Reason.NoUpdate;
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                reason = Status.Reason.NoSpace;
                break;
            case DownloadManager.ERROR_UNKNOWN:
                // ERROR_UNKNOWN gives DownloadCancelled with reason Unknown; any unlisted code
                // keeps DownloadFailure with reason Unknown.
                state = Status.State.DownloadCancelled;
                // fall through
            default:
                reason = Status.Reason.Unknown;
                break;
        }
        synchronized (lock) {
            TaskInfo.Builder builder = new TaskInfo.Builder(loadState());
            builder.setStateWithReason(state, reason);
            TaskInfo saved = repository.put(builder.build());
            currentStatus = saved.getState();
        }

        // The state is saved before the entry is removed.
        removeDownload(downloadId, null);
        notifyListeners();
    }

    /**
     * Called only when two or more records are stored under the key.
     */
    protected abstract TaskInfo chooseState(Collection<TaskInfo> info);

    @Override
    public void release(TrackObserverCallback callback) {
        // Only a finished status is released; Verified or Installed also resets the source before
        // the record is cleared by reset.
        if (currentStatus.isDone()) {
            if (currentStatus.getState() == Status.State.Verified
                    || currentStatus.getState() == Status.State.Installed) {
                source.reset();
            }
            reset();
            callback.onFinished(currentStatus);
        } else {
            callback.onStarted(currentStatus);
        }
    }

    @Override
    public void startInstall(TrackObserverCallback callback) {
        transition(Status.State.Verified, Status.State.Installing, Status.Reason.None, callback);
    }

    @Override
    public void requestDownload(TrackObserverCallback callback) {
        // Only UpdateAvailable starts a download; if startDownload leaves DownloadFailure, that
        // failure is still saved and answered with onFinished.
        if (currentStatus.getState() == Status.State.UpdateAvailable) {
            synchronized (lock) {
                TaskInfo.Builder builder = new TaskInfo.Builder(loadState());
                startDownload(builder);
                TaskInfo saved = repository.put(builder.build());
                currentStatus = saved.getState();
            }
            notifyListeners();
            callback.onFinished(currentStatus);
        } else {
            callback.onStarted(currentStatus);
        }
    }

    @Override
    public void onUpdateChanged(boolean available) {
        boolean changed = false;
        synchronized (lock) {
            updateEnabled = available;
            Status.State state = currentStatus.getState();
            if (available && state == Status.State.Idle) {
                state = Status.State.UpdateAvailable;
                changed = true;
            } else if (!available && state == Status.State.UpdateAvailable) {
                state = Status.State.Idle;
                changed = true;
            }
            if (changed) {
                TaskInfo.Builder builder = new TaskInfo.Builder(loadState());
                builder.setState(state);
                TaskInfo saved = repository.put(builder.build());
                currentStatus = saved.getState();
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    @Override
    public void cancelInstall(TrackObserverCallback callback) {
        transition(Status.State.Installing, Status.State.InstallationCancelled, Status.Reason.None, callback);
    }

    @Override
    public void checkDownload(TrackObserverCallback callback) {
        if (currentStatus.getState() == Status.State.Downloading) {
            // The id stored in the size field by startDownload.
            long downloadId = loadState().getSize();
            synchronized (lock) {
                // Registering before the query means a completion that arrives after the query is
                // still caught.
                if (receiver == null) {
                    watchDownload(downloadId);
                }
            }
            onDownloadComplete(downloadId);
            synchronized (lock) {
                // Once the query has moved the state off Downloading, the receiver is no longer
                // needed.
                if (receiver != null && currentStatus.getState() != Status.State.Downloading) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
            callback.onFinished(currentStatus);
        } else {
            callback.onStarted(currentStatus);
        }
    }

    @Override
    public void failInstall(Status.Reason reason, TrackObserverCallback callback) {
        transition(Status.State.Installing, Status.State.InstallationFailure, reason, callback);
    }

    @Override
    public void addListener(TrackObserverCallback callback) {
        // The new callback gets the current status at once, plus file details when already
        // Verified or Installing.
        synchronized (listeners) {
            listeners.add(callback);
        }
        callback.onFinished(currentStatus);
        notifyIfReady(callback);
    }

    @Override
    public void finishInstall(TrackObserverCallback callback) {
        transition(Status.State.Installing, Status.State.Installed, Status.Reason.None, callback);
    }

    @Override
    public void readStatus(TrackObserverCallback callback) {
        callback.onFinished(currentStatus);
        notifyIfReady(callback);
    }

    @Override
    public void verify(TrackObserverCallback callback) {
        // Two saves follow: Verifying is stored and broadcast first, then Verified, so listeners
        // see both states.
        if (currentStatus.getState() == Status.State.Downloaded) {
            setStatus(Status.State.Verifying);

            // start verification
            synchronized (lock) {
                TaskInfo.Builder builder = new TaskInfo.Builder(loadState());
                markVerified(builder);
                TaskInfo saved = repository.put(builder.build());
                currentStatus = saved.getState();
            }
            notifyListeners();
            notifyIfReady(callback);
            callback.onFinished(currentStatus);
        } else {
            callback.onStarted(currentStatus);
        }
    }

    /**
     * Shown with the queued DownloadManager request, as are the title from getTitle.
     */
    protected abstract String getDescription();

    protected abstract String getTitle();
}
