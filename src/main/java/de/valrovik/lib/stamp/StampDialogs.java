/*
 * Builds the stamping dialogs from one shared instance. The dialog field holds the last stamp,
 * manual-entry or infostation dialog so dismiss can close it and so showStampDialog and
 * showCloseToInfostation skip opening while one is showing; the result dialogs are not kept there.
 * Integer mode 1 selects the status-alert texts in every resource lookup, other values the default
 * NFC or stamp texts. Entered or preset tags reach callers through InputListener, confirmations
 * through ConfirmListener.
 */
package de.valrovik.lib.stamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.nav.DrawableRes;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.lib.info.Poi;

public class StampDialogs {
    private static final StampDialogs instance = new StampDialogs();
    /**
     * Replaced by each tracked show call and cleared by dismiss.
     */
    private AlertDialog dialog;

    private int getMessageRes(int mode) {
        switch (mode) {
            case 1:
                return StringResources.stampStatusAlertTextEnter;

            default:
                return StringResources.stampNFCManualAlertDescription;
        }
    }

    private int getStampTitleRes(int mode) {
        switch (mode) {
            case 1:
                return StringResources.stampStatusAlertTitle;

            default:
                return StringResources.stampTitle;
        }
    }

    public static StampDialogs getInstance() {
        return instance;
    }

    private int getButtonRes(int mode) {
        switch (mode) {
            case 1:
                return StringResources.stampStatusAlertButtonEnter;

            default:
                return StringResources.stampNFCManualButtonTitle;
        }
    }

    @NonNull
    private String buildMessage(Activity activity, int mode, boolean nfcUnavailable) {
        String message;
        switch (mode) {
            case 1:
                message = activity.getString(StringResources.stampStatusAlertTextNFC);
                break;

            case 0:
                message = activity.getString(StringResources.stampMessageStamping)
                        + "\n\n"
                        + activity
                        .getString(StringResources.stampMessageManually);
                // Replaces, not appends to, the stamping text.
                if (nfcUnavailable) {
                    message = activity
                            .getString(StringResources.stampMessageNFCNotAvailable);
                }
                message = activity
                        .getString(StringResources.stampMessageCloseToInfostation)
                        + "\n\n" + message;
                break;

            default:
                message = "";
                break;
        }
        return message;
    }

    private int getInfostationTitleRes(int mode) {
        switch (mode) {
            case 1:
                return StringResources.stampStatusAlertTitle;

            default:
                return StringResources.stampTitleInfostation;
        }
    }

    private int getTagPrefixRes(int mode) {
        switch (mode) {
            case 1:
                return StringResources.stampRedeemTagPrefix;

            default:
                return StringResources.stampNFCTagPrefix;
        }
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even if the dialog was already closed, so the showing check in the show
            // methods starts fresh.
            dialog = null;
        }
    }

    private void showManualDialog(Activity activity, int mode,
                                  final InputListener listener) {
        int messageRes = getMessageRes(mode);
        int titleRes = getStampTitleRes(mode);
        final int tagPrefixRes = getTagPrefixRes(mode);
        View view = View.inflate(activity,
                LayoutRes.dialog_stamp_manually, null);
        final EditText input = (EditText) view
                .findViewById(IdRes.stamp_input);
        // Letters are upper-cased and input is cut to four characters before the prefix is added.
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(4)});
        TextView label = (TextView) view
                .findViewById(IdRes.stamp_input_label);
        label.setText(tagPrefixRes);
        dialog = new AlertDialog.Builder(activity).setTitle(titleRes)
                .setMessage(messageRes).setView(view)
                .setIcon(DrawableRes.ic_dialog_stamp)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> listener
                                .onInput(activity.getString(tagPrefixRes)
                                        + input.getText().toString()))
                .create();
        dialog.show();
        // The keyboard request is posted to the view's queue so it runs after focus settles; it
        // fires on any focus change, including loss.
        input.setOnFocusChangeListener((v, hasFocus) -> input.post(() -> {
            InputMethodManager mgr = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }));
        // Focus is requested 100 ms after show, once the focus listener is in place, so that
        // listener opens the keyboard.
        input.postDelayed(() -> input.requestFocus(), 100);
    }

    public void showStampResult(FragmentActivity activity, boolean valid) {
        // Accepted text by default, invalid text when valid is false; this dialog is not stored in
        // the dialog field.
        int messageRes = StringResources.stampStatusTVBCodeAcceptedDescription;
        if (!valid) {
            messageRes = StringResources.stampStatusTVBCodeInvalidDescription;
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringResources.stampStatusAlertTitle)
                .setMessage(messageRes)
                .setIcon(DrawableRes.ic_dialog_stamp)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showCloseToInfostation(Activity activity, Poi target,
                                       final InputListener listener) {
        // Skips opening while a tracked dialog is visible, so repeated calls do not stack dialogs.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Non-cancelable, so it stays until the stamp button, which passes the target's stamp tag,
        // or dismiss() closes it.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(StringResources.stampTitleInfostation)
                .setMessage(StringResources.stampMessageCloseToInfostation)
                .setIcon(DrawableRes.ic_dialog_stamp)
                .setCancelable(false)
                .setPositiveButton(StringResources.stampDoStamp,
                        (dialog, which) -> listener.onInput(target.getStampTag()))
                .show();
    }

    public void showStampDialog(Activity activity, int mode,
                                boolean nfcUnavailable, final InputListener listener) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        String message = buildMessage(activity, mode, nfcUnavailable);
        int titleRes = getInfostationTitleRes(mode);
        int buttonRes = getButtonRes(mode);
        // The positive button opens the manual-entry dialog with the same mode and listener, which
        // then becomes the tracked dialog.
        dialog = new AlertDialog.Builder(activity).setTitle(titleRes)
                .setMessage(message).setIcon(DrawableRes.ic_dialog_stamp)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(buttonRes, (dialog, which) -> showManualDialog(activity, mode, listener)).show();
    }

    public AlertDialog showNfcTagResult(FragmentActivity activity,
                                        boolean additionalPOI, final ConfirmListener listener) {
        // Default text says no extra POI matched; with additionalPOI the stored text is shown
        // instead.
        int messageRes = StringResources.stampNFCTagNoSpecialPOICloseForThisNumberDescription;
        if (additionalPOI) {
            messageRes = StringResources.stampNFCTagStoredDescription;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResources.stampTitle)
                .setMessage(messageRes).setIcon(DrawableRes.ic_dialog_stamp)
                .create();
        // OK always closes the dialog but calls onConfirm only when additionalPOI is true;
        // listener is not used otherwise.
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    if (additionalPOI) {
                        listener.onConfirm();
                    }
                });
        // Returns the shown dialog to the caller, since it is not kept in the dialog field.
        return builder.show();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface InputListener {
        void onInput(String value);
    }
}
