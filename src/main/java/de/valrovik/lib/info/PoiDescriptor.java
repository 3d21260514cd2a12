/*
 * Holds one selected Poi and derives display texts and icons for it, relative to a DirectedCoord
 * fixed at construction. setPoi must come before title, icon, hasIcon, info, hasInfo and
 * getPhotoOrNull, which read the POI directly; only hasPoi and categoryText handle a cleared POI.
 * setPoi computes distance and bearing once, so distanceText shows the state at selection time,
 * while relativeHeading also reads the location's current heading. Icons for streets, positions,
 * tracks and waypoints are decoded once in the constructor; POI icons come from the shared bitmap
 * cache, keyed by POI id.
 */
package de.valrovik.lib.info;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import app.nav.DrawableRes;
import app.nav.StringResources;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.BitmapCache;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.DistanceFormatter;

/**
 * Provides access to all relevant information for a POI just selected by the user.
 */
public class PoiDescriptor {

    private final Resources resources;
    private final Bitmap waypointIcon;
    private final Bitmap selectedIcon;
    private final Bitmap streetIcon;
    private final Bitmap trackIcon;
    private final DirectedCoord location;
    private final SparseArray<String> resultNames;
    private final BitmapCache bitmapSource;
    private Poi poi;
    /**
     * Distance and bearing stay 0 until the first setPoi and keep their last values after clear.
     */
    private double distance = 0;
    private double bearing = 0;

    public PoiDescriptor(DirectedCoord location, Resources resources) {
        this.location = location;
        this.resources = resources;
        bitmapSource = AppHolders.getAppHolder().getBitmapCache();
        // Maps a POI id to its type name in the locale of the given resources; categoryText reads
        // it for POI-category entries.
        resultNames = DatasetUtils.getPoiTypes(FormatUtils.getLocale(resources));
        selectedIcon = BitmapFactory.decodeResource(resources, DrawableRes.ic_sel_position);
        streetIcon = BitmapFactory.decodeResource(resources, DrawableRes.ic_street);
        waypointIcon = BitmapFactory.decodeResource(resources, DrawableRes.ic_waypoint);
        trackIcon = BitmapFactory.decodeResource(resources, DrawableRes.ic_track);
    }

    private String formatDistance(double distanceInMeters) {
        return DistanceFormatter.formatDistance(distanceInMeters, FormatUtils.getLocale(resources));
    }

    private String formatDirection(double direction) {
        // spread the directions over 45-degree sectors
        double relativeAngle = Math.IEEEremainder(direction + 22.5, 360.0);
        // Index 0 is South because index 0 covers relative angles just above -180, that is
        // bearings near 180.
        int[] directionNames = {StringResources.dirShortSouth, StringResources.dirShortSouthWest,
                StringResources.dirShortWest, StringResources.dirShortNorthWest, StringResources.dirShortNorth,
                StringResources.dirShortNorthEast, StringResources.dirShortEast, StringResources.dirShortSouthEast};
        // Adding 180 maps the angle to 0..360, so dividing by 45 gives 0..8; the modulo folds 8
        // (bearing 157.5, remainder 180) back to South. For example, bearing 90 gives 112.5, then
        // 292.5 / 45, index 6, which is East; bearing 0 gives index 4, North.
        int sectorIndex = (int) ((relativeAngle + 180) / 45) % directionNames.length;
        return resources.getString(directionNames[sectorIndex]);
    }

    private String categoryText(int fallback) {
        if (!hasPoi()) {
            return resources.getString(fallback);
        }
        switch (poi.getCategory()) {
            case SearchResult.CAT_COORD: // position
                return resources.getString(StringResources.searchResultPosition);
            case SearchResult.CAT_POI: // POI
                // Uses the type name stored for this POI id, or the fallback text when the id has
                // no entry.
                return resultNames.get(poi.getId(), resources.getString(fallback));
            case SearchResult.CAT_CITY: // place
                return resources.getString(StringResources.searchResultPlace);
            case SearchResult.CAT_STREET: // street
                return resources.getString(StringResources.searchResultStreet);
            case SearchResult.CAT_WAYPOINT: // waypoint
                return resources.getString(StringResources.searchResultWaypoint);
            case SearchResult.CAT_TRACK: // track
                return resources.getString(StringResources.searchResultTrack);
            default:
                return resources.getString(fallback);
        }
    }


