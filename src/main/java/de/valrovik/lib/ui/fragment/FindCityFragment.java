/*
 * Searches for places by the typed text, with no category or radius, and sorts the results with a
 * comparator built on the current position. onViewCreated hides the category spinner and both
 * radius controls, and startSearch hands the current position and the search text to the search
 * manager. Only the search text is saved and restored, under its own preference key.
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
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.search.SearchResult;

import java.util.Arrays;

/**
 * fragment for searching places.
 */
public class FindCityFragment extends AbstractSearchFragment {

    @Override
    protected void sortResults(final SearchResult[] results) {
        // Sorts the array in place; the comparator is built for the position at the moment of
        // sorting.
        Arrays.sort(results, new SearchResult.NameThenDistanceComparator(getCurrentPosition()));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    @SuppressWarnings("RedundantMethodOverride")
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setResultItemLayout(LayoutRes.row_search_result);
        setResultTitle(StringResources.title_findPlaces);
        hideView(IdRes.searchList);
        hideView(IdRes.radiusLabel);
        hideView(IdRes.radiusList);
    }

    @Override
    protected boolean startSearch() {
        return container.getSearchManager().searchCity(getCurrentPosition(), getSearchText());
    }

    @Override
    protected void restoreSettings(final SharedPreferences prefs) {
        // The superclass restore is not called; an absent key gives an empty search text.
        setSearchText(prefs.getString(PrefKeys.getFindCityKey(), ""));
    }

    @Override
    @SuppressWarnings("UnusedReturnValue")
    protected boolean saveSettings(final SharedPreferences.Editor editor) {
        // Superclass settings are not saved, and true is returned because the text is always
        // written.
        editor.putString(PrefKeys.getFindCityKey(), getSearchText());
        return true;
    }
}
