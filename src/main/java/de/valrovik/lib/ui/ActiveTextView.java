package de.valrovik.lib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.info.ActionSpan;
import de.valrovik.lib.info.HtmlTagHandler;

import java.util.List;

/**
 * A text view whose links report their clicks to an {@link OnLinkListener}.
 */
public class ActiveTextView extends AppCompatTextView implements ActionSpan.LinkListener {
    private OnLinkListener linkListener;

    public ActiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows HTML markup whose web, email, phone and audio tags become links.
     */
    public void setMarkedUpText(String markup) {
        setText(FormatUtils.fromHtmlCompat(markup, null, new HtmlTagHandler(null)));
    }

    /**
     * Shows plain text whose web and email addresses become links.
     */
    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            String label = text.substring(start, end);
            ActionSpan action = span.getURL().startsWith("mailto:")
                    ? ActionSpan.email(label)
                    : ActionSpan.web(label);
            spannable.removeSpan(span);
            spannable.setSpan(action, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

    public void setOnLinkListener(OnLinkListener listener) {
        linkListener = listener;
        setMovementMethod(listener == null ? null : SpanLinkMovementMethod.create(getContext(), this));
    }

    @Override
    public void onLinkClicked(ActionSpan span) {
        OnLinkListener listener = linkListener;
        if (listener == null) {
            return;
        }
        switch (span.getKind()) {
            case AUDIO:
                listener.onAudio(span.getUri());
                break;
            case PHONE:
                listener.onPhone(span.getUri());
                break;
            case EMAIL:
                listener.onEmail(span.getUri());
                break;
            default:
                listener.onWeb(span.getUri());
                break;
        }
    }

    @Override
    public void onLinksFound(final List<ActionSpan> links) {
        String[] labels = new String[links.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = links.get(i).getLabel();
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, which) -> onLinkClicked(links.get(which)))
                .show();
    }

    /* listener for the links the user clicks */
    public interface OnLinkListener {
        void onAudio(Uri uri);
        void onPhone(Uri uri);
        void onEmail(Uri uri);
        void onWeb(Uri uri);
    }
}
