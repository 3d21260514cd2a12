/*
 * Contract for importing files for an activity reference from a list of directories. Loaded
 * payloads go to ImportCallback.
 */
package app.route.io;

import app.update.entry.Payload;

import java.io.File;
import java.util.List;

public interface FileImporter {
    void importFiles(String activityRef, List<File> referenceDirectory, ImportCallback callback);

    interface ImportCallback {
        void onRoutesLoaded(List<Payload> loadedTracks);
    }
}
