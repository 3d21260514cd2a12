/*
 * Reuses the text search screen with the tourist-info tag as a fixed query and a photo row layout.
 * The query is set in onCreate, before the inherited view setup runs. onViewCreated then sets the
 * row layout and the title.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.valrovik.guide.lappwald.bikern.R;

import de.valrovik.lib.info.PoiInfo;

public class TouristinfoListFragment extends TextSearchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setQuery(PoiInfo.getTouristInfoTag());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Photo rows replace the plain result rows for this list.
        setResultItemLayout(R.layout.row_search_result_photo);
        setResultTitle(R.string.navTouristInfo);
    }
}
