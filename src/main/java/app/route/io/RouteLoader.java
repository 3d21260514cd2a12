/*
 * Contract that loads payloads for a route name and hands them back through RouteCallback.
 */
package app.route.io;

import app.update.entry.Payload;

import java.util.List;

public interface RouteLoader {
    void loadRoute(String routeName, RouteCallback callback);

    interface RouteCallback {
        void onRoutesLoaded(List<Payload> loadedTracks);
    }
}
