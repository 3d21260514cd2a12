/*
 * Describes a node in a hierarchy of tracks, made up of an id, a parent id, a name and a leaf
 * flag, and can be passed between Android components as a Parcelable. Equality and hashing use
 * only the id, so two entries with the same id are equal whatever their names or parents.
 */
package de.valrovik.domain.entity.track;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackEntry implements Parcelable {
    public static final Parcelable.Creator<TrackEntry> CREATOR = new Parcelable.Creator<TrackEntry>() {
        @Override
        public TrackEntry createFromParcel(Parcel in) {
            return new TrackEntry(in);
        }

        @Override
        public TrackEntry[] newArray(int size) {
            return new TrackEntry[size];
        }
    };
    private final long id;
    private final long parentId;
    private final String name;
    private final boolean leaf;

    /**
     * The default entry uses -1 for both id and parent, so isValid is false and isTop is true.
     */
    public TrackEntry() {
        this(-1, null, -1, true);
    }

    public TrackEntry(long id, String name, long parentId, boolean leaf) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.leaf = leaf;
    }

    /**
     * Fields must be read in the order writeToParcel writes them: id, parent id, name, then the
     * leaf flag as a byte.
     */
    protected TrackEntry(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        name = in.readString();
        leaf = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof TrackEntry && this.id == ((TrackEntry) obj).id);
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getParentID() {
        return parentId;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) + 17 * 31;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isTop() {
        return parentId == -1;
    }

    public boolean isValid() {
        return id != -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeString(name);
        dest.writeByte((byte) (leaf ? 1 : 0));
    }
}
