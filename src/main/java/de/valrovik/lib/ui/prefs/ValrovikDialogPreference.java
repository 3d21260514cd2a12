/*
 * Dialog preference base for the POI and volume dialogs. After the standard binding it sets the
 * title text to 18 and the summary to 16 scaled pixels.
 */
package de.valrovik.lib.ui.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

class ValrovikDialogPreference extends DialogPreference {
    public ValrovikDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValrovikDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // setTextSize with a float uses scaled pixels, so these sizes follow the user's font
        // scale.
        TextView textView = view.findViewById(android.R.id.title);
        textView.setTextSize(18);
        textView = view.findViewById(android.R.id.summary);
        textView.setTextSize(16);
    }
}
