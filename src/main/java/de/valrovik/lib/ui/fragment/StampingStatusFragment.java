/*
 * Shows the stamps the user has collected and how many are still missing, and lets a completed set
 * be redeemed by scanning a tourist-information NFC tag. onCreate reads the child-mode preference,
 * collects the redeemable tags and checks whether any of them was already recorded. onViewCreated
 * builds the list and status text and may log coupon completion. The redeem button starts NFC
 * reading. A scanned tag arrives either through the dialog callback or through the StampViewModel
 * live tag observed from onResume, and both paths end in onTagScanned.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import de.valrovik.guide.lappwald.bikern.R;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.info.PoiInfo;
import de.valrovik.lib.info.PoiRepository;
import de.valrovik.lib.stamp.StampDialogs;
import de.valrovik.lib.stamp.StampViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StampingStatusFragment extends Fragment {
    private TextView summaryView, messageView;
    private View imageView;
    private ListView resultsList;
    private Button redeemButton;
    /**
     * Becomes true once any redeem tag is recorded. It switches a complete set to the submitted
     * state and suppresses the completion log.
     */
    private boolean hasRecordedTag;
    private ArrayList<String> redeemTags;
    /**
     * In child mode only POIs with a children's stamp count toward the totals.
     */
    private boolean childMode;
    private int totalStamps, stampedCount;
    private ArrayList<PoiInfo> stamps;
    /**
     * Static so the flag outlives a fragment instance recreated after a configuration change; the
     * next onViewCreated consumes it.
     */
    private static boolean configChanged;

    private StampViewModel viewModel;

    public StampingStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Redeem tags are the NFC tags of tourist-info POIs that have NFC, and onTagScanned accepts
     * only these.
     */
    private void loadRedeemTags() {
        redeemTags = new ArrayList<>();
        final Set<PoiInfo> touristInfos = PoiRepository.getInstance().findMatching(p -> p.isTouristInfo() && p.hasNfc());
        for (PoiInfo p : touristInfos) {
            redeemTags.add(p.getNfcTag());
        }
    }

    private void requestRedeem() {
        viewModel.setNfcReading(true);
        int mode = 1;
        // The dialog is told whether NFC is unavailable. Its callback feeds the same handler as
        // the observed live tag.
        StampDialogs.getInstance().showStampDialog(getActivity(), mode, viewModel.isNfcUnavailable(), (s) -> onTagScanned(s));
    }

    private void onTagScanned(String tagToReceive) {
        // A null tag is ignored.
        if (tagToReceive == null) {
            return;
        }
        // Reading stops and the dialog closes before any result is shown, whether or not the tag
        // matches.
        viewModel.setStampTag(null);
        viewModel.setNfcReading(false);
        StampDialogs.getInstance().dismiss();
        if (redeemTags.contains(tagToReceive)) {
            StampDialogs.getInstance().showStampResult(getActivity(), true);
            // Recording the tag and setting hasRecordedTag lets updateStatusText switch to the
            // submitted state at once.
            JNIGlue.getInstance().markRecordedTag(tagToReceive);
            hasRecordedTag = true;
            // update the view
            updateStatusText();

        } else {
            StampDialogs.getInstance().showStampResult(getActivity(), false);
        }
    }

    private void buildStampList() {
        // Only selected POIs with a tag are counted, and the recorded ones become rows. Take 5
        // such POIs, 3 with a children's stamp (2 of them recorded), plus 1 other recorded POI.
        // Child mode then gives 2 of 3, and normal mode gives 3 of 5.
        stamps = new ArrayList<>();
        final Set<PoiInfo> infopoints = PoiRepository.getInstance().findMatching(p -> p.isSelected() && p.hasAnyTag());
        int stampableCount = 0, recordedCount = 0;
        for (PoiInfo p : infopoints) {
            final boolean stampable = p.hasChildStamp();
            final boolean recorded = p.isRecorded();
            if (stampable) {
                stampableCount++;
                if (recorded) {
                    recordedCount++;
                }
            }
            if (recorded) {
                stamps.add(p);
            }
        }
        // Rows are ordered by description text.
        Collections.sort(stamps, (a, b) -> a.getDescription().compareTo(b.getDescription()));
        if (childMode) {
            totalStamps = stampableCount;
            stampedCount = recordedCount;
        } else {
            totalStamps = infopoints.size();
            stampedCount = stamps.size();
        }
        resultsList.setAdapter(new StampAdapter(getContext(), R.layout.row_stamp_result_infopoint, stamps));
    }

    private void updateStatusText() {

        // With nothing to collect, the views keep their layout defaults and the redeem button is
        // left untouched.
        if (totalStamps == 0) {
            // no stamps to report
            return;
        }
        // Zero or fewer missing means the set is complete.
        final int missingStampCount = totalStamps - stampedCount;
        if (missingStampCount > 1) {
            summaryView.setText(getString(R.string.stampStatusMultipleMissing, missingStampCount));
            messageView.setText(R.string.stampStatusDescription);
        } else if (missingStampCount == 1) {
            summaryView.setText(getString(R.string.stampStatusOneMissing));
            messageView.setText(R.string.stampStatusDescription);
        } else {
            // collected full coupon
            if (hasRecordedTag) {
                summaryView.setText(getString(R.string.stampStatusSubmitted));
                messageView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            } else {
                summaryView.setText(getString(R.string.stampStatusComplete));
                messageView.setText(R.string.stampStatusCompleteDescription);
                redeemButton.setVisibility(View.VISIBLE);
                // Returns early so the redeem button stays visible; every other branch hides it
                // below.
                return;

            }
        }
        redeemButton.setVisibility(View.GONE);
    }

    /**
     * Stops at the first recorded redeem tag. With no redeem tags the flag stays false.
     */
    private void refreshRecordedFlag() {
        JNIGlue glue = JNIGlue.getInstance();
        hasRecordedTag = false;
        for (String t : redeemTags) {
            hasRecordedTag = glue.isTagRecorded(t);
            if (hasRecordedTag) {
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // prevent reporting a completed stamping set after layout change
        configChanged = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        final String keyChild = getString(R.string.keyChild);
        childMode = preferences.getBoolean(keyChild, false);

        loadRedeemTags();
        refreshRecordedFlag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stampstatus, container, false);
    }

    @Override
    public void onPause() {
        // The dialog is dismissed and NFC reading stopped before super, so a pending scan does not
        // outlive the visible screen.
        StampDialogs.getInstance().dismiss();
        viewModel.setNfcReading(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking observers on the live tag.
        viewModel.getStampTagLive().removeObservers(StampingStatusFragment.this);
        viewModel.getStampTagLive().observe(StampingStatusFragment.this, (s) -> onTagScanned(s));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // Scoped to the activity, so the view model outlives this fragment's view.
        viewModel = new ViewModelProvider(activity).get(StampViewModel.class);

        resultsList = view.findViewById(R.id.stamp_results_list);
        summaryView = view.findViewById(R.id.stamp_status_summary);
        messageView = view.findViewById(R.id.stamp_status_message);
        imageView = view.findViewById(R.id.stamp_status_image);
        redeemButton = view.findViewById(R.id.redeem_stamps_button);
        redeemButton.setOnClickListener((v) -> requestRedeem());

        // buildStampList sets the totals that updateStatusText and the completion check below
        // depend on.
        buildStampList();
        updateStatusText();

        // Without this flag, the screen recreated after a configuration change would log the same
        // completion again; the flag is consumed once.
        if (configChanged) {
            configChanged = false;
        } else {
            // Logs only a complete set that has not yet been redeemed.
            if (totalStamps > 0 && stampedCount == totalStamps && !hasRecordedTag) {
                AppHolders.getAppHolder().getAnalyticsHelper().logCouponCompleted();
            }
        }
    }

    /**
     * Every row is a recorded stamp, so the status icon is always the marked one.
     */
    private class StampAdapter extends ArrayAdapter<PoiInfo> {
        public StampAdapter(@NonNull Context context, int resource, @NonNull List<PoiInfo> objects) {
            super(context, resource, objects);
        }

        private void bindForChild(ImageView forChild, PoiInfo stamp) {
            if (forChild == null) {
                return;
            }

            // The children's stamp shows only for a selected POI that has one.
            if (stamp.isSelected() && stamp.hasChildStamp()) {
                forChild.setVisibility(View.VISIBLE);
                forChild.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stamp_children, null));
            } else {
                forChild.setVisibility(View.GONE);
            }
        }

        private void bindStampStatus(ImageView view) {
            if (view == null) {
                return;
            }
            int resId = R.drawable.ic_stamp_marked;
            view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
        }

        private void bindPhoto(ImageView photo, PoiInfo info) {
            if (photo == null) {
                return;
            }

            Bitmap bitmap = info.getIcon();
            if (bitmap != null) {
                photo.setVisibility(View.VISIBLE);
                photo.setImageBitmap(bitmap);
            } else {
                photo.setVisibility(View.GONE);
            }
        }

        private void setTextOrHide(TextView item, String text) {
            if (item == null) {
                return;
            }
            item.setText(text);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.row_stamp_result_infopoint, parent, false);
            }

            // Reads from the outer stamps list, which is the same list handed to the adapter.
            PoiInfo stamp = stamps.get(position);
            bindStampStatus(result.findViewById(R.id.stampStatus));
            bindForChild(result.findViewById(R.id.forChild), stamp);
            bindPhoto(result.findViewById(R.id.resultPhoto), stamp);
            setTextOrHide(result.findViewById(R.id.resultName), stamp.getName());
            setTextOrHide(result.findViewById(R.id.resultInfo), stamp.getDescription());
            return result;
        }
    }
}
