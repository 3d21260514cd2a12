package app.transfer.api;

import app.update.entry.Payload;

import java.io.File;
import java.util.List;

public interface ContentSender {
    void send(String filepath, String username, Callback callback);

    void sendFiles(String folderPath, List<File> fileList, Callback callback);

    void sendAsset(String fileName, Callback callback);

    interface Callback {
        void onPayloads(Payload.Origin origin, List<Payload> items);
    }
}
