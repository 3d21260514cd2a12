/*
 * Parses the remote APK list into a signature plus entries, each with a file name, version code,
 * ABI and size. The handler walks an "apks" root, reads every "apk" child and skips any other
 * element.
 */
package app.update;

import de.valrovik.lib.app.UpdateUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApkListParser extends XmlLoader<ApkListParser.ApkList> {

    /**
     * Entries can only be added; readers get a read-only view over the live list.
     */
    public static class ApkList {

        private final String signature;
        private final List<ApkEntry> entries;

        public ApkList(String signature) {
            this.signature = signature;
            this.entries = new ArrayList<>();
        }

        public void addEntry(ApkEntry entry) {
            entries.add(entry);
        }

        public List<ApkEntry> getEntries() {
            return Collections.unmodifiableList(entries);
        }

        public String getSignature() {
            return signature;
        }
    }

    public static class ApkEntry {

        private final String file;
        private final int versionCode;
        private final String abi;
        private final long size;

        public ApkEntry(
            String file,
            int versionCode,
            String md5sum,
            String abi,
            long size
        ) {
            this.file = file;
            this.versionCode = versionCode;
            this.abi = abi;
            this.size = size;
        }

        public String getAbi() {
            return abi;
        }

        public String getFile() {
            return file;
        }

        public long getSize() {
            return size;
        }

        public int getVersionCode() {
            return versionCode;
        }
    }

    private static class ApkListHandler extends XmlParser<ApkList> {

        @Override
        protected ApkList readContent(XmlPullParser parser)
            throws IOException, XmlPullParserException {
            // The root must be an "apks" start tag or require throws; its signature attribute may
            // be null.
            parser.require(XmlPullParser.START_TAG, basePath, "apks");
            ApkList apkList = new ApkList(
                parser.getAttributeValue(basePath, "signature")
            );
            // The loop stops at the root's end tag because parseApk and skip each consume a child
            // up to its own end tag; text and other events are passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("apk")) {
                    apkList.addEntry(parseApk(parser));
                } else {
                    skip(parser);
                }
            }
            return apkList;
        }

        private ApkEntry parseApk(XmlPullParser parser)
            throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, basePath, "apk");
            String file = null;
            int versionCode = 0;
            String md5sum = null;
            // Version 0, size -1 and ABI "universal" stand whenever the matching attribute is
            // absent.
            String abi = "universal";
            long size = -1;
            if (parser.getName().equals("apk")) {
                file = parser.getAttributeValue(basePath, "file");
                String code = parser.getAttributeValue(basePath, "version");
                String architecture = parser.getAttributeValue(basePath, "abi");
                md5sum = parser.getAttributeValue(basePath, "md5sum");
                String length = parser.getAttributeValue(basePath, "size");
                // A malformed number keeps its default. Both parses share one try, so a malformed
                // version also skips the size: version "x" with size "10" gives 0 and -1.
                try {
                    if (code != null) {
                        versionCode = Integer.valueOf(code);
                    }
                    if (length != null) {
                        size = Long.valueOf(length);
                    }
                } catch (NumberFormatException e) {
                    // proceed with defaults
                }
                abi = architecture == null
                    ? "universal"
                    : architecture;
                // nextTag moves to the apk end tag; an apk element that has child elements fails
                // the require that follows.
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, basePath, "apk");
            return new ApkEntry(file, versionCode, md5sum, abi, size);
        }
    }

    /**
     * The document is fetched from the builder's APK URL for the signature and parsed using its
     * version path.
     */
    public ApkListParser(UpdateUrlBuilder context, String signature) {
        super(
            context.getApkUrl(signature),
            context.getVersionPath()
        );
    }

    @Override
    protected XmlParser<ApkList> createParser() {
        return new ApkListHandler();
    }
}
