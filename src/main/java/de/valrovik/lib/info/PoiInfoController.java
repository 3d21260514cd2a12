package de.valrovik.lib.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.nav.StringResources;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.PoiProvider;

/**
 * A controller for loading the POI information and reporting them to the UI.
 */
public class PoiInfoController {

    /**
     * A listener for the info updates.
     */
    public interface InfoListener {

        /**
         * Called when the info text is cleared.
         */
        void onCleared();

        /**
         * Called when the text changes.
         *
         * @param infoText the info text
         */
        void onTextChanged(CharSequence infoText);

    }

    /**
     * An async runner for the information.
     */
    @SuppressLint("StaticFieldLeak")
    private class InfoLoadTask extends AsyncTask<Void, Void, CharSequence> {

        private final Resources resources;
        private final PoiDescriptor details;

        public InfoLoadTask(Context context, PoiDescriptor details) {
            this.resources = context.getResources();
            this.details = details;
        }

        private String buildDefaultHtml() {
            // The <distance/> element is left for HtmlTagHandler, which receives the same
            // descriptor.
            return "<div><h4>" + details.title() + "</h4>\n<dl><dt>" + "<b>" +
                    resources.getString(StringResources.infoDistanceFromPos) + "</b>\n<dd>" + "<distance/>" +
                    "</dl>" +
                    "</div>";
        }

        private String buildInfoHtml() {
            return nativeGlue.specialPOIInfo(details.info(), FormatUtils.getLocale(resources).toString());
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            // Runs off the main thread; the native info is used only when info > 0.
            String html = details.hasInfo() ? buildInfoHtml() : buildDefaultHtml();
            return FormatUtils.fromHtmlCompat(html, new HtmlImageGetter(context, details.icon()),
                    new HtmlTagHandler(details));

        }

        @Override
        protected void onPostExecute(CharSequence infoText) {
            // Stores the text so that listeners added later get it at once.
            setText(infoText);
        }

        @Override
        protected void onCancelled() {
            // unless a newer load (running or done) has replaced this one
            if (loadTask == null && pendingText == null) {
                clearText();
            }
        }

    }

    private final Context context;
    private final PoiProvider nativeGlue;
    private final List<InfoListener> listeners;
    private PoiDescriptor poiDetails;
    private InfoLoadTask loadTask;
    private CharSequence pendingText;

    /**
     * Creates a new instance.
     *
     * @param context the application context
     */
    public PoiInfoController(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        nativeGlue = JNIGlue.getInstance();
        poiDetails = null;
        pendingText = null;
        loadTask = null;
    }

    private void clearText() {
        loadTask = null;
        for (InfoListener listener : listeners) {
            listener.onCleared();
        }
    }

    private void setText(CharSequence text) {
        loadTask = null;
        pendingText = text;
        for (InfoListener listener : listeners) {
            listener.onTextChanged(text);
        }
    }

    /**
     * Adds a listener for the text updates.
     * <p>
     * If there is already a text, it is sent directly.
     *
     * @param listener the listener; may be <code>null</code> (no effect)
     */
    public void addListener(InfoListener listener) {
        if (listener != null) {
            synchronized (this) {
                listeners.add(listener);
            }
            // A listener added late receives the last finished text immediately.
            CharSequence text = pendingText;
            if (text != null) {
                listener.onTextChanged(text);
            }
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void removeListener(InfoListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Sets the position relative to which the POI details are described.
     *
     * @param position the current position
     */
    public void updateDetails(DirectedCoord position) {
        // Must run before loadPoi, since poiDetails starts null. Each call replaces the
        // descriptor; a running task keeps the old one.
        poiDetails = new PoiDescriptor(position, context.getResources());
    }

    /**
     * Loads or clears the info text.
     *
     * @param poi the POI to load, may be <code>null</code>
     */
    public void loadPoi(Poi poi) {
        synchronized (this) {
            if (loadTask != null) {
                // A cancelled task gets onCancelled instead of onPostExecute, so its text never
                // reaches the listeners.
                loadTask.cancel(true);
                loadTask = null;
            }
        }
        // Until the new load finishes, newly added listeners get no text.
        pendingText = null;
        if (poi != null) {
            poiDetails.setPoi(poi);
            loadTask = new InfoLoadTask(context, poiDetails);
            loadTask.execute();
        } else {
            poiDetails.clear();
        }
    }

}
