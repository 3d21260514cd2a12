package de.valrovik.lib.ui;

import android.net.Uri;

public class UriListenerRelay implements ActiveTextView.OnLinkListener {

    private UriListener listener;

    @Override
    public void onAudio(Uri uri) {
        if (listener != null) {
            listener.onUriClick(uri);
        }
    }

    @Override
    public void onPhone(Uri uri) {
        if (listener != null) {
            listener.onUriLongClick(uri);
        }
    }

    @Override
    public void onEmail(Uri uri) {
        if (listener != null) {
            listener.onUriDrag(uri);
        }
    }

    @Override
    public void onWeb(Uri uri) {
        if (listener != null) {
            listener.onUriDismiss(uri);
        }
    }

    public void setListener(UriListener l) {listener = l;}

    /* listener for events forwarded from the link listener */
    public interface UriListener {
        void onUriClick(Uri uri);
        void onUriLongClick(Uri uri);
        void onUriDrag(Uri uri);
        void onUriDismiss(Uri uri);
    }
}
