/*
 * Builds a list of program, dataset, content and software-licence information from build version
 * data, app info fields and string resources. onViewCreated points the link relay at an intent
 * navigator and calls the injector with this fragment before appInfo and buildTag are read. It
 * then collects Row objects in display order and hands them to InfoListAdapter. Each Row carries
 * its own layout and view-type number; the adapter inflates or reuses a view, and the row fills
 * it. All link-bearing rows share one UriListenerRelay, so a tap in any row goes to the same
 * navigator.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.lib.AppInfo;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.IntentNavigator;
import de.valrovik.lib.ui.UriListenerRelay;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.BuildVersionSource;
import de.valrovik.lib.version.LicenceInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows program, dataset and licence information.
 */
public class InfoFragment extends Fragment {
    /**
     * Package-visible and not assigned in this class; it must be set by the time onViewCreated
     * checks for a sponsor, after the injector call, or that check throws a NullPointerException.
     */
    AppInfo appInfo;
    /**
     * Package-visible and not assigned here; onViewCreated passes it to buildVersion after the
     * injector call.
     */
    String buildTag;

    /**
     * Created with the fragment so every row can hold the same relay; its listener is only set
     * once onViewCreated has an activity for IntentNavigator.
     */
    private final UriListenerRelay linkHandler = new UriListenerRelay();
    private IntentNavigator intentNavigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init link navigation
        intentNavigator = new IntentNavigator(getActivity());
        linkHandler.setListener(intentNavigator);
        // Must run before appInfo and buildTag are used below; moving it later would make those
        // reads see unset fields.
        AppHolders.getInjector().injectInfoFragment(this);

        // Version and licence information
        final DateFormat df = getDateFormat();
        final BuildVersionSource vs = JNIGlue.getInstance();
        final BuildVersion versionInfo = vs.buildVersion(buildTag);
        // The licence array drives one LicenceRow per entry further down.
        final LicenceInfo[] licences = vs.licenceInfos();


        // Generate list of rows according to info detail and settings.
        List<Row> rows = new ArrayList<>();

        // Program
        rows.add(new HeaderRow(getString(StringResources.titleProgram)));
        rows.add(new ProgramRow(df, versionInfo));
        if (appInfo.hasSponsor()) {
            rows.add(new LinkRow(getString(StringResources.titleSponsor), appInfo.getSponsor(), linkHandler));
        }
        rows.add(new LinkRow(getString(StringResources.titlePrivacyPolicy), getString(StringResources.linkPrivacyPolicy), linkHandler));

        // Map content
        rows.add(new HeaderRow(getString(StringResources.titleDataset)));
        // The dataset version line is hidden whenever the program build is a release, the same
        // flag that hides branch and build time in ProgramRow.
        rows.add(new DatasetRow(df, versionInfo.isRelease()));

        // Content licences
        rows.add(new HeaderRow(getString(StringResources.titleContent)));
        rows.add(new LinkRow(getString(StringResources.titleMapData), getString(StringResources.osmCopyright), linkHandler));
        if (appInfo.hasSpecialContent()) {
            rows.add(new LinkRow(getString(StringResources.titleSpecialContent), appInfo.getSpecialContent(), linkHandler));
        }
        rows.add(new LinkRow(getString(StringResources.titleDataProcessing), getString(StringResources.contactValroVik), linkHandler));

        // Software licences
        rows.add(new HeaderRow(getString(StringResources.titleLicences)));
        // The licence-less row shows the map-data licence and is always first in this section; if
        // licences is empty, it is the only row here.
        rows.add(new LicenceRow(linkHandler));
        for (int i = 0; i < licences.length; i++) {
            rows.add(new LicenceRow(licences[i], linkHandler));
        }


