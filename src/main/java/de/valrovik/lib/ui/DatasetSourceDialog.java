/*
 * Presents a list of dataset sources for the host activity to pick from, and reports the choice
 * through a callback interface that the host must implement. On attach, the dialog casts its
 * context to that interface and calls onAttached, so the host can hand over the list through
 * setSources before onCreateDialog reads it. With exactly one source the dialog adds OK and Cancel
 * buttons and can be dismissed. With any other count it has no buttons and cannot be cancelled.
 * Each row shows file name, size, modification time and location, filled in by an inner adapter
 * over the same list.
 */
package de.valrovik.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import app.update.entry.Payload;

import de.valrovik.lib.FormatUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatasetSourceDialog extends DialogFragment {

    private final static String TAG = DatasetSourceDialog.class.getSimpleName();
    /**
     * Host activity cast in onAttach; every button and row handler reports through it.
     */
    private DatasetSourceDialogListener listener;
    /**
     * Supplied by the host through setSources; must be non-null by the time onCreateDialog runs,
     * since its size is read there.
     */
    private List<Payload> sources;

    /* interface for the host activity */
    public interface DatasetSourceDialogListener {
        void onAttached(DatasetSourceDialog sourceDialog);
        void onSourceSelected(Payload source);
        void onSelectionCancelled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /* retrieve the listener that hosts the dialog */
        try {
            // A context that does not implement the interface fails this cast; the error is logged
            // and rethrown, so attaching fails at once rather than at the first click.
            listener = (DatasetSourceDialogListener) context;
            // Called right after the cast so the host can call setSources on this instance before
            // the dialog is built.
            listener.onAttached(this);
        }
        catch (ClassCastException ex) {
            Log.e(TAG, "onAttach caught " + ex, ex);
            throw new ClassCastException(
                context.toString() + " must implement OnSelectionListener"
            );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A single source needs explicit confirmation: OK reports sources.get(0), the same item a
        // tap on the only row reports, and Cancel calls onSelectionCancelled.
        if (sources.size() == 1) {
            /* confirmation required */
            DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSourceSelected(sources.get(0));
                        dialog.dismiss();
                    }
                };
            DialogInterface.OnClickListener cancelListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelectionCancelled();
                        dialog.dismiss();
                    }
                };
            setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, okListener)
                   .setNegativeButton(android.R.string.cancel, cancelListener);
        }
        else {
            // Otherwise back and outside taps are disabled, so the dialog closes only through a
            // row tap.
            setCancelable(false);
        }

        /* adapter for the selection list */
        DatasetSourceAdapter adapter = new DatasetSourceAdapter(activity, sources);
        // The tapped position indexes the list directly, so position 2 reports sources.get(2); the
        // dialog is then dismissed.
        DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    listener.onSourceSelected(sources.get(which));
                    dialog.dismiss();
                }
        };

        /* create and return the instance */
        return builder.setCancelable(isCancelable())
            .setTitle(StringResources.titleDataset)
            .setSingleChoiceItems(adapter, -1, listListener)
            .create();
    }

    public void setSources(List<Payload> sources) {
        Log.i(TAG, "setData [self: " + this + "]");
        this.sources = sources;
    }

    /**
     * Adapter that formats each Payload into one row; it keeps its own reference to the list
     * passed in, which is the dialog's sources.
     */
    private class DatasetSourceAdapter extends BaseAdapter {

        private final Context context;
        private final DateFormat dateFormat;
        private final Locale locale;
        private final List<Payload> sources;

        /**
         * Fills the four text views of one row; size and date fall back to the unknown-value
         * string when the payload lacks them.
         */
        private View bindRow(View row, Payload source) {
            TextView txtName = row.findViewById(IdRes.valueName),
                txtDate = row.findViewById(IdRes.valueDate),
                txtSize = row.findViewById(IdRes.valueSize),
                txtLocation = row.findViewById(IdRes.valueLocation);
            // Only the last path segment is shown as the name, e.g. /sdcard/maps/region.dat shows
            // region.dat.
            String name = new File(source.getPath()).getName();

            txtName.setText(name);
            if (source.hasLength()) {
                txtSize.setText(FormatUtils.formatFileSize(source.getLength(), locale));
            }
            else {
                txtSize.setText(StringResources.valueUnknown);
            }
            if (source.hasLastModified()) {
                txtDate.setText(dateFormat.format(new Date(source.getLastModified())));
            }
            else {
                txtDate.setText(StringResources.valueUnknown);
            }
            // Network sources show a fixed label; any other origin shows the parent directory of
            // the path, e.g. /sdcard/maps for /sdcard/maps/region.dat.
            if (source.getOrigin() == Payload.Origin.Network) {
                txtLocation.setText(StringResources.valueNetwork);
            }
            else {
                File f = new File(source.getPath());
                txtLocation.setText(f.getParent());
            }
            return row;
        }

        public DatasetSourceAdapter(Context context, List<Payload> sources) {
            this.context = context;
            // Locale and date format are built once per adapter, not per row; dates use that
            // locale's medium date and medium time style.
            locale = FormatUtils.getLocale(context.getResources());
            dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.MEDIUM,
                locale
            );
            this.sources = sources;
        }

        @Override
        public int getCount() {
            return DatasetSourceDialog.this.sources.size();
        }

        @Override
        public Object getItem(int position) {
            return DatasetSourceDialog.this.sources.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one, and a new row is inflated only
            // otherwise; bindRow overwrites every field, so no text from a previous item remains.
            View result = convertView;
            if (result == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                );
                result = vi.inflate(LayoutRes.row_dataset_source, parent, false);
            }
            bindRow(result, sources.get(position));
            return result;
        }
    }
}
