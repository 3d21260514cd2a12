package de.valrovik.lib.info;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.search.SearchResult;

/**
 * A POI that can be used as {@link Parcelable}.
 */
public class Poi implements Parcelable {

    public static final Parcelable.Creator<Poi> CREATOR = new Parcelable.Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel source) {
            return new Poi(source);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    private final Coord pos;
    private final String name;
    private final int id;
    private final int category;
    private final int info;
    private final String shortDescription;
    private final boolean infoPoint;
    private final boolean forChild;
    private final String trackTag;
    private final String stampTag;
    private String firstAudioUrl;

    /**
     * Must read in exactly the order writeToParcel writes: lat, lon, name, id, category, info,
     * description, two flag bytes, track tag, stamp tag, audio URL.
     */
    protected Poi(Parcel source) {
        // Java evaluates arguments left to right, so latitude is read before longitude.
        pos = new Coord(source.readDouble(), source.readDouble());
        name = source.readString();
        id = source.readInt();
        category = source.readInt();
        info = source.readInt();
        shortDescription = source.readString();
        // Flags travel as bytes; any non-zero byte means true.
        infoPoint = (source.readByte() != 0);
        forChild = (0 != source.readByte());
        trackTag = source.readString();
        stampTag = source.readString();
        firstAudioUrl = source.readString();
    }

    /**
     * Creates a new instance.
     *
     * @param searchResult the search result to use as a base; must not be <code>null</code>
     */
    public Poi(SearchResult searchResult) {
        // Index becomes id and rank becomes info. firstAudioUrl stays null here and is filled
        // lazily by getFirstAudioUrl.
        pos = searchResult.getPosition();
        name = searchResult.getName();
        id = searchResult.getIndex();
        category = searchResult.getCategory();
        info = searchResult.getRank();
        // This local shadows the info field. loadInfo reads the category and info fields, so both
        // must be assigned before this call.
        PoiInfo info = loadInfo();
        // These flags and tags are a snapshot taken now; later repository reloads do not change
        // them.
        infoPoint = checkInfoPoint(info);
        forChild = checkForChild(info);
        shortDescription = shortDescriptionOf(info);
        trackTag = trackTagOf(info);
        stampTag = stampTagOf(info);
    }

    private boolean checkForChild(PoiInfo info) {
        return info != null && info.hasChildStamp();
    }

    private boolean checkInfoPoint(PoiInfo info) {
        return info != null && info.isSelected();
    }

    private String shortDescriptionOf(PoiInfo poi) {
        return poi != null ? poi.getDescription() : null;
    }

    /**
     * Loads the associated poi info.
     *
     * @return the poi info; <code>null</code> if none
     */
    private PoiInfo loadInfo() {
        // only POIs (category 1) have stored infos
        if (category == SearchResult.CAT_POI && info > 0) {
            // Looked up anew on every call, so getPhoto, isMarkable and isMarked follow the latest
            // repository contents.
            return PoiRepository.getInstance().getPoi(info);
        }
        return null;
    }

    private String stampTagOf(PoiInfo poi) {
        // Priority is drive-by, then ack, then NFC; null if none is present.
        return poi != null ?
                (poi.hasDriveBy() ? poi.getDriveByTag() : (poi.hasAck() ? poi.getAckTag() : (poi.hasNfc() ? poi.getNfcTag() : null)))
                : null;
    }

    private String trackTagOf(PoiInfo poi) {
        return poi != null && poi.hasTrack() ? poi.getTrackTag() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the category.
     *
     * @return the category
     * @see SearchResult#getCategory()
     */
    public int getCategory() {
        return category;
    }

    /**
     * Returns the first audio URL.
     *
     * @return the URL, or <code>null</code> if none
     */
    public String getFirstAudioUrl() {
        // The URL is cached only once a link is found; with no links, every call asks the native
        // side again. info <= 0 never asks.
        if (null == firstAudioUrl && info > 0) {
            String[] audioLinks = JNIGlue.getInstance().poiAudioLinks(info);
            if (audioLinks != null && audioLinks.length > 0) {
                firstAudioUrl = audioLinks[0];
            }
        }
        return firstAudioUrl;
    }

    /**
     * Returns the id.
     *
     * @return the id
     * @see SearchResult#getIndex()
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the info.
     *
     * @return the info
     * @see SearchResult#getRank()
     */
    public int getInfo() {
        return info;
    }

    /**
     * Returns the name.
     *
     * @return the name
     * @see SearchResult#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the photo.
     *
     * @return the poi photo, or <code>null</code> if there is none
     */
    public Bitmap getPhoto() {
        PoiInfo info = loadInfo();
        return info != null ? info.getIcon() : null;
    }

    /**
     * Returns the position.
     *
     * @return the position
     * @see SearchResult#getPosition()
     */
    public Coord getPos() {
        return pos;
    }

    /**
     * Returns the short description.
     *
     * @return the short description; <code>null</code> if none
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * Returns the tag to use for tourist stamps.
     *
     * @return the tag; <code>null</code> if none
     */
    public String getStampTag() {
        return stampTag;
    }

    /**
     * Returns the tag to use for tracks.
     *
     * @return the tag; <code>null</code> if none
     */
    public String getTrackTag() {
        return trackTag;
    }

    /**
     * Checks whether this is a POI for children.
     *
     * @return <code>true</code> if this a POI for children; else <code>false</code>
     */
    public boolean isForChild() {
        return forChild;
    }

    /**
     * Checks whether this is an information point.
     *
     * @return <code>true</code> if this is an information point; else <code>false</code>
     */
    public boolean isInfoPoint() {
        return infoPoint;
    }

    /**
     * Checks if this POI can be marked.
     *
     * @return <code>true</code> if this POI can be marked; else <code>false</code>
     */
    public boolean isMarkable() {
        PoiInfo info = loadInfo();
        return info != null && info.hasAnyTag();
    }

    /**
     * Checks whether this POI is marked.
     *
     * @return <code>true</code> if this POI is marked; else <code>false</code>
     */
    public boolean isMarked() {
        PoiInfo info = loadInfo();
        return info != null && info.isRecorded();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pos must not be null here.
        dest.writeDouble(pos.getLatitude());
        dest.writeDouble(pos.getLongitude());
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(category);
        dest.writeInt(info);
        dest.writeString(shortDescription);
        dest.writeByte((byte) (infoPoint ? 1 : 0));
        dest.writeByte((byte) (forChild ? 1 : 0));
        dest.writeString(trackTag);
        dest.writeString(stampTag);
        dest.writeString(firstAudioUrl);
    }

}
