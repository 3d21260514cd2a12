/*
 * Configures the shared library application for this app. It builds the app's dependency component
 * and supplies the fixed values the base class asks for: API keys, cache file name, contact text,
 * legacy-geofence and debug switches, and default point-of-interest preferences.
 */
package de.valrovik.app;

import de.valrovik.guide.lappwald.bikern.R;
import de.valrovik.lib.app.AppComponent;
import de.valrovik.lib.app.LibraryApplication;

import java.util.HashMap;
import java.util.Map;

public class ValroVikApp extends LibraryApplication {

    @Override
    protected AppComponent createAppComponent() {
        return de.valrovik.app.di.AppComponent.AppComponentFactory.create(this);
    }

    /**
     * Returns the varargs array unchanged, so the single argument below yields a one-element
     * array.
     */
    private int[] ensureTileIds(int... ids) {
        return ids;
    }

    @Override
    protected int[] getApiKeys() {
        return ensureTileIds(3000016);
    }

    @Override
    public String getContactText() {
        return getString(R.string.contactLappwald);
    }

    @Override
    protected boolean isLegacyGeofence() {
        return false;
    }

    @Override
    protected String getCacheDirName() {
        return "LappwaldBikeRN.map.zip";
    }

    @Override
    protected Map<String, Integer> getDefaultPrefs() {
        // A new map is built on each call, so a caller that changes the returned map does not
        // affect later calls.
        Map<String, Integer> prefs = new HashMap<>();
        // poi:all and the three category keys get 2; every poi:type key below gets 0.
        prefs.put("poi:all", 2);
        prefs.put("poi:cat:Freizeit", 2);
        prefs.put("poi:cat:Infrastruktur", 2);
        prefs.put("poi:cat:Service", 2);
        prefs.put("poi:type:Apotheke", 0);
        prefs.put("poi:type:Arzt", 0);
        prefs.put("poi:type:Berggipfel", 0);
        prefs.put("poi:type:Bildstock", 0);
        prefs.put("poi:type:Bushaltestelle", 0);
        prefs.put("poi:type:Krankenhaus", 0);
        prefs.put("poi:type:Parkplatz", 0);
        prefs.put("poi:type:Post / Briefkasten", 0);
        prefs.put("poi:type:Sitzbank", 0);
        prefs.put("poi:type:Spielplatz", 0);
        prefs.put("poi:type:Wegkreuz", 0);
        prefs.put("poi:type:Zahnarzt", 0);
        return prefs;
    }

    @Override
    public boolean isDebugMode() {
        return true;
    }

}
