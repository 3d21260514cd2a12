/*
 * Base for searches by a query given through setQuery: it removes the radius and search boxes,
 * starts the search on first display when no results exist, and sorts results by distance. Unlike
 * the base, it reads the position from the position manager on every call and shows no count toast
 * when a search finishes.
 */
package de.valrovik.lib.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.nav.IdRes;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.search.SearchResult;

import java.util.Arrays;

public abstract class TextSearchFragment extends AbstractSearchFragment {

    private String query;
    private View progressView;

    @Override
    protected void sortResults(SearchResult[] results) {
        // Sortierung nach der Entfernung
        Arrays.sort(results, new SearchResult.DistanceComparator(getCurrentPosition()));
    }

    @Override
    protected DirectedCoord getCurrentPosition() {
        // Asks the position manager on every call instead of using the fix taken in onViewCreated;
        // startSearch and sortResults both use this value.
        return container.getPositionManager().getCurrentCoord();
    }

    protected void setQuery(String query) {
        this.query = query;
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
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Same view id as the base's progress bar; kept here so onSearchFinished can hide it.
        progressView = rootView.findViewById(IdRes.progress);
        removeView(IdRes.radiusBox);
        removeView(IdRes.searchBox);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looking for existing results. Skipping search in restored Activity.
        if (container.getSearchManager().getResults() == null) onSubmit(null);
    }

    /**
     * Start der Suche
     *
     * @return true im Erfolgsfall
     */
    @Override
    protected boolean startSearch() {
        // Without a query no search starts and false is returned.
        if (query == null) return false;
        return container.getSearchManager().searchByProperty(getCurrentPosition(), query);
    }

    @Override
    public void onSearchFinished() {
        progressView.setVisibility(View.GONE);
        SearchResult[] results = container.getSearchManager().getResults();
        // Missing or empty results leave the list as it was.
        if (results != null && results.length != 0) {
            sortResults(results);
            updateResultList(results);
        }
    }

    @Override
    protected void restoreSettings(SharedPreferences prefs) {
    }

    @Override
    protected boolean saveSettings(SharedPreferences.Editor editor) {
        // Returning true makes onPause apply the editor, although nothing is written to it.
        return true;
    }
}
