/*
 * Fetches an XML document from a fixed path through HttpFetcher and hands the stream to a parser
 * the subclass creates. XmlParser sets up a pull parser without namespace processing, moves to the
 * root start tag and leaves the reading to readContent. load returns null when no stream is
 * opened.
 */
package app.update;

import android.util.Xml;

import app.http.HttpFetcher;
import app.http.ResponseHeaders;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlLoader<T> {
    private final String path;
    private final HttpFetcher store;

    public XmlLoader(String path, String userAgent) {
        this.path = path;
        this.store = new HttpFetcher(userAgent);
    }

    protected abstract XmlParser<T> createParser();

    public T load() throws IOException, XmlPullParserException {
        // A null stream skips parsing and returns null.
        InputStream stream = store.openStream(path);
        XmlParser<T> helper = createParser();
        try {
            return stream != null ? helper.parse(stream) : null;
        } finally {
            // parse also closes the stream; this close covers the case where createParser or parse
            // throws first.
            if (stream != null) {
                stream.close();
            }
        }
    }

    public ResponseHeaders getInfo() throws IOException {
        return store.fetchHeaders(path);
    }

    public static abstract class XmlParser<T> {
        protected static final String basePath = null;

        public T parse(InputStream input) throws IOException, XmlPullParserException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
                // Moves to the root start tag, so readContent begins positioned on it.
                parser.nextTag();
                return readContent(parser);
            } finally {
                input.close();
            }
        }

        protected abstract T readContent(XmlPullParser parser) throws IOException, XmlPullParserException;

        /**
         * Consumes the current element with all its children: on <a><b/></a> the depth goes 1, 2,
         * 1, 0 and stops on </a>. Text events leave the depth unchanged.
         */
        protected void skip(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                int next = parser.next();
                if (next != XmlPullParser.START_TAG) {
                    if (next == XmlPullParser.END_TAG) {
                        depth--;
                    }
                } else {
                    depth++;
                }
            }
        }
    }
}
