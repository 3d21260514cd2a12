/*
 * Contract that takes a name and a route name and answers with payloads through ExportCallback.
 */
package app.route.io;

import app.update.entry.Payload;

import java.util.List;

public interface NameExporter {
    void exportName(String name, String routeName, ExportCallback callback);

    interface ExportCallback {
        void onRoutesLoaded(List<Payload> loadedTracks);
    }
}
