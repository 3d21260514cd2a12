/*
 * Shows the current SearchManager results in a list and reacts to a tapped row in one of three
 * ways: it hands an audio link to the map screen, opens the info screen directly, or shows an
 * action dialog whose choice navigates to the map, info or track screens. The owner must call
 * setSearchModel before showResults, which builds a ResultAdapter around the manager's results and
 * the given center. The selected result lives in the SearchManager: onItemClick stores the index,
 * and each navigation helper reads it back from there. The list's scroll state survives pause,
 * resume and recreation. The rows refresh whenever PoiRepository reports changes between onStart
 * and onStop.
 */
package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import de.valrovik.guide.lappwald.bikern.R;
import app.nav.AppNavDirections;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.info.PoiDescriptor;
import de.valrovik.lib.info.PoiRepository;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.DirectionView;

public class SearchResultFragment extends Fragment implements AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener, PoiRepository.ChangeListener {
    /**
     * Row layout inflated by ResultAdapter. Set it with setItemLayoutId before showResults,
     * because the adapter reads it when it builds and inflates rows.
     */
    private int itemLayoutId = R.layout.row_search_result;
    /**
     * Title string passed on to the POI info screen.
     */
    private int titleResId = R.string.title_findPlaces;
    /**
     * These flags are read only after the injector call in onCreate. homePosAvailable gates the
     * set-home-position action, and stampsEnabled gates the stamp icons in each row.
     */
    boolean homePosAvailable, stampsEnabled;
    /**
     * When true, a row tap opens the info screen directly instead of showing the action dialog.
     */
    boolean skipActionDialog;
    /**
     * Keyed by action string id; passed to filterTextArray to choose which entries of
     * R.array.actionOptions appear in the dialog.
     */
    private final SparseBooleanArray actionEnabled = new SparseBooleanArray(3);
    /**
     * Maps each dialog row index to the action string id kept for it. This lets onClick tell which
     * action was picked after some rows were filtered out.
     */
    private final SparseIntArray actionIds = new SparseIntArray();
    /**
     * Assigned in onViewCreated, so the helpers that use it need the view to exist first.
     */
    private NavController navController;

    public SearchResultFragment() {
        // Required empty public constructor
    }

    /**
     * A track result goes through getSelectedTrack instead of being wrapped in a Poi.
     */
    private boolean isTrackResult() {
        final SearchResult result = searchModel.getSelectedResult();
        return result != null && result.getCategory() == SearchResult.CAT_TRACK;
    }

    /**
     * Wraps the selected result as a Poi and opens the map with map command 3.
     */
    private void navigateToSetHomePos() {
        Poi selectedPoi = new Poi(searchModel.getSelectedResult());
        navController.navigate(AppNavDirections.actionMap().setPoi(selectedPoi).setMapCommand(3));
    }

    private void navigateToMap() {
        final Poi selectedPoi = new Poi(searchModel.getSelectedResult());
        navController.navigate(AppNavDirections.actionMap()
                .setPoi(selectedPoi)
                .setMapCommand(2));
    }

    /**
     * Does nothing when no result is selected. Tracks open the track info screen; any other result
     * opens the POI info screen with titleResId as its title.
     */
    private void navigateToInfo() {
        final SearchResult result = searchModel.getSelectedResult();
        if (result != null) {
            if (isTrackResult()) {
                NavHostFragment.findNavController(this).navigate(
                        AppNavDirections.actionTrackinfo(searchModel.getSelectedTrack()));
            } else {
                final Poi selectedPoi = new Poi(result);
                NavHostFragment.findNavController(this).navigate(
                        AppNavDirections.actionPoiinfo(selectedPoi)
                                .setTitleStringId(titleResId));
            }
        }
    }

    /**
     * Looks the list up in the activity's view hierarchy, not in this fragment's own view. It
     * yields null until a layout containing R.id.resultList is attached.
     */
    private ListView getResultListView() {
        return getActivity().findViewById(R.id.resultList);
    }

