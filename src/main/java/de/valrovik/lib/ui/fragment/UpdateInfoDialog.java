package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.nav.StringResources;
import app.update.status.Progress;
import app.update.status.Status;

import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.app.AppHolders;

import java.util.Locale;

/**
 * Tells the user about a failed update, or that a downloaded map update is
 * installed once the app restarts.
 */
public class UpdateInfoDialog extends DialogFragment {

    private static final String ARG_MODULE = "module";
    private static final String ARG_STATE = "state";
    private static final String ARG_REASON = "reason";
    private static final String ARG_SIZE = "size";

    /**
     * Sets what the dialog reports; kept in the arguments, so that it outlives
     * a configuration change.
     * @param module the update module (1 = app, 2 = map)
     * @param status the status of the update
     * @param info the result of the last update check
     */
    public void setup(int module, Status status, Progress info) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODULE, module);
        args.putSerializable(ARG_STATE, status.getState());
        args.putSerializable(ARG_REASON, status.getReason());
        args.putLong(ARG_SIZE, info != null && info.isTotalKnown() ? info.getTotal() : -1);
        setArguments(args);
    }

    /**
     * @return the message for the status of the update.
     */
    private int getMessage(Status status) {
        switch (status.getState()) {
            case DownloadFailure:
                switch (status.getReason()) {
                    case NoUpdate:
                        return StringResources.infoDownloadFailedNoUpdate;
                    case Network:
                        return StringResources.infoDownloadFailedNetwork;
                    case NoSpace:
                        return StringResources.infoDownloadFailedNoSpace;
                    default:
                        return StringResources.infoDownloadFailed;
                }
            case DownloadCancelled:
                return StringResources.infoDownloadCancelled;
            case VerificationFailure:
                return StringResources.infoVerificationFailed;
            case InstallationFailure:
                switch (status.getReason()) {
                    case NoUpdate:
                        return StringResources.infoInstallationFailedNoUpdate;
                    case NoSpace:
                        return StringResources.infoInstallationFailedNoSpace;
                    default:
                        return StringResources.infoInstallationFailed;
                }
            case InstallationCancelled:
                return StringResources.infoInstallationCancelled;
            default:
                return StringResources.infoRestartForMapUpdate;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Bundle args = getArguments();
        Status status = new Status((Status.State) args.getSerializable(ARG_STATE),
                (Status.Reason) args.getSerializable(ARG_REASON));
        String message = activity.getString(getMessage(status));
        long size = args.getLong(ARG_SIZE);

        if (size >= 0) {
            Locale locale = activity.getResources().getConfiguration().locale;
            message += "\n" + activity.getString(StringResources.labelDownloadSize)
                    + " " + FormatUtils.formatFileSize(size, locale);
        }
        final int module = args.getInt(ARG_MODULE);
        if (status.isFailed()) {
            /* the failed update is done with; it may be tried again */
            DialogInterface.OnClickListener doneListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHolders.getAppHolder().getSettingsStore().markDone(module);
                    }
                };
            builder.setPositiveButton(android.R.string.ok, doneListener);
        } else {
            /* the map update is installed at the next start */
            DialogInterface.OnClickListener restartListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHolders.getAppHolder().shutdown();
                    }
                };
            builder.setPositiveButton(StringResources.actionRestartNow, restartListener)
                   .setNegativeButton(android.R.string.cancel, null);
        }
        return builder.setTitle(module == 1 ? StringResources.titleAppUpdate : StringResources.titleMapUpdate)
            .setMessage(message)
            .create();
    }
}
