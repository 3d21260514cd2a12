package app.pages.api;

import app.update.detail.Place;

import java.util.Map;

public interface PageLoader {
    void loadPages(int id, String json, Callback callback);

    interface Callback {
        void onPagesLoaded(int id, String json, Map<Integer, Place> pages);

    }
}
