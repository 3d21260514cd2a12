/*
 * Builds the app's settings screen in one of two layouts. On extra-large screens at Honeycomb or
 * later, onBuildHeaders loads the headers, drops those shouldShowHeader rejects and records their
 * fragment names so isValidFragment admits only those; each nested fragment then inflates its own
 * XML and binds its values. Otherwise onCreate ends in addLegacyPreferences, which inflates every
 * shown section onto one screen with a category title between sections. Both paths share static
 * helpers that bind summaries through one listener, fill the map list and trim track and update
 * options by the tracksEnabled and updateEnabled flags. An AppCompat delegate supplies the toolbar
 * and receives the lifecycle calls.
 */
package de.valrovik.lib.ui.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.nav.IdRes;
import app.nav.StringResources;
import app.nav.XmlResources;
import de.valrovik.lib.MapSettings;
import de.valrovik.lib.MapFileManager;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.prefs.POIDialogPreference;
import de.valrovik.lib.ui.prefs.VolumeDialogPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Settings screen. Shows the preference headers with their fragments in
 * multi-pane mode, otherwise all visible preference sections on one screen.
 */
public class SettingsActivity extends PreferenceActivity {

  /**
   * A preference value change listener that updates the preference's summary to
   * reflect its new value.
   */
  private static Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
    // Works out a resource id or a text, then sets the resource id as the summary when one was
    // chosen and the text otherwise. POI and volume preferences must deliver Integer values
    // because of the casts. Returns true so the new value is accepted and stored.
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
      int textResId = 0;
      CharSequence text = null;
      String strValue = value.toString();

      if (preference instanceof ListPreference) {
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.

        ListPreference listPreference = (ListPreference) preference;
        // findIndexOfValue gives -1 for an unknown value, which leaves the summary empty.
        int index = listPreference.findIndexOfValue(strValue);

        // Set the summary to reflect the new value.
        text = index >= 0 ? listPreference.getEntries()[index] : null;
      } else if (preference instanceof POIDialogPreference) {
        int val = (Integer) value;
        // Values other than 0, 1 and 2 leave textResId at 0 and text null, so the summary is
        // cleared.
        switch (val) {
          case 1:
            textResId = StringResources.summaryShowPOIsOn;
            break;

          case 0:
            textResId = StringResources.summaryShowPOIsOff;
            break;

          case 2:
            textResId = StringResources.summaryShowPOIsIndet;
            break;
        }
      } else if (preference instanceof VolumeDialogPreference) {
        int val = (Integer) value;
        final int maxVolume = AppHolders.getAppHolder().getChime().getMaxVolume();
        int percent;

        // Example with a maximum of 15: 0 is off, 15 is full, 4 gives 4*100/15 = 26 (low), 10
        // gives 66 (medium), 12 gives 80 (high). Integer division truncates, and the full case is
        // tested before dividing.
        if (val == 0) {
          textResId = StringResources.summaryNotificationVolumeOff;
        }
        else if (val == maxVolume) {
          textResId = StringResources.summaryNotificationVolumeFull;
        }
        else if ((percent = val * 100 / maxVolume) < 30) {
          textResId = StringResources.summaryNotificationVolumeLow;
        }
        else if (percent < 70) {
          textResId = StringResources.summaryNotificationVolumeMedium;
        }
        else {
          textResId = StringResources.summaryNotificationVolumeHigh;
        }
      } else {
        // For all other preferences, set the summary to the value's
        // simple string representation.
        text = strValue;
      }