    private String formatCoord(Coord pos) {
        double lat = pos.getLatitude();
        double lon = pos.getLongitude();
        // The sign picks the hemisphere letter, and the absolute values keep the printed numbers
        // positive.
        int latDir = lat < 0.0 ? StringResources.dirShortSouth : StringResources.dirShortNorth;
        int lonDir = lon < 0.0 ? StringResources.dirShortWest : StringResources.dirShortEast;
        return resources.getString(StringResources.coordName, Math.abs(lat), resources.getString(latDir),
                Math.abs(lon), resources.getString(lonDir));
    }

    /**
     * Returns a text that describes the distance.
     *
     * @return the distance text
     */
    public String distanceText() {
        String distanceText = formatDistance(distance);
        // The direction is left out when the rounded distance is 0, because a bearing to a point
        // that close carries no meaning.
        if (hasDirection()) {
            String directionText = formatDirection(bearing);
            return distanceText + " " + directionText;
        } else {
            return distanceText;
        }
    }

    public String title() {
        // Coordinate entries are titled with their formatted latitude and longitude instead of a
        // name.
        return poi.getCategory() == SearchResult.CAT_COORD ? formatCoord(poi.getPos()) : poi.getName();
    }

    /**
     * Returns the image or <code>null</code> if no image.
     *
     * @return the image or <code>null</code> if no image.
     */
    public Bitmap icon() {
        // Checking hasIcon first means a POI whose id has no cached bitmap returns null.
        if (!hasIcon()) {
            return null;
        }
        switch (poi.getCategory()) {
            case SearchResult.CAT_POI: // POI
                return bitmapSource.getBitmap(poi.getId());
            case SearchResult.CAT_STREET: // street
                return streetIcon;
            case SearchResult.CAT_COORD: // position
                return selectedIcon;
            case SearchResult.CAT_TRACK: // track
                return trackIcon;
            case SearchResult.CAT_WAYPOINT: // waypoint
                return waypointIcon;
            default:
                return null;
        }
    }

    /**
     * Gibt das POI-Foto zurück oder <code>null</code>, falls nicht verfügbar.
     *
     * @return das Foto, oder <code>null</code>
     */
    public Bitmap getPhotoOrNull() {
        return poi.getPhoto();
    }

    public Poi getPoi() {
        return poi;
    }

    /**
     * Returns the heading relative to the current position
     *
     * @return the heading relative to the current position
     */
    public double relativeHeading() {
        // Not normalised: a bearing of 10 with a heading of 350 gives -340.
        return bearing - location.getHeading();
    }

    public int info() {
        return poi.getInfo();
    }

    /**
     * Returns the text describing the category of the POI.
     *
     * @return the category text
     */
    public String emptyText() {
        return categoryText(StringResources.empty);
    }

    /**
     * Checks whether there is an icon that can be displayed for the POI.
     *
     * @return <code>true</code> if there is an icon; else <code>false</code>
     */
    public boolean hasIcon() {
        switch (poi.getCategory()) {
            case SearchResult.CAT_POI: // POI
                // POI icons exist only when the cache is available and holds a bitmap for this id;
                // all other listed categories use the fixed icons.
                return bitmapSource != null && bitmapSource.hasBitmap(poi.getId());
            case SearchResult.CAT_STREET: // street
                return true;
            case SearchResult.CAT_COORD: // position
                return true;
            case SearchResult.CAT_TRACK: // track
                return true;
            case SearchResult.CAT_WAYPOINT: // waypoint
                return true;
            default:
                return false;
        }
    }

    public boolean hasInfo() {
        // A positive info value is what lets the loader request the detailed info HTML.
        return poi.getInfo() > 0;
    }

    /**
     * Clears the POI information.
     */
    public void clear() {
        poi = null;
    }

    public boolean hasPoi() {
        return poi != null;
    }

    public boolean hasDirection() {
        // A distance of 0.4 rounds to 0, so no direction is shown; 0.5 rounds to 1, so it is.
        return Math.round(distance) >= 1;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
        // Distance and bearing are measured once, from the location as it is at selection time.
        this.distance = location.distanceTo(poi.getPos());
        this.bearing = location.bearingTo(poi.getPos());
    }

}
