/*
 * Parses the remote dataset descriptor, a single "dataset" element whose attributes give build
 * time, file name and size. The loader targets the builder's dataset URL for the given name. The
 * handler returns null instead of throwing when a required attribute is missing or cannot be
 * parsed.
 */
package app.update;

import de.valrovik.lib.app.UpdateUrlBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DatasetParser extends XmlLoader<DatasetParser.Dataset> {

    public static class Dataset {

        private final long built;
        private final String fileName;
        private final long size;

        Dataset(long built, long updated, String fileName, String md5sum, long size) {
            this.built = built;
            this.fileName = fileName;
            this.size = size;
        }

        public long getBuilt() {
            return built;
        }

        public String getFileName() {
            return fileName;
        }

        public long getSize() {
            return size;
        }
    }

    private static class DatasetHandler extends XmlParser<Dataset> {

        @Override
        protected Dataset readContent(XmlPullParser parser)
            throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, basePath, "dataset");
            String builtTag = parser.getAttributeValue(basePath, "built");
            String dataTag = parser.getAttributeValue(basePath, "data");
            String file = parser.getAttributeValue(basePath, "file");
            String md5Sum = parser.getAttributeValue(basePath, "md5sum");
            String size = parser.getAttributeValue(basePath, "size");
            Dataset dataset = null;
            // The built, data, file and size attributes must all be present, while md5sum may be
            // null; a non-numeric built, data or size leaves the result null.
            if ((builtTag != null) && (dataTag != null) && (file != null) && (size != null)) {
                try {
                    dataset = new Dataset(
                        Long.parseLong(builtTag),
                        Long.parseLong(dataTag),
                        file,
                        md5Sum,
                        Long.parseLong(size)
                    );
                } catch (Exception e) {
                    // dataset stays null
                }
            }
            // Child elements are skipped so that the parser ends on the dataset end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                skip(parser);
            }
            return dataset;
        }
    }

    /**
     * The descriptor is fetched from the dataset URL for the given name and parsed using the
     * version path.
     */
    public DatasetParser(UpdateUrlBuilder context, String dataSet) {
        super(context.getDatasetUrl(dataSet), context.getVersionPath());
    }

    @Override
    protected XmlParser<Dataset> createParser() {
        return new DatasetHandler();
    }
}
