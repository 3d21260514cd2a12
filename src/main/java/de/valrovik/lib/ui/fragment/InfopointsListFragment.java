/*
 * Lists information points by reusing TextSearchFragment: onCreate sets a fixed query from
 * PoiInfo's selection tag, and onViewCreated sets the result row layout and the title.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.lib.info.PoiInfo;

public class InfopointsListFragment extends TextSearchFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query is set in onCreate, before the parent creates its view.
        setQuery(PoiInfo.getSelectionTag());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so these values are set once the base view
        // exists.
        setResultItemLayout(LayoutRes.row_search_result_infopoint);
        setResultTitle(StringResources.navInfopoints);
    }
}
