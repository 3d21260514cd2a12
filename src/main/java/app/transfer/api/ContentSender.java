package app.transfer.api;

import app.update.entry.Payload;

import java.io.File;
import java.util.List;

public interface ContentSender {
    void findOnServer(String fileName, String folderUrl, Callback callback);

    void findInFolders(String fileName, List<File> folders, Callback callback);

    void findAsset(String fileName, Callback callback);

    interface Callback {
        void onPayloads(Payload.Origin origin, List<Payload> items);
    }
}
