package app.transfer.impl;

import app.route.io.FileImporter;
import app.route.io.NameExporter;
import app.route.io.RouteLoader;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.transfer.api.ContentSender;
import app.update.entry.Payload;

import java.io.File;
import java.util.List;

public class ContentSenderImpl implements ContentSender {
    private final TaskExecutor taskExecutor;
    private final TaskExecutor exportExecutor;
    private final MainThreadPoster mainThreadPoster;
    private final RouteLoader routeLoader;
    private final FileImporter fileImporter;
    private final NameExporter nameExporter;

    public ContentSenderImpl(TaskExecutor taskExecutor, TaskExecutor exportExecutor, MainThreadPoster mainThreadPoster, RouteLoader routeLoader, FileImporter fileImporter, NameExporter nameExporter) {
        this.taskExecutor = taskExecutor;
        this.exportExecutor = exportExecutor;
        this.mainThreadPoster = mainThreadPoster;
        this.routeLoader = routeLoader;
        this.fileImporter = fileImporter;
        this.nameExporter = nameExporter;
    }


    @Override
    public void findOnServer(String key, String path, Callback callback) {

        exportExecutor.execute(new Runnable() {
            @Override
            public void run() {
                nameExporter.exportName(key, path, new ResultForwarder(Payload.Origin.Network, callback));
            }
        });
    }

    @Override
    public void findInFolders(String key, List<File> files, Callback callback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fileImporter.importFiles(key, files, new ResultForwarder(Payload.Origin.File, callback));
            }
        });
    }

    @Override
    public void findAsset(String key, Callback callback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                routeLoader.loadRoute(key, new ResultForwarder(Payload.Origin.Asset, callback));
            }
        });
    }

    private class ResultForwarder implements RouteLoader.RouteCallback, FileImporter.ImportCallback, NameExporter.ExportCallback {
        private final Payload.Origin origin;
        private final Callback callback;

        public ResultForwarder(Payload.Origin origin, Callback callback) {
            this.origin = origin;
            this.callback = callback;

        }

        @Override
        public void onRoutesLoaded(List<Payload> routes) {
            mainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPayloads(origin, routes);
                }
            });

        }
    }
}