    /**
     * Checks whether the selected POI is an audio guide point.
     *
     * @return the audio guide flag
     */
    private boolean isAudioOnlyResult() {
        // Only a ranked POI result is checked, because the native lookup takes the rank.
        SearchResult result = searchModel.getSelectedResult();
        return result != null
                && result.getCategory() == SearchResult.CAT_POI
                && result.isRanked()
                && JNIGlue.getInstance().isAudioOnlyPOI(result.getRank());
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setItemLayoutId(int layoutId) {
        this.itemLayoutId = layoutId;
    }

    public void setSearchModel(SearchManager searchModel) {
        this.searchModel = searchModel;
    }

    /**
     * Needs setSearchModel to have been called and the list view to exist. Each call replaces the
     * adapter that onPoisChanged later refreshes.
     */
    public void showResults(DirectedCoord center) {
        ListView view = getResultListView();
        view.setOnItemClickListener(this);
        resultAdapter = new ResultAdapter(getActivity(), center, searchModel.getResults());
        view.setAdapter(resultAdapter);
    }

    @Override
    public void onPoisChanged() {
        // Repository changes can arrive before showResults has created an adapter.
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An index with no mapping yields -1, which matches no action, so the tap does nothing.
        int actionId = actionIds.get(which, -1);
        if (actionId == R.string.actionInfo) {
            navigateToInfo();
        } else if (actionId == R.string.actionShowInMap) {
            navigateToMap();
        } else if (actionId == R.string.actionSetHomePos) {
            navigateToSetHomePos();
        } else if (actionId == R.string.load) {
            navController.navigate(AppNavDirections.actionMap().setMapCommand(4)
                    .setTrack(searchModel.getSelectedTrack()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // homePosAvailable is read only after this injector call.
        AppHolders.getInjector().injectSearchResultFragment(this);
        actionEnabled.put(R.string.actionSetHomePos, homePosAvailable);
        // Keeps the list's saved scroll state; onResume applies it once the list exists.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listState");
        }
    }

    private SearchManager searchModel;
    private ResultAdapter resultAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchresult, container, false);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, final long id) {

        // This must come first, because the audio check and the navigation helpers read the
        // selected result from the manager.
        searchModel.setSelectedIndex(position);
        if (isAudioOnlyResult()) {
            final int rank = searchModel.getSelectedResult().getRank();
            // Only the first audio link is used. With no links, the tap falls through to the
            // normal handling below.
            final String[] data = JNIGlue.getInstance().poiAudioLinks(rank);
            if (data.length > 0) {
                final Intent intent = new Intent("de.valrovik.ui.PLAY_AUDIO", Uri.parse(data[0]));
                navController.navigate(AppNavDirections.actionMap().setMapCommand(5).setIntent(intent));
                return;
            }
        }
        if (skipActionDialog) {
            navigateToInfo();
        } else {
            final boolean trackResult = isTrackResult();
            // Cleared so mappings from a previous dialog don't linger. The enabled flags are
            // recomputed on each tap because they depend on the selected result. For a track with
            // a home position available, show-in-map and set-home-position are off and load is on.
            actionIds.clear();
            actionEnabled.put(R.string.actionShowInMap, !trackResult);
            actionEnabled.put(R.string.actionSetHomePos, homePosAvailable && !trackResult);
            actionEnabled.put(R.string.load, trackResult);
            CharSequence[] actionItems = FormatUtils.filterTextArray(getResources(), R.array.actionOptions, actionEnabled, actionIds);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_)
                    .setItems(actionItems, this).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    private Parcelable listState;

    @Override
    public void onPause() {
        super.onPause();
        // Captured on every pause, so returning from another screen restores the scroll position
        // in onResume.
        listState = getResultListView().onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listState != null) {
            getResultListView().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only after a pause has captured a state.
        if (listState != null) {
            outState.putParcelable("listState", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removal in onStop, so change callbacks arrive only while the fragment is
        // started.
        PoiRepository.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PoiRepository.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = NavHostFragment.findNavController(this);
    }

    /**
     * Binds each SearchResult to a row through one shared PoiDescriptor. getView points the
     * descriptor at the row's Poi and then every bind method reads from it, so setPoi must come
     * before bindRow.
     */
    private class ResultAdapter extends ArrayAdapter<SearchResult> {
        private final PoiDescriptor descriptor;
        private final Poi[] pois;
        private final Context context;

        public ResultAdapter(Context context, DirectedCoord center, SearchResult[] items) {
            super(context, itemLayoutId, items);
            // Built once with the search center and shared by all rows.
            descriptor = new PoiDescriptor(center, context.getResources());
            // One cache slot per position, sized to the item count at construction.
            pois = new Poi[getCount()];
            this.context = context;
        }

        /**
         * Each bind step skips a view the row layout lacks, so a layout chosen through
         * itemLayoutId can leave out any of these views.
         */
        private void bindRow(View result) {

            bindThumbnail(result.findViewById(R.id.resultIcon));
            bindStampStatus(result.findViewById(R.id.stampStatus));
            bindStampIcon(result.findViewById(R.id.forChild));
            bindPhoto(result.findViewById(R.id.resultPhoto));
            setTextOrHide(result.findViewById(R.id.resultName), descriptor.title());
            setTextOrHide(result.findViewById(R.id.resultInfo), descriptor.emptyText());
            setTextOrHide(result.findViewById(R.id.resultDist), descriptor.distanceText());
            bindDirection(result.findViewById(R.id.resultDir));
        }

        private void bindDirection(DirectionView dir) {
            if (dir == null) {
                return;
            }
            // INVISIBLE rather than GONE keeps the arrow's space in the row.
            if (descriptor.hasDirection()) {
                dir.setVisibility(View.VISIBLE);
                dir.setBearing(descriptor.relativeHeading());
            } else {
                dir.setVisibility(View.INVISIBLE);
            }
        }

        private void bindStampIcon(ImageView forChild) {
            if (forChild == null) {
                return;
            }

            // The children's stamp shows only when stamps are enabled and the POI is an info point
            // flagged for children.
            if (stampsEnabled && descriptor.getPoi().isInfoPoint() && descriptor.getPoi().isForChild()) {
                forChild.setVisibility(View.VISIBLE);
                forChild.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stamp_children, null));
            } else {
                forChild.setVisibility(View.GONE);
            }
        }

        private void bindThumbnail(ImageView view) {
            if (view == null) {
                return;
            }
            if (descriptor.hasIcon()) {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(descriptor.icon());
            } else {
                view.setVisibility(View.GONE);
            }

        }

        private void bindStampStatus(ImageView view) {
            if (view == null) {
                return;
            }
            boolean visible = false;
            int resId = 0;
            Poi poi = descriptor.getPoi();
            // A marked POI gets the marked icon and an unmarked but markable one gets the pending
            // icon. Otherwise the view is hidden and its drawable left as it was.
            if (stampsEnabled && poi.isInfoPoint() && poi.isMarkable()) {
                visible = true;
                resId = poi.isMarked() ? R.drawable.ic_stamp_marked : R.drawable.ic_stamp_pending;
            }
            if (visible) {
                view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
            }
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void bindPhoto(ImageView photo) {
            if (photo == null) {
                return;
            }

            Bitmap bitmap = descriptor.getPhotoOrNull();
            if (bitmap != null) {
                photo.setVisibility(View.VISIBLE);
                photo.setImageBitmap(bitmap);
            } else {
                photo.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the text only when the view exists; visibility is never changed here.
         */
        private void setTextOrHide(TextView item, String text) {
            if (item == null) {
                return;
            }
            item.setText(text);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(itemLayoutId, parent, false);
            }


            // Get the data item for this position
            if (pois[position] == null) {
                SearchResult item = getItem(position);
                if (item != null) {
                    pois[position] = new Poi(item);
                }
            }
            // When getItem gives null, the row is returned without binding.
            if (pois[position] != null) {
                descriptor.setPoi(pois[position]);
                bindRow(result);
            }
            return result;
        }
    }

}
