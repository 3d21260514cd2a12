package de.valrovik.lib.info;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.update.detail.Attributes;
import app.update.detail.Picture;
import app.update.detail.Place;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.search.SearchResult;

/**
 * An unpacked POI info.
 */
public class PoiInfo {

    private final int id;
    private final int info;
    private final Coord coord;
    private final String name;
    private final String description;
    private final Bitmap icon;

    private final Attributes tags;

    /**
     * Shared by all instances and null until setSelectionTag is called; isSelected passes it to
     * hasKey as is.
     */
    private static String selectionTag;

    /**
     * Returns the name of the tag for the state of the user selection.
     *
     * @return the name of the tag for the state of the user selection
     */
    public static String getSelectionTag() {
        return selectionTag;
    }

    /**
     * Returns the name of the tag that indicates a tourist information.
     *
     * @return the name of the tag that indicates a tourist information
     */
    public static String getTouristInfoTag() {
        // The same key that isTouristInfo checks.
        return "tourist_info";
    }

    /**
     * Sets the name of the tag for the state of the user selection.
     *
     * @param selectionTag the name of the tag for the state of the user selection; may be
     *                     <code>null</code>
     */
    public static void setSelectionTag(String selectionTag) {
        PoiInfo.selectionTag = selectionTag;
    }

    public PoiInfo(int info, Place place) {
        this.info = info;
        // The place rank becomes id, while info is the repository key. toPoi hands them back as
        // index and rank, so Poi.loadInfo finds this entry again by info.
        this.id = place.getRank();
        this.coord = place.getLocation();
        this.name = place.getTitle();
        // Holds the place URL, or "" when there is none; never null.
        this.description = place.hasUrl() ? place.getUrl() : "";
        this.tags = place.getAttributes();
        this.icon = decodeIcon(place);
    }

    private Bitmap decodeIcon(Place place) {
        if (place.hasImage()) {
            Picture picture = place.getImage();
            // Undecodable image data yields a null icon even when the place has an image.
            return BitmapFactory.decodeByteArray(picture.getData(), 0, picture.getData().length);
        }
        return null;
    }

    /**
     * Returns a {@link Poi} for this info.
     *
     * @return the POI
     */
    public Poi toPoi() {
        SearchResult searchResult = new SearchResult(coord, name, id, SearchResult.CAT_POI, info);
        return new Poi(searchResult);
    }

    public String getAckTag() {
        return tags.getValue("ack_tag");
    }

    public String getDriveByTag() {
        return tags.getValue("driveby_tag");
    }

    public String getName() {
        return name;
    }

    public String getNfcTag() {
        return tags.getValue("nfc_tag");
    }

    /**
     * Returns the icon for the POI.
     *
     * @return the icon for the POI
     */
    public Bitmap getIcon() {
        return icon;
    }

    /**
     * Returns the description of the POI.
     *
     * @return the description; may be empty
     */
    public String getDescription() {
        return description;
    }

    public String getTrackTag() {
        return tags.getValue("track_tag");
    }

    public boolean hasAck() {
        return tags.hasValue("ack_tag");
    }

    public boolean hasDriveBy() {
        return tags.hasValue("driveby_tag");
    }

    public boolean hasNfc() {
        return tags.hasValue("nfc_tag");
    }

    public boolean hasTrack() {
        return tags.hasValue("track_tag");
    }

    public boolean hasChildStamp() {
        // child_stamp needs only the key, while the stamp and track checks use hasValue.
        return tags.hasKey("child_stamp");
    }

    /**
     * Checks whether the POI has the state that indicates the user selection.
     *
     * @return <code>true</code> if the POI is in the user selection; else <code>false</code>
     */
    public boolean isSelected() {
        return tags.hasKey(selectionTag);
    }

    /**
     * Checks whether the POI has any stamp tag.
     *
     * @return <code>true</code> if the POI has any stamp; else <code>false</code>
     */
    public boolean hasAnyTag() {
        return hasNfc() || hasAck() || hasDriveBy();
    }

    /**
     * Checks whether the POI has already been recorded.
     *
     * @return <code>true</code> if one of the POI's tags has already been recorded; else <code>false</code>
     */
    public boolean isRecorded() {
        // && binds tighter than ||, so each tag is looked up only when present, and the check
        // stops at the first recorded one.
        return hasNfc() && JNIGlue.getInstance().isTagRecorded(getNfcTag()) ||
                hasAck() && JNIGlue.getInstance().isTagRecorded(getAckTag()) ||
                hasDriveBy() && JNIGlue.getInstance().isTagRecorded(getDriveByTag());
    }

    /**
     * Checks whether the POI describes a tourist information.
     *
     * @return <code>true</code> if the POI describes a tourist information; else <code>false</code>
     */
    public boolean isTouristInfo() {
        return tags.hasKey("tourist_info");
    }

}