      // Zero means no resource was picked, so the text path is used.
      if (textResId != 0) {
        preference.setSummary(textResId);
      } else {
        preference.setSummary(text);
      }
      return true;
    }

  };

  /**
   * Reads the stored value with the getter that matches defVal's runtime type, falling back to
   * defVal, then feeds it to the shared listener once so the summary shows the current value when
   * the screen opens. The stored value must have the same type as defVal; any other default type
   * is passed on unread.
   */
  private static <T> void bindPreference(Preference preference, T defVal) {
    if (preference == null) {
      return;
    }

    // Set the listener to watch for value changes.
    preference.setOnPreferenceChangeListener(changeListener);

    // Trigger the listener immediately with the preference's
    // current value.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
    String key = preference.getKey();

    // populateMapList passes "", so a map list gets the stored path, or "" when none is stored,
    // and the listener maps that back to a display name.
    if (defVal instanceof String) {
      defVal = (T) sharedPref.getString(key, (String) defVal);
    } else if (defVal instanceof Integer) {
      defVal = (T) Integer.valueOf(sharedPref.getInt(key, (Integer) defVal));
    } else if (defVal instanceof Long) {
      defVal = (T) Long.valueOf(sharedPref.getLong(key, (Long) defVal));
    } else if (defVal instanceof Boolean) {
      defVal = (T) Boolean.valueOf(sharedPref.getBoolean(key, (Boolean) defVal));
    } else if (defVal instanceof Float) {
      defVal = (T) Float.valueOf(sharedPref.getFloat(key, (Float) defVal));
    }

    // Called directly rather than through a change, so nothing is written back to the preferences
    // here.
    changeListener.onPreferenceChange(preference, defVal);
  }

  /**
   * Helper method to determine if the device has an extra-large screen. For
   * example, 10" tablets are extra-large.
   */
  private static boolean isLargeScreen(Context context) {
    // Masks out the screen size bits and compares them with the extra-large size class.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * Determines whether the simplified settings UI should be shown. This is
   * true if we cannot show the multiple panes in the preferences activity.
   */
  private static boolean isSinglePane(Context context) {
    // Single pane when the platform predates headers or the screen is not extra-large;
    // onIsMultiPane, onBuildHeaders and addLegacyPreferences all depend on this one test.
    return  Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
            !SettingsActivity.isLargeScreen(context);
  }

  /**
   * Determines whether the network usage option was used to start settings
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private static boolean isNetworkUsageIntent(Intent intent) {
    // The version check comes first because the network usage action exists only from Ice Cream
    // Sandwich on; a null intent counts as a normal launch.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
           intent != null &&
           Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction());
  }

  /**
   * A key that is absent from the group is ignored.
   */
  private static void removePreferenceByKey(PreferenceGroup pg, String key) {
    final Preference p = pg.findPreference(key);
    if (p != null) {
      pg.removePreference(p);
    }
  }

  
  /**
   * Created on first use and shared by the toolbar setup and every lifecycle forward below.
   */
  private AppCompatDelegate delegate;

  /**
   * Lazily creates the AppCompat delegate used for the toolbar.
   */
  private AppCompatDelegate getDelegate() {
    if (delegate == null) {
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }

  /**
   * Helper method to set the toolbar as the activity's action bar
   */
  private void setupToolbar(@Nullable Toolbar toolbar) {
    // Must run after setContentView so findViewById can find the toolbar in the delegate's layout.
    getDelegate().setSupportActionBar(toolbar);
  }

  /**
   * Shows the up button in the action bar
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setupActionBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Relies on setupToolbar having installed the toolbar as the action bar first.
      getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Fills the list preference entries with available maps
   * @param pref the list preference
   */
  private static void populateMapList(Preference pref) {
    // Only list preferences are filled; a null or other preference is left alone.
    if (pref == null || !(pref instanceof ListPreference)) return;
    ListPreference lp = (ListPreference)pref;
    MapFileOptions options = new MapFileOptions();
    // With maps present, entries and values come from the sorted snapshot. bindPreference then
    // overwrites the summary set here with the entry that matches the stored path, or an empty
    // summary if that path is not in the list.
    if (options.getCount() > 0) {
      lp.setEnabled(true);
      lp.setEntries(options.getEntries());
      lp.setEntryValues(options.getEntryValues());
      if (options.hasSelection()) {
        lp.setSummary(options.getEntries()[options.getSelectedIndex()]);
        lp.setValueIndex(options.getSelectedIndex());
      } else {
        lp.setSummary(StringResources.valueDatasetPath_none);
      }
      bindPreference(lp, "");
    } else {
      // Without maps the list is disabled and gets no change listener.
      lp.setEnabled(false);
      lp.setSummary(StringResources.valueDatasets_none);
    }
  }
  
  /**
   * Track color and width are removed only when tracks are disabled.
   */
  private static void removeTrackPreferences(PreferenceGroup pg, boolean tracksEnabled) {
    if (!tracksEnabled) {
      removePreferenceByKey(pg, PrefKeys.getTrackColorKey());
      removePreferenceByKey(pg, PrefKeys.getTrackWidthKey());
    }
  }

  private void addLegacyPreferences() {
    // In multi-pane mode the fragments build the sections, so nothing is added here.
    if (!SettingsActivity.isSinglePane(this)) return;

    // pairs of header title and preference resource
    int[] headers = {
        StringResources.prefHeaderGeneral, XmlResources.prefs_general,
        StringResources.prefHeaderMap, XmlResources.prefs_map,
        StringResources.prefHeaderTracks, XmlResources.prefs_tracks,
        StringResources.prefHeaderNetwork, XmlResources.prefs_update,
        StringResources.prefHeaderUpdate, XmlResources.prefs_update
    };

    // Walks the array in pairs: even steps decide from the title whether the section is shown, and
    // odd steps inflate its XML only if that decision was yes. Network and Update share one XML,
    // and shouldShowHeader lets at most one of them through. The first shown section gets no
    // category, so a category is only added after a resource has been inflated and the preference
    // screen exists. Example: a network usage launch with updates enabled keeps only Update, which
    // is first, so just that XML is inflated.
    final boolean isNetUsage = isNetworkUsageIntent(getIntent());
    boolean isHeader = true;
    boolean addHeader = true;
    boolean firstHeader = true;
    int header;
    for (int i = 0; i < headers.length; ++i) {
      header = headers[i];
      if (isHeader) {
        addHeader = shouldShowHeader(header, isNetUsage);
        if (addHeader) {
          if (firstHeader) {
            // no header in front, skip adding a category
            firstHeader = false;
          } else {
            PreferenceCategory pc = new PreferenceCategory(this);
            pc.setTitle(header);
            getPreferenceScreen().addPreference(pc);
          }
        }
      } else if (addHeader) {
        addPreferencesFromResource(header);
      }
      isHeader = !isHeader; // invert
    }
    
    // findPreference returns null for keys of sections that were skipped, and each helper below
    // ignores a null preference.
    populateMapList(findPreference(PrefKeys.getMapFileKey()));
    bindVolumePreference(findPreference(PrefKeys.getVolumeKey()));
    
    PreferenceScreen ps = getPreferenceScreen();
    removeTrackPreferences(ps, tracksEnabled);
    // The update entry point stays only for a normal launch, not for a network usage launch.
    setupUpdatePreferences(ps, updateEnabled, !isNetUsage);
    bindPreference(findPreference(PrefKeys.getDefaultLevelKey()), MapSettings.getInstance().defaultLevel());
  }
  
  /**
   * The WLAN preference is always bound. With updates enabled the interval is bound, and on a
   * normal launch the notify entry is kept and opens the update screen. In every other case the
   * notify entry is removed, and with updates disabled the interval is removed too.
   */
  private static void setupUpdatePreferences(PreferenceGroup pg, boolean updateEnabled, boolean internal) {
    bindPreference(pg.findPreference(PrefKeys.getWlanPrefKey()), PrefKeys.getWlanPrefDefault());
    if (updateEnabled) {
      bindPreference(pg.findPreference(PrefKeys.getUpdateIntervalKey()), PrefKeys.getUpdateIntervalDefault());
      if (internal) {
        Preference p = pg.findPreference(PrefKeys.getUpdateNotifyKey());
        p.setOnPreferenceClickListener(new OpenUpdateClickListener());
        return;
      }
    } else {
      removePreferenceByKey(pg, PrefKeys.getUpdateIntervalKey());
    }
    removePreferenceByKey(pg, PrefKeys.getUpdateNotifyKey());
  }
  
  /**
   * Uses the chime's current volume as the default when none is stored.
   */
  private static void bindVolumePreference(Preference pref) {
    if (pref == null || !(pref instanceof VolumeDialogPreference)) {
      return;
    }
    bindPreference(pref, AppHolders.getAppHolder().getChime().getVolume());
  }

  /**
   * Compares header title ids. A network usage launch shows only Update or Network, depending on
   * updateEnabled. Otherwise exactly one of Network and Update is shown, Tracks follows
   * tracksEnabled and every other header stays.
   */
  private boolean shouldShowHeader(int header, boolean isNetUsage) {
    if (isNetUsage) {
      final int id = updateEnabled ? StringResources.prefHeaderUpdate : StringResources.prefHeaderNetwork;
      return (header == id);
    }
    if (header == StringResources.prefHeaderNetwork) {
      return !updateEnabled;
    }
    if (header == StringResources.prefHeaderUpdate) {
      return updateEnabled;
    }
    if (header == StringResources.prefHeaderTracks) {
      return tracksEnabled;
    }
    return true;
  }

  /**
   * Filled only in onBuildHeaders, so in single-pane mode every fragment name is rejected.
   */
  private final Set<String> validFragments = new HashSet<>();
  /**
   * Read after the injector call in onCreate, onBuildHeaders or the fragments; package visible.
   */
  boolean tracksEnabled;
  boolean updateEnabled;

  @Override
  protected boolean isValidFragment(String fragmentName) {
    return validFragments.contains(fragmentName);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onBuildHeaders(List<Header> target) {
    if (SettingsActivity.isSinglePane(this)) return;

    loadHeadersFromResource(XmlResources.pref_headers, target);
    // Cleared so a rebuild of the headers keeps no stale fragment names.
    validFragments.clear();
    // PreferenceActivity.onCreate can build headers before this class's onCreate reaches its own
    // injector call, so the flags are set here too.
    AppHolders.getInjector().injectSettingsActivity(this);
    final boolean isNetUsage = isNetworkUsageIntent(getIntent());
    // The iterator's remove lets headers be dropped during the walk.
    for (Iterator<PreferenceActivity.Header> it = target.iterator(); it.hasNext(); ) {
      PreferenceActivity.Header header = it.next();
      if (shouldShowHeader(header.titleRes, isNetUsage)) {
        validFragments.add(header.fragment);
      } else {
        it.remove();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Goes through the overridden setContentView, which hands the layout to the delegate.
    setContentView(app.nav.res.LayoutRes.activity_settings);

    setupToolbar(findViewById(IdRes.toolbar));
    setupActionBar();
    AppHolders.getInjector().injectSettingsActivity(this);
    addLegacyPreferences();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  public boolean onIsMultiPane() {
    return SettingsActivity.isLargeScreen(this) && !SettingsActivity.isSinglePane(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The up button finishes the activity rather than navigating to a parent.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference p) {
    // The superclass result is discarded and false is always returned.
    super.onPreferenceTreeClick(ps, p);
    // A nested screen opens in its own dialog; it gets a new drawable built from the activity
    // background's constant state, so the two windows do not share one Drawable instance.
    if (p instanceof PreferenceScreen) {
      Dialog dialog = ((PreferenceScreen) p).getDialog();
      if (dialog != null) {
        View decorView = dialog.getWindow().getDecorView();
        final Drawable background = getWindow().getDecorView().getBackground();
        decorView.setBackgroundDrawable(background.getConstantState().newDrawable());
      }
    }
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The activity listener is told about each start and, in onStop, each stop.
    AppHolders.getActivityListener().activityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
    AppHolders.getActivityListener().activityStopped(this);
  }

  @Override
  public void setContentView(@LayoutRes int layoutResID) {
    // Replaces the framework content view with the delegate's without calling super.
    getDelegate().setContentView(layoutResID);
  }

  /**
   * The {@link android.preference.PreferenceActivity.Header Header} fragment for
   * general settings.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class GeneralPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Binds the same map list and volume as the single-pane path.
      addPreferencesFromResource(XmlResources.prefs_general);
      
      populateMapList(findPreference(PrefKeys.getMapFileKey()));
      bindVolumePreference(findPreference(PrefKeys.getVolumeKey()));
    }
  }

  /**
   * The {@link android.preference.PreferenceActivity.Header Header} fragment for
   * map settings.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class MapPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(XmlResources.prefs_map);

      bindPreference(findPreference(PrefKeys.getDefaultLevelKey()), MapSettings.getInstance().defaultLevel());
    }
  }

  /**
   * The {@link android.preference.PreferenceActivity.Header Header} fragment for
   * track settings.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class TrackPreferenceFragment extends PreferenceFragment {
    boolean tracksEnabled;
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Injection must come before removeTrackPreferences reads tracksEnabled.
      AppHolders.getInjector().injectTrackPreferenceFragment(this);
      addPreferencesFromResource(XmlResources.prefs_tracks);
      removeTrackPreferences(getPreferenceScreen(), tracksEnabled);
    }
  }


  /**
   * The {@link android.preference.PreferenceActivity.Header Header} fragment for
   * update settings.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class UpdatePreferenceFragment extends PreferenceFragment {
    boolean updateEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Injection sets updateEnabled before use, and the launch kind is read from the host
      // activity's intent.
      AppHolders.getInjector().injectUpdatePreferenceFragment(this);
      addPreferencesFromResource(XmlResources.prefs_update);
     setupUpdatePreferences(getPreferenceScreen(), updateEnabled, !isNetworkUsageIntent(getActivity().getIntent()));
    }
  }
  
  /**
   * Snapshot of the map file manager, sorted by name into parallel arrays that feed a
   * ListPreference.
   */
  private static class MapFileOptions {
    private final String[] entries;
    private final String[] entryValues;
    private final int[] entryOrders;
    private int selectedIndex;

    public MapFileOptions() {
      List<MapFileEntry> entries = new ArrayList<MapFileEntry>();
      MapFileManager mfm = AppHolders.getAppHolder().getMapFileManager();
      final int cnt = mfm.size();
      for (int i = 0; i < cnt; i++) {
        entries.add(new MapFileEntry(mfm.getEntry(i)));
      }
      // Sorting by compareTo means indices no longer match the manager's indices.
      Collections.sort(entries);

      // -1 means no selection; if several entries are selected, the last in sorted order wins.
      selectedIndex = -1;
      this.entries = new String[cnt];
      this.entryValues = new String[cnt];
      this.entryOrders = new int[cnt];
      for (int i = 0; i < cnt; ++i) {
        MapFileEntry me = entries.get(i);
        this.entries[i] = me.name;
        this.entryValues[i] = me.path;
        this.entryOrders[i] = me.order;
        if (me.selected) {
          selectedIndex = i;
        }
      }
    }

    public String[] getEntries() {
      return entries;
    }
    
    public String[] getEntryValues() {
      return entryValues;
    }
    
    public int getSelectedIndex() {
      return selectedIndex;
    }
    
    public boolean hasSelection() {
      return selectedIndex >= 0;
    }
    
    public int getCount() {
      return entries.length;
    }

    private class MapFileEntry implements Comparable<MapFileEntry> {
      boolean selected;
      String name;
      String path;
      int order;

      /**
       * Shows the file name and stores the absolute path as the value; the manager's key becomes
       * the tie-break order.
       */
      public MapFileEntry(MapFileManager.MapFileEntry input) {
        this.selected = input.isSelected();
        this.name = input.getFile().getName();
        this.path = input.getFile().getAbsolutePath();
        this.order = input.getKey();
      }

      @Override
      public int compareTo(MapFileEntry another) {
        // Names compare case-insensitively, and equal names are ordered by key, ascending.
        // Example: "alps.map" with key 7 against "Alps.map" with key 3 gives 1, so key 3 sorts
        // first; equal names and keys give 0.
        int ret = this.name.compareToIgnoreCase(another.name);
        return ret != 0 || this.order == another.order ? ret : this.order < another.order ? -1 : 1;
      }
    }
  }
  
  static private class OpenUpdateClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Clears the pending update notification before opening the update screen; returning true
      // marks the click as handled.
      UpdateActivity.cancelNotification();
      Context ctx = preference.getContext();
      Intent intent = new Intent(ctx, UpdateActivity.class);
      ctx.startActivity(intent);
      return true;
    }
  }
}
