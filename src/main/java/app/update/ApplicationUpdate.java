/*
 * Update check for the app itself, built on the APK list for this build's signature. An update is
 * flagged only when the list's signature equals this build's checksum and the list offers a newer
 * entry for this build's ABI or a universal one. Version codes on both sides are trimmed to seven
 * digits by the URL builder before they are compared.
 */
package app.update;

import android.util.Log;

import app.cache.store.ArchiveStore;
import app.http.TransferStatus;
import app.model.ContentInfo;
import de.valrovik.lib.app.DownloadItem;
import de.valrovik.lib.app.UpdateUrlBuilder;

import java.util.Collection;
import java.util.List;

public class ApplicationUpdate extends AbstractUpdater {

    private static final String TAG = "c";

    private final UpdateUrlBuilder context;
    private final String signature;
    private final String abi;
    private final int versionCode;
    private final String selfSignature;

    public ApplicationUpdate(
        UpdateUrlBuilder context,
        DownloadItem component,
        TransferStatus network,
        ArchiveStore source
    ) {
        super("applictation", network, source);
        this.context = context;
        // The component's name becomes the list signature, its URL the ABI and its checksum the
        // signature expected in the list.
        this.signature = component.getName();
        this.abi = component.getUrl();
        this.versionCode = context.trimToSevenDigits(component.getVersion());
        this.selfSignature = component.getChecksum();
    }

    @Override
    protected XmlLoader<?> createLoader() {
        return new ApkListParser(context, signature);
    }

    @Override
    protected <T> void applyRemote(T result, ContentInfo.Builder builder) {
        ApkListParser.ApkList apkList = (ApkListParser.ApkList) result;
        // The flag is cleared first, so a signature mismatch or no matching entry leaves no update
        // flagged.
        builder.setResumable(false);
        if (selfSignature.equals(apkList.getSignature())) {
            List<ApkListParser.ApkEntry> entries = apkList.getEntries();
            ApkListParser.ApkEntry entry = findMatchingEntry(entries, abi, "universal");
            if (entry != null) {
                // A matching entry's file goes into the content type and its size into the offset.
                builder.setContentType(entry.getFile());
                builder.setOffset(entry.getSize());
                builder.setResumable(true);
            }
        } else {
            Log.w(
                TAG,
                "signatures don't match! (self="
                + selfSignature
                + ", remote="
                + apkList.getSignature()
                + ")"
            );
        }
    }

    /**
     * ABIs are tried in the order given, so an entry for this build's ABI beats a universal one;
     * within one ABI the first newer entry in list order is taken, not the newest.
     */
    private ApkListParser.ApkEntry findMatchingEntry(List<ApkListParser.ApkEntry> entries, String... abis) {
        for (String abi : abis) {
            for (ApkListParser.ApkEntry entry : entries) {
                if (
                    abi.equals(entry.getAbi())
                    && context.trimToSevenDigits(entry.getVersionCode())
                        > versionCode
                ) {
                    return entry;
                }
            }
        }
        return null;
    }

    @Override
    protected ContentInfo pickRecord(Collection<ContentInfo> records) {
        // Duplicate records are resolved by taking the first one the collection iterates.
        return records.iterator().next();
    }
}
