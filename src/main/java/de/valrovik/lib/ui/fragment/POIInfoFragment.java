/*
 * Shows details of one Poi taken from the navigation arguments and offers menu actions that lead
 * to the map, a track entry or audio playback. onViewCreated reads the arguments, sets the
 * action-bar title, and asks the shared PoiInfoController to update details from the current GPS
 * fix and load the poi. The controller reports back through InfoListener, which is added in
 * onResume and removed in onPause. onTextChanged replaces the placeholder and hides the busy view;
 * onCleared leaves the screen. The options menu hides actions the poi or state cannot support.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.nav.AppNavDirections;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.MenuIds;
import app.nav.StringResources;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.IntentNavigator;
import de.valrovik.lib.ui.UriListenerRelay;

/**
 * Shows information about mapped objects and information points.
 */
public class POIInfoFragment extends Fragment implements PoiInfoController.InfoListener {
    private Poi poi;

    private ActiveTextView infoView;
    private View busyView;
    private final UriListenerRelay linkHandler = new UriListenerRelay();
    private NavController navController;

    private PoiInfoController infoManager;

    /**
     * Package-visible and not assigned in this class; when false, the menu hides the set-home
     * action.
     */
    boolean hasHomePos;

    @Override
    public void onCleared() {
        // Clearing the info pops this screen off the navigation back stack.
        this.navController.popBackStack();
    }

    @Override
    public void onTextChanged(CharSequence text) {
        this.setInfoText(text);
        // The listener is only added in onResume, which runs after onViewCreated has set busyView,
        // so this call finds it set.
        this.busyView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_poiinfo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PoiArguments args = PoiArguments.fromBundle(getArguments());
        poi = args.getPoi();
        int titleStringId = args.getTitleStringId();
        // A negative id means no title was passed; the find-places title is used instead.
        titleStringId = (titleStringId < 0) ? StringResources.title_findPlaces : titleStringId;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleStringId);
        navController = NavHostFragment.findNavController(this);
        // Runs before the controller is fetched and used below.
        AppHolders.getInjector().injectPOIInfoFragment(this);
        final AppComponents app = AppHolders.getAppHolder();
        infoManager = app.getPoiInfoController();
        // Details are updated from the GPS fix before the poi is loaded.
        infoManager.updateDetails(app.getPositionManager().getGpsFix());
        infoManager.loadPoi(poi);

        busyView = view.findViewById(IdRes.busy);
        infoView = view.findViewById(IdRes.poiInfo);
        // Placeholder text, shown until the controller calls onTextChanged.
        setInfoText(getString(StringResources.empty));
        linkHandler.setListener(new IntentNavigator(getActivity()));

        setHasOptionsMenu(true);
    }

    public void setInfoText(CharSequence infoText) {
        infoView.setText(infoText);
        // The relay is attached again with each new text, so links in text set later are handled
        // too.
        infoView.setOnLinkListener(linkHandler);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(MenuIds.poi, menu);

        // Adjust menu according to support for the poi
        if (poi.getFirstAudioUrl() == null) {
            MenuItem item = menu.findItem(IdRes.actionPlayAudio);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
        // hasHomePos is read when the menu is created, so it has to be set before that.
        if (!hasHomePos) {
            MenuItem item = menu.findItem(IdRes.actionSetHomePos);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
        // The track action is kept only for info points that carry a track tag.
        if (!poi.isInfoPoint() || poi.getTrackTag() == null) {
            MenuItem item = menu.findItem(IdRes.actionShowTrack);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == IdRes.actionShowInMap) {
            showOnMap();
        } else if (itemId == IdRes.actionSetHomePos) {
            setHomePos();
        } else if (itemId == IdRes.actionShowTrack) {
            showTrack();
        } else if (itemId == IdRes.actionPlayAudio) {
            playAudio();
        } else {
            // Items not handled here go to the base class, and only then may false be returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showOnMap() {
        if (poi != null) {
            AppNavDirections.ActionMap action = AppNavDirections.actionMap();
            action.setPoi(poi);
            // The map destination gets the poi plus a command code; the actions here use codes 2,
            // 3 and 5.
            action.setMapCommand(2);
            navController.navigate(action);
        }
    }

    private void showTrack() {
        final String trackTag = poi.getTrackTag();
        if (trackTag != null) {
            // The result comes through the callback: a found entry opens the track info screen,
            // and a not-found result is ignored, so nothing happens.
            JNIGlue.getInstance().lookupTrack(trackTag, new LookupTrack.Callback(){
                @Override
                public void onErrorNotFound(String path) {
                    // do nothing
                }

                @Override
                public void onTrackEntry(String path, TrackEntry entry) {
                    navController.navigate(AppNavDirections.actionTrackinfo(entry));
                }
            });
        }
    }

    private void playAudio() {
        if (poi != null && poi.getFirstAudioUrl() != null) {
            Uri uri = Uri.parse(poi.getFirstAudioUrl());
            // The audio URI travels inside an intent with this action string, handed to the map
            // destination together with command 5.
            Intent intent = new Intent("de.valrovik.ui.PLAY_AUDIO", uri);
            AppNavDirections.ActionMap action = AppNavDirections.actionMap();
            action.setMapCommand(5);
            action.setIntent(intent);
            navController.navigate(action);
        }
    }

    private void setHomePos() {
        if (poi != null) {
            AppNavDirections.ActionMap action = AppNavDirections.actionMap();
            action.setPoi(poi);
            action.setMapCommand(3);
            navController.navigate(action);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed on pause, so the controller stops calling this fragment while it is not in the
        // foreground.
        infoManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on resume, so callbacks only reach this fragment while it is in the foreground.
        infoManager.addListener(this);
    }
}
