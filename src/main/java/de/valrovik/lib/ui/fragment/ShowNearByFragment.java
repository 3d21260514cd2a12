/*
 * Lists search results around a position passed in through navigation arguments, ordered by
 * distance from it. onViewCreated reads the position and radius, and marks a first load only when
 * there is no saved state. onStart then submits, and startSearch runs a nearby search only while
 * that first load is pending and no search is running. onSearchFinished clears the flag, so later
 * starts don't search again.
 */
package de.valrovik.lib.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.valrovik.guide.lappwald.bikern.R;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.search.SearchResult;

import java.util.Arrays;

public class ShowNearByFragment extends AbstractSearchFragment {
    private DirectedCoord originCoord;
    private int radius;
    private SearchManager searchModel;
    private boolean firstLoad;

    public ShowNearByFragment() {
        // Required empty public constructor
    }

    @Override
    protected void sortResults(SearchResult[] results) {
        // Sorts in place using the distance comparator built around originCoord.
        Arrays.sort(results, new SearchResult.DistanceComparator(originCoord) );
    }

    @Override
    protected DirectedCoord getCurrentPosition() {
        return originCoord;
    }

    /**
     * Nothing is persisted for this screen: restoring does nothing and saving reports false.
     */
    @Override
    protected void restoreSettings(SharedPreferences prefs) {

    }

    @Override
    protected boolean saveSettings(SharedPreferences.Editor editor) {

        return false;
    }

    @Override
    public void onSearchFinished() {
        super.onSearchFinished();
        firstLoad = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if ( firstLoad ) {
            onSubmit(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The radius and search boxes are hidden because the query comes from the arguments, not
        // from user input.
        setResultItemLayout(R.layout.row_search_result);
        setResultTitle(R.string.titleNearBy);
        hideView(R.id.radiusBox);
        hideView(R.id.searchBox);

        ShowNearByFragmentArgs args = ShowNearByFragmentArgs.fromBundle(getArguments());
        originCoord = args.getPosition();
        radius = args.getRadius();
        searchModel = container.getSearchManager();
        // After recreation the list is not searched again.
        firstLoad = savedInstanceState == null;
    }

    @Override
    protected boolean startSearch() {
        // Returns true only when this call actually started a search.
        boolean isSearching = firstLoad && !searchModel.isSearching();
        if (isSearching) {
            searchModel.searchNearby(originCoord, radius);
        }
        return isSearching;
    }
}
