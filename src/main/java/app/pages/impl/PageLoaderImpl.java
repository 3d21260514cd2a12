package app.pages.impl;

import app.pages.api.PageLoader;
import app.poi.io.PoiLoader;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;

public class PageLoaderImpl implements PageLoader {
    private final TaskExecutor taskExecutor;
    private final MainThreadPoster mainThreadPoster;
    private final PoiLoader poiLoader;

    public PageLoaderImpl(TaskExecutor taskExecutor, MainThreadPoster mainThreadPoster, PoiLoader poiLoader) {
        this.taskExecutor = taskExecutor;
        this.mainThreadPoster = mainThreadPoster;
        this.poiLoader = poiLoader;
    }

    @Override
    public void loadPages(int id, String json, PageLoader.Callback callback) {


        taskExecutor.execute(() -> poiLoader.loadPois(id, json, (loadedId, pointsOfInterest) ->

                mainThreadPoster.post(() -> callback.onPagesLoaded(loadedId, json, pointsOfInterest))));
    }
}
