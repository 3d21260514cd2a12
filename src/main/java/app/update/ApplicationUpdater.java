/*
 * Download manager for the app package, keyed by the same record name as the application update
 * check. The notification title is the app name and the description is the app-download string
 * from resources.
 */
package app.update;

import android.content.Context;

import app.cache.store.UpdateStore;
import app.http.TransferStatus;
import app.model.TaskInfo;
import app.nav.StringResources;
import de.valrovik.lib.app.DownloadItem;
import de.valrovik.lib.app.UpdateUrlBuilder;

import java.util.Collection;

public class ApplicationUpdater extends DownloadUpdateManager {

    private final Context context;

    public ApplicationUpdater(
        UpdateUrlBuilder urls,
        DownloadItem component,
        TransferStatus network,
        UpdateStore source,
        Context context,
        Updatable update
    ) {
        super("applictation", urls, component, network, source, context, update);
        this.context = context;
    }

    @Override
    protected TaskInfo chooseState(Collection<TaskInfo> taskStates) {
        // Duplicate task states are resolved by taking the first one the collection iterates.
        return taskStates.iterator().next();
    }

    @Override
    protected String getDescription() {
        return context.getText(StringResources.notifyDownloadApp).toString();
    }

    @Override
    protected String getTitle() {
        return context.getText(StringResources.app_name).toString();
    }
}