        // The list is looked up in the activity's view hierarchy rather than in the fragment's own
        // view.
        final ListView infoList = getActivity().findViewById(IdRes.list);
        final InfoListAdapter infoListAdapter = new InfoListAdapter(getActivity(), rows);
        infoList.setAdapter(infoListAdapter);

    }

    /**
     * Gets a date format suitable for date/time display.
     *
     * @return date format.
     */
    private DateFormat getDateFormat() {
        final Resources resources = getResources();
        final Locale locale = FormatUtils.getLocale(resources);

        // Medium-length date and long time, both in the locale FormatUtils takes from the
        // resources; ProgramRow and DatasetRow share this one instance.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, locale);
    }

    /**
     * Base class for info rows that hold information from view elements of layouts.
     */
    private static abstract class Row {

        /**
         * Layout inflated for this row when the list has no view to reuse.
         */
        private final int layoutId;
        /**
         * View-type number used by the adapter; it must lie from 0 to 4, because InfoListAdapter
         * reports five view types and ListView only recycles views between rows of the same type.
         */
        private final int type;

        public Row(int type, int layoutId) {
            this.type = type;
            this.layoutId = layoutId;
        }

        /**
         * ListView only hands back a convertView of this row's view type, so a reused view already
         * has the matching layout. bindView runs on both new and reused views, so a recycled view
         * never keeps another row's text.
         */
        public View inflateRow(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
            }
            bindView(convertView);
            return convertView;
        }

        public int getViewType() {
            return type;
        }

        /**
         * Fill the views of the row layout.
         *
         * @param view row view.
         */
        protected abstract void bindView(View view);

        /**
         * Find text view with id in a view.
         *
         * @param view view to search in.
         * @param id   id to find.
         * @return TextView with the id.
         */
        protected TextView findTextView(View view, int id) {
            return view.findViewById(id);
        }

        /**
         * Find active text view with id in a view.
         *
         * @param view view to search in.
         * @param id   id to find.
         * @return ActiveTextView with the id.
         */
        protected ActiveTextView findActiveTextView(View view, int id) {
            return view.findViewById(id);
        }
    }

    private static class HeaderRow extends Row {
        private final String title;

        public HeaderRow(String title) {
            // Type 0 is used only by header rows.
            super(0, LayoutRes.row_versions_header);
            this.title = title;
        }

        @Override
        protected void bindView(View view) {
            findTextView(view, IdRes.header).setText(title);
        }

    }

    private static class ProgramRow extends Row {
        private final BuildVersion version;
        private final DateFormat dateFormat;

        public ProgramRow(DateFormat dateFormat, BuildVersion version) {
            // Type 1 is used only by the program row.
            super(1, LayoutRes.row_versions_program);
            this.dateFormat = dateFormat;
            this.version = version;
        }

        /**
         * Formats the passed date to preferred locale..
         *
         * @param date date to process.
         * @return formatted date.
         */
        private String formatBuilt(String date) {
            // Starts as the raw input, so a string that fails to parse is shown unchanged.
            String formatted = date;
            try {
                // Parses with a fixed pattern and a fixed locale, so parsing does not depend on
                // the device locale; only the output uses the display format.
                final SimpleDateFormat inFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
                final Date built = inFormat.parse(date);
                formatted = dateFormat.format(built);
            } catch (ParseException ex) {
                // Ignore
            }
            return formatted;
        }

        /**
         * Update the views in the row.
         */
        @Override
        protected void bindView(View view) {
            findTextView(view, IdRes.valueVersion).setText(version.getVersion());
            // Release builds show just the version; branch and build-time lines are hidden.
            if (version.isRelease()) {
                // Leave out rows that have no info to show
                view.findViewById(IdRes.rowBranch).setVisibility(View.GONE);
                view.findViewById(IdRes.rowBuilt).setVisibility(View.GONE);
            } else {
                // Date and time are joined with one space to match the "yyyy-MM-dd HH:mm:ss"
                // pattern; if either part has another shape, formatBuilt returns this joined text
                // as it is.
                String built = version.getBuildDate() + " " + version.getBuildTime();
                findTextView(view, IdRes.valueBranch).setText(version.getBranch());
                findTextView(view, IdRes.valueBuilt).setText(formatBuilt(built));
            }
        }
    }

    private static class DatasetRow extends Row {
        private final DateFormat dateFormat;
        private final boolean hideVersion;

        public DatasetRow(DateFormat dateFormat, boolean hideVersion) {
            // Type 2 is used only by the dataset row.
            super(2, LayoutRes.row_versions_dataset);
            this.dateFormat = dateFormat;
            this.hideVersion = hideVersion;
        }

        /**
         * Update the views in the row.
         */
        @Override
        protected void bindView(View view) {
            final TextView vPath = findTextView(view, IdRes.valueDatasetPath);
            final TextView vBuilt = findTextView(view, IdRes.valueDatasetBuilt);
            final TextView vVersion = findTextView(view, IdRes.valueDatasetVersion);
            // Set both ways on every bind, so the row follows hideVersion whatever state the view
            // had before.
            view.findViewById(IdRes.rowDataVersion).setVisibility(hideVersion ? View.GONE : View.VISIBLE);

            final boolean hasDs = DatasetUtils.hasDataset();
            if (hasDs) {
                final long datasetTime = DatasetUtils.getDatasetTime();
                vPath.setText(DatasetUtils.getDatasetPath().getName());
                // A time of zero or below is shown as unknown; a positive value is taken as
                // milliseconds for Date.
                if (datasetTime > 0) {
                    vBuilt.setText(dateFormat.format(new Date(datasetTime)));
                } else {
                    vBuilt.setText(StringResources.valueDatasetVersion_Unknown);
                }
                vVersion.setText(DatasetUtils.getDatasetVersion());
            } else {
                // Without a dataset, all three fields get fixed resource strings and DatasetUtils
                // is asked for nothing else.
                vPath.setText(StringResources.valueDatasetPath_none);
                vBuilt.setText(StringResources.valueDatasetVersion_Unknown);
                vVersion.setText(StringResources.valueDatasetVersion_Unknown);
            }
        }
    }

    private static class LinkRow extends Row {
        private final String title;
        private final String markup;
        private final ActiveTextView.OnLinkListener linkListener;

        public LinkRow(String title, String markup, ActiveTextView.OnLinkListener linkListener) {
            // Shares the licence layout with LicenceRow but uses its own type 4. Its text goes
            // through setMarkedUpText, while LicenceRow uses setAutoLinkText.
            super(4, LayoutRes.row_versions_licence);
            this.title = title;
            this.markup = markup;
            this.linkListener = linkListener;
        }

        @Override
        protected void bindView(View view) {
            findTextView(view, IdRes.valueComponent).setText(title);
            final ActiveTextView vCopyright = findActiveTextView(view, IdRes.valueCopyright);
            vCopyright.setMarkedUpText(markup);
            vCopyright.setOnLinkListener(linkListener);
        }
    }

    private static class LicenceRow extends Row {
        private final LicenceInfo licence;
        private final ActiveTextView.OnLinkListener linkListener;

        public LicenceRow(ActiveTextView.OnLinkListener linkListener) {
            // A null licence makes bindView show the dataset title and the map-data licence
            // instead of a project.
            this(null, linkListener);
        }

        public LicenceRow(LicenceInfo licence, ActiveTextView.OnLinkListener linkListener) {
            // Type 3 covers both the dataset licence row and the project licence rows.
            super(3, LayoutRes.row_versions_licence);
            this.linkListener = linkListener;
            this.licence = licence;
        }

        /**
         * Update the views in the row.
         */
        @Override
        public void bindView(View view) {
            final TextView vComponent = findTextView(view, IdRes.valueComponent);
            final ActiveTextView vCopyright = findActiveTextView(view, IdRes.valueCopyright);
            final Context context = view.getContext();
            String copyrightText;
            if (licence == null) {
                vComponent.setText(StringResources.titleDataset);
                copyrightText = context.getString(StringResources.copyright, context.getString(StringResources.osmCopyright), context.getString(StringResources.osmLicence));
            } else {
                vComponent.setText(licence.getProjectName() + " " + licence.getProjectUrl());
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < licence.getLicenceCount(); i++) {
                    if (i > 0) {
                        s.append('\n');
                    }
                    s.append(context.getString(StringResources.copyright, licence.getLicenceName(i), licence.getLicenceUrl(i)));
                }
                copyrightText = s.toString();
            }
            vCopyright.setAutoLinkText(copyrightText);
            vCopyright.setOnLinkListener(linkListener);
        }
    }

    private static class InfoListAdapter extends ArrayAdapter<Row> {
        private final LayoutInflater inflater;

        public InfoListAdapter(Context context, List<Row> items) {
            // The resource id 0 is never used, because getView is overridden and each row inflates
            // its own layout.
            super(context, 0, items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Five matches the distinct type numbers 0 to 4 given by the row classes; a new row
            // type with number 5 or higher needs this count raised.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row choice and binding are both left to the row, so the adapter holds no per-type
            // logic.
            Row item = getItem(position);
            return item.inflateRow(inflater, convertView, parent);
        }
    }
}
