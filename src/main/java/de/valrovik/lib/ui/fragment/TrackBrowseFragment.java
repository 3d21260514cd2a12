package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.track.TrackBrowser;
import de.valrovik.lib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Track catalogue of the dataset: lists the folders and tracks of the current folder.
 * A folder is opened, the first row leads back to the parent folder and a track opens its page.
 */
public class TrackBrowseFragment extends Fragment implements TrackBrowser.TrackBrowserListener,
        AdapterView.OnItemClickListener {

    private final List<TrackEntry> entries = new ArrayList<>();
    private TrackBrowser browser;
    private ArrayAdapter<String> adapter;
    private View busyView;
    private boolean hasParentRow;

    private void showContents() {
        entries.clear();
        entries.addAll(browser.getContents());
        hasParentRow = !browser.getCurrentEntry().isTop();
        adapter.clear();
        if (hasParentRow) {
            adapter.add(getString(StringResources.folderUp));
        }
        for (TrackEntry entry : entries) {
            adapter.add(entry.getName());
        }
        busyView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_trackbrowse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        busyView = view.findViewById(IdRes.busy);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = view.findViewById(IdRes.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        browser = ((BaseActivity) getActivity()).getAppComponent().getTrackManager().getBrowser();
        browser.setListener(this);
        if (!browser.getCurrentEntry().isValid()) {
            busyView.setVisibility(View.VISIBLE);
            browser.attach(JNIGlue.getInstance());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = hasParentRow ? position - 1 : position;
        if (index < 0) {
            busyView.setVisibility(View.VISIBLE);
            browser.openParent();
        } else if (entries.get(index).isLeaf()) {
            NavHostFragment.findNavController(this).navigate(
                    TrackBrowseFragmentDirections.actionToTrackInfo(entries.get(index)));
        } else {
            busyView.setVisibility(View.VISIBLE);
            browser.openEntry(entries.get(index));
        }
    }

    @Override
    public void onReady() {
        if (getView() != null) {
            showContents();
        }
    }

    @Override
    public void onError() {
        if (getView() != null) {
            busyView.setVisibility(View.GONE);
        }
    }
}
