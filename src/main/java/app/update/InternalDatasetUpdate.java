/*
 * Update check for the internal dataset. The remote dataset's build time is compared with the
 * start time of the first unique local dataset in the app data directory, and an update is flagged
 * when the remote one is newer.
 */
package app.update;

import app.cache.store.ArchiveStore;
import app.http.TransferStatus;
import app.model.ContentInfo;
import de.valrovik.lib.AppPaths;
import de.valrovik.lib.DatasetService;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.app.DownloadItem;
import de.valrovik.lib.app.UpdateUrlBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class InternalDatasetUpdate extends AbstractUpdater {

    private final UpdateUrlBuilder context;
    private final String name;

    public InternalDatasetUpdate(
        UpdateUrlBuilder context,
        DownloadItem component,
        TransferStatus network,
        ArchiveStore source
    ) {
        super("dataset.internal", network, source);
        this.context = context;
        this.name = component.getName();
    }

    @Override
    protected XmlLoader<?> createLoader() {
        return new DatasetParser(context, name);
    }

    @Override
    protected <T> void applyRemote(T result, ContentInfo.Builder builder) {
        DatasetParser.Dataset dataset = (DatasetParser.Dataset) result;
        File file = AppPaths.getDataDir(AppHolders.getAppHolder().getContext());
        List<File> datasets = DatasetUtils.uniqueDatasets(Arrays.asList(file));
        // With no local dataset, the record is marked not resumable.
        if (datasets.isEmpty()) {
            builder.setResumable(false);
        } else {
            DatasetService.Times times = JNIGlue.getInstance()
                .datasetTimesOf(datasets.get(0).getAbsolutePath());
            // When the native layer returns no times, the local time counts as 0, so any positive
            // remote build time counts as newer: built 5 against 0 flags an update.
            long localTime = times == null ? 0 : times.getStart();
            boolean changed = dataset.getBuilt() > localTime;
            builder.setResumable(changed);
            if (changed) {
                // Only a newer remote dataset writes its file name and size into the content type
                // and offset fields.
                builder.setContentType(dataset.getFileName());
                builder.setOffset(dataset.getSize());
            }
        }
    }

    @Override
    protected ContentInfo pickRecord(Collection<ContentInfo> records) {
        return records.iterator().next();
    }
}
