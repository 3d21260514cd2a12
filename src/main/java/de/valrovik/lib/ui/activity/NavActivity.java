/*
 * Main screen: a drawer menu and toolbar wired to the navigation controller, with menu items and
 * top-level destinations chosen by feature flags that the injector sets. A StampViewModel drives
 * two features through LiveData: the zone state shows or resets the infopoints prompt dialog, and
 * the NFC reading state switches NFC foreground dispatch. Foreground dispatch is only enabled
 * while the activity is resumed, and onResume re-enables it when reading is on. NFC tags come back
 * through onNewIntent and are passed to the view model. Search requests and permission results are
 * forwarded to the current fragment and to the permission components.
 */
package de.valrovik.lib.ui.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import app.nav.DrawableRes;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.stamp.PoiStateSource;
import de.valrovik.lib.stamp.StampViewModel;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.SearchRequestListener;

import java.util.HashSet;
import java.util.Set;

public class NavActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created along with the activity; its POI state source is fetched from AppHolders at that
     * point.
     */
    private final InfopointDialog infopointDialog = new InfopointDialog();
    private DrawerLayout drawerLayout;
    private NavController navController;
    private StampViewModel viewModel;
    private NfcAdapter nfcAdapter;
    /**
     * Set in onResume and cleared in onPause; NFC foreground dispatch may only be enabled while
     * the activity is in the foreground.
     */
    private boolean resumed;
    /**
     * The feature flags are set by the injector at the start of onCreate and decide menu items,
     * top-level destinations and whether NFC is used.
     */
    boolean touristInfoEnabled;
    boolean infopointsEnabled;
    boolean stampsEnabled;
    boolean stampsAvailable;

    private void handleInfopointsState(boolean zoneActive) {
        // Prompts only when a zone is active, the infopoints screen is not already shown and the
        // flag is not yet set. Setting the flag first keeps repeated active values from prompting
        // again; leaving the zone clears it so the next entry prompts again.
        if (zoneActive && isNotDestination(IdRes.fragment_infopoints) && !viewModel.isAccEnabled()) {
            viewModel.setAccEnabled(true);
            infopointDialog.showDialog(this);
        } else if (!zoneActive) {
            viewModel.setAccEnabled(false);
        }
    }

    private void dismissInfopointsPrompt(boolean acknowledged) {
        // An acknowledgement from the view model closes any open prompt.
        if (acknowledged)
            infopointDialog.dismissDialog();
    }

    private boolean isNotDestination(int fragment) {
        // Also true when there is no current destination yet.
        return !(navController.getCurrentDestination() != null &&
                navController.getCurrentDestination().getId() == fragment);
    }

    private void navigateToDestination(int fragment) {
        if (isNotDestination(fragment)) {
            // Returns to an existing back-stack entry for the destination if there is one, and
            // otherwise pushes a new one. The drawer closes in either case.
            if (!navController.popBackStack(fragment, false)) {
                navController.navigate(fragment);
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes first so the flags are in place before the menu setup below reads them.
        AppHolders.getInjector().injectNavActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_nav);
        drawerLayout = findViewById(IdRes.drawer_layout);
        final Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        final NavHostFragment navHost =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(IdRes.nav_host_fragment);
        // Assumes the fragment with this id is a NavHostFragment.
        navController = navHost.getNavController();
        final NavigationView navigationView = findViewById(IdRes.nav_view);
        final Menu navigationMenu = navigationView.getMenu();
        // The item listener set by this call is replaced further down, so menu clicks go through
        // navigateToDestination.
        NavigationUI.setupWithNavController(navigationView, navController);
        // Destinations in this set show the drawer icon instead of an up arrow in the toolbar.
        final Set<Integer> topLevelDestinations = new HashSet<>();
        if (infopointsEnabled) {
            topLevelDestinations.add(IdRes.fragment_infopoints);
        } else {
            navigationMenu.findItem(IdRes.fragment_infopoints).setVisible(false);
        }
        // Stamps need both the enabled and the available flag.
        if (stampsEnabled && stampsAvailable) {
            topLevelDestinations.add(IdRes.fragment_stamps);
        } else {
            navigationMenu.findItem(IdRes.fragment_stamps).setVisible(false);
        }
        if (touristInfoEnabled) {
            topLevelDestinations.add(IdRes.fragment_touristinfo);
        } else {
            navigationMenu.findItem(IdRes.fragment_touristinfo).setVisible(false);
        }
        topLevelDestinations.add(IdRes.fragment_trackbrowse);
        topLevelDestinations.add(IdRes.fragment_map);
        topLevelDestinations.add(IdRes.fragment_help);
        topLevelDestinations.add(IdRes.fragment_info);
        topLevelDestinations.add(IdRes.drawer_layout);

        final AppBarConfiguration appBarConfiguration =
                new AppBarConfiguration.Builder(topLevelDestinations).setOpenableLayout(drawerLayout).build();

        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
        navigationView.setNavigationItemSelectedListener(this);
        viewModel = new ViewModelProvider(this).get(StampViewModel.class);
        // The zone state is always observed; acknowledgement and NFC handling are only set up when
        // stamps are enabled.
        viewModel.getStampZoneLive().observe(this, this::handleInfopointsState);
        if (stampsEnabled) {
            viewModel.getAckLive().observe(this, this::dismissInfopointsPrompt);
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            viewModel.getNfcReadingLive().observe(this, nfcReading -> {
                if (nfcReading) {
                    enableNfcForeground();
                } else {
                    disableNfcForeground();
                }
            });
            // Records the initial NFC availability: no adapter or a switched-off adapter both
            // count as unavailable.
            viewModel.setNfcUnavailable(nfcAdapter == null || !nfcAdapter.isEnabled());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        navigateToDestination(item.getItemId());
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // viewModel is only assigned in onCreate.
        if (viewModel != null) {
            final String dataString = intent.getDataString();
            // The part after the first "=" becomes the tag: "x?id=42" gives "42", "a=b=c" gives
            // "b", and data without "=" or without a data string gives null.
            final String[] parts = dataString != null ? dataString.split("=") : new String[0];
            final String tag = parts.length > 1 ? parts[1] : null;
            viewModel.setStampTag(tag);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppComponents components = getAppComponent();
        // Every result is passed to both permission components.
        components.getLocationPermission().onRequestPermissionsResult(requestCode, permissions, grantResults);
        components.getBackgroundPermission().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void enableNfcForeground() {
        // Rechecked on each call, so an adapter switched off since onCreate is reflected.
        viewModel.setNfcUnavailable(nfcAdapter == null || !nfcAdapter.isEnabled());
        if (viewModel.isNfcUnavailable()) {
            return;
        }
        final Intent intent = new Intent(getApplicationContext(), NavActivity.class);
        // SINGLE_TOP delivers a scanned tag to this instance through onNewIntent instead of
        // starting a new activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        // Matches NDEF messages with an https URI on the given host and any path starting with
        // "/".
        final IntentFilter[] intentFiltersArray = new IntentFilter[]{new IntentFilter()};
        intentFiltersArray[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intentFiltersArray[0].addDataScheme("https");
        intentFiltersArray[0].addDataAuthority("apps.example", null);
        intentFiltersArray[0].addDataPath("/", PatternMatcher.PATTERN_PREFIX);
        // When not resumed, nothing is registered; onResume calls this again if reading is on.
        if (!resumed) {
            return;
        }
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
    }

    private void disableNfcForeground() {
        // Before onResume or after onPause, nothing is unregistered.
        if (!resumed) {
            return;
        }
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Boolean.TRUE.equals also treats a not-yet-set value as false.
        if (Boolean.TRUE.equals(viewModel.getNfcReadingLive().getValue())) {
            enableNfcForeground();
        }
    }

    @Override
    public boolean onSearchRequested() {
        final NavHostFragment navHost =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(IdRes.nav_host_fragment);
        // The primary navigation fragment of the nav host is the fragment of the current
        // destination.
        Fragment navFragment = navHost.getChildFragmentManager().getPrimaryNavigationFragment();
        // The request is forwarded only to a fragment that implements SearchRequestListener, and
        // then counts as handled.
        if (navFragment instanceof SearchRequestListener) {
            ((SearchRequestListener) navFragment).onSearchRequested();
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location permission is requested every time the activity starts.
        getAppComponent().getLocationPermission().requestPermission(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes a prompt that is still showing before the activity is destroyed.
        infopointDialog.dismissDialog();
        super.onDestroy();
    }

    private class InfopointDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        private final PoiStateSource poiStateSource = AppHolders.getAppHolder().getPoiStateSource();
        private AlertDialog dialog;

        public void dismissDialog() {
            if (dialog != null)
                dialog.dismiss();
        }

        public void showDialog(Context context) {
            // At most one prompt exists at a time.
            if (dialog != null)
                return;
            // The POI state source stays disabled while the prompt is up and is re-enabled in
            // onDismiss.
            poiStateSource.setEnabled(false);
            dialog = new AlertDialog.Builder(context)
                    .setTitle(StringResources.navInfopoints)
                    .setMessage(StringResources.askMoreInfo)
                    .setIcon(DrawableRes.ic_dialog_stamp)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, this)
                    .show();
            // to react on the dismissal through back key or touch outside.
            dialog.setOnDismissListener(this);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only "yes" navigates; both buttons also close the dialog, which triggers onDismiss.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                navigateToDestination(IdRes.fragment_infopoints);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            poiStateSource.setEnabled(true);
            // Clearing the reference lets showDialog build a new prompt next time.
            this.dialog = null;
        }
    }
}
