/*
 * Searches POIs of every category by the typed text within the chosen radius around the current
 * position. It keeps the radius controls of RadiusSearchFragment but hides the category spinner.
 * The search text is saved and restored next to the superclass settings under its own preference
 * key.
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

/**
 * fragment for searching POIs of any category which match a search string.
 */
public class FindNameFragment extends RadiusSearchFragment {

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
        setResultTitle(StringResources.title_findName);
        hideView(IdRes.searchList);
    }

    @Override
    protected boolean startSearch() {
        return container.getSearchManager().searchName(getCurrentPosition(), getSearchText(), getRadiusMeters());
    }

    @Override
    protected void restoreSettings(final SharedPreferences prefs) {
        super.restoreSettings(prefs);
        // Superclass settings are restored first; an absent key gives an empty search text.
        setSearchText(prefs.getString(PrefKeys.getFindNameKey(), ""));
    }

    @Override
    @SuppressWarnings("UnusedReturnValue")
    protected boolean saveSettings(final SharedPreferences.Editor editor) {
        // The superclass result is ignored; true is returned because the search text is always
        // written.
        super.saveSettings(editor);
        editor.putString(PrefKeys.getFindNameKey(), getSearchText());
        return true;
    }
}
