package de.valrovik.lib.info;

import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A clickable link that can be executed.
 */
public class ActionSpan extends ClickableSpan {

    /**
     * The types of the actions.
     */
    public enum LinkType {
        WEB, EMAIL, PHONE, AUDIO
    }

    /**
     * A listener for the detected links.
     */
    public interface LinkListener {

        /**
         * Called when the user clicks on a link.
         */
        void onLinkClicked(ActionSpan span);

        /**
         * Called when the user shall be informed about the available links.
         *
         * @param links the links; may be empty
         */
        void onLinksFound(List<ActionSpan> links);

    }

    private static final Pattern trailingNonDigits = Pattern.compile("[^#0-9]+$");
    private static final Pattern zeroTrunk = Pattern.compile(Pattern.quote("(0)"));
    private static final Pattern phoneSeparators = Pattern.compile("[-()\\p{Space}/]");


    /**
     * Splits "label|uri" at the first '|', but only when text lies on both sides; otherwise the
     * whole link is both label and URI. For example, "Intro|a.mp3" gives label "Intro" and URI
     * "a.mp3", while "|a.mp3" and "Intro|" are kept whole.
     */
    public static ActionSpan audio(String link) {
        String[] parts = {link, link};
        int sepIndex = link.indexOf('|');
        if (sepIndex > 0 && sepIndex < link.length() - 1) {
            parts[0] = link.substring(0, sepIndex);
            parts[1] = link.substring(sepIndex + 1);
        }
        return new ActionSpan(LinkType.AUDIO, parts[0], parts[1]);
    }

    public static ActionSpan email(String address) {
        return new ActionSpan(LinkType.EMAIL, address, address);
    }

    /**
     * The label keeps the number exactly as written; only the URI is normalized.
     */
    public static ActionSpan phone(String number) {
        return new ActionSpan(LinkType.PHONE, number, ActionSpan.normalizePhone(number));
    }

    public static ActionSpan web(String url) {
        return new ActionSpan(LinkType.WEB, url, url);
    }

    /**
     * Normalizes a phone number to a URI that can be interpreted by Android.
     *
     * @param number the original number
     * @return the normalized version
     */
    private static String normalizePhone(String number) {
        // First drops a trailing run of anything but digits and '#', then every "(0)", then the
        // separators. "(0)" must go before the separators, because removing the parentheses first
        // would leave a stray 0. For example, "+49 (0)30 / 123-45 ext" becomes "+493012345".
        String plus = trailingNonDigits.matcher(number).replaceAll("");
        String noZeroTrunk = zeroTrunk.matcher(plus).replaceAll("");
        return phoneSeparators.matcher(noZeroTrunk).replaceAll("");
    }

    private final LinkType kind;
    private final String label;
    private final Uri uri;
    private LinkListener listener;

    private ActionSpan(LinkType kind, String label, String uri) {
        this.kind = kind;
        this.label = label;
        // The URI is built and parsed once here; the label stays as given.
        this.uri = Uri.parse(toUri(kind, uri));
        this.listener = null;
    }

    private boolean startsWithAny(String uri, String... prefixes) {
        String lcUri = uri.toLowerCase(Locale.US);
        for (String prefix : prefixes) {
            if (lcUri.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates the final version of a URI string.
     *
     * @param kind  the type of the URI to create
     * @param uri   the original URI
     * @return the created URI string
     */
    private String toUri(LinkType kind, String uri) {
        switch (kind) {
            case WEB:
                return startsWithAny(uri, "http://", "https://") ? uri : "http://" + uri;
            case EMAIL:
                return startsWithAny(uri, "mailto:") ? uri : "mailto:" + uri;
            case PHONE:
                return startsWithAny(uri, "tel:") ? uri : "tel:" + uri;
            default:
                return uri;
        }
    }

    public String getLabel() {
        return label;
    }

    public LinkType getKind() {
        return kind;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Defines the listener for the links in the text.
     *
     * @param listener the listener or <code>null</code> to not notify anybody
     */
    public void setListener(LinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // The field is read once, so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        LinkListener listener = this.listener;
        if (listener != null) {
            listener.onLinkClicked(this);
        }
    }

}
