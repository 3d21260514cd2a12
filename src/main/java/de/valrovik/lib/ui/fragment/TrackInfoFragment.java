package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.nav.AppNavDirections;
import app.nav.IdRes;
import app.nav.res.LayoutRes;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.track.TrackDescriptionLoader;
import de.valrovik.lib.ui.BaseActivity;

/**
 * Page of a track: its description with images and elevation chart and,
 * if the arguments allow it, a button that loads the track on the map.
 */
public class TrackInfoFragment extends Fragment implements TrackDescriptionLoader.DescriptionListener,
        View.OnClickListener {

    private TrackEntry track;
    private TrackDescriptionLoader descriptionLoader;
    private TextView descriptionView;
    private View busyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_trackinfo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        track = args.getParcelable("track");
        descriptionView = view.findViewById(IdRes.text);
        busyView = view.findViewById(IdRes.busy);
        View loadButton = view.findViewById(IdRes.button);
        loadButton.setVisibility(args.getBoolean("loadButtonEnabled", true) ? View.VISIBLE : View.GONE);
        loadButton.setOnClickListener(this);

        descriptionLoader = ((BaseActivity) getActivity()).getAppComponent().getTrackDescriptionLoader();
        descriptionLoader.loadDescription(track);
        descriptionLoader.addListener(this);
    }

    @Override
    public void onDestroyView() {
        descriptionLoader.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Hands the track to the map, which loads it.
     */
    @Override
    public void onClick(View view) {
        NavHostFragment.findNavController(this).navigate(
                AppNavDirections.actionMap().setMapCommand(4).setTrack(track));
    }

    @Override
    public void notifyCleared() {
        descriptionView.setText(null);
        busyView.setVisibility(View.GONE);
    }

    @Override
    public void notifyDescription(CharSequence description, boolean hasContent) {
        descriptionView.setText(description);
        busyView.setVisibility(View.GONE);
    }
}
