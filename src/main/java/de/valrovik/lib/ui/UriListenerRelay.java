/*
 * Forwards each link event of an ActiveTextView link listener, by link type, to the single
 * UriListener set here; events that arrive while no listener is set are dropped.
 */
package de.valrovik.lib.ui;

import android.net.Uri;

public class UriListenerRelay implements ActiveTextView.OnLinkListener {

    private UriListener listener;

    @Override
    public void onAudio(Uri uri) {
        if (listener != null) {
            listener.onAudioUri(uri);
        }
    }

    @Override
    public void onPhone(Uri uri) {
        if (listener != null) {
            listener.onPhoneUri(uri);
        }
    }

    @Override
    public void onEmail(Uri uri) {
        if (listener != null) {
            listener.onEmailUri(uri);
        }
    }

    @Override
    public void onWeb(Uri uri) {
        if (listener != null) {
            listener.onWebUri(uri);
        }
    }

    /**
     * Replaces any previous listener; null stops forwarding.
     */
    public void setListener(UriListener l) {listener = l;}

    /* listener for events forwarded from the link listener */
    public interface UriListener {
        void onAudioUri(Uri uri);
        void onPhoneUri(Uri uri);
        void onEmailUri(Uri uri);
        void onWebUri(Uri uri);
    }
}
