/*
 * Carries one dictionary entry's index plus the user's own annotations on it: a rating, category
 * tag ids, a note and a highlight. It is Parcelable, so it can travel in an Intent extra under
 * IntentExtraName. writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order, because the parcel holds no field names.
 */
package com.altatro.dict;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CustomizeListItem implements Parcelable {
    public static final String IntentExtraName="CustomizeListItem";
    public boolean tombstone;
    public DBIndex idx = new DBIndex();
    public String meta;
    public ArrayList<Long> categoryTag = new ArrayList<Long>();
    public int rating;
    public String note;
    public String highLight;

    public static final Parcelable.Creator<CustomizeListItem> CREATOR = new Parcelable.Creator<CustomizeListItem>() {
        @Override
        public CustomizeListItem createFromParcel(Parcel source) {
            return new CustomizeListItem(source);
        }

        @Override
        public CustomizeListItem[] newArray(int size) {
            return new CustomizeListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested DBIndex is written first, so the constructor must read it first, using
        // DBIndex's own class loader.
        dest.writeParcelable(idx, flags);
        dest.writeInt(rating);
        dest.writeList(categoryTag);
        dest.writeString(note);
        dest.writeString(highLight);
    }

    private CustomizeListItem(Parcel source) {
        idx=source.readParcelable(DBIndex.class.getClassLoader());
        rating=source.readInt();
        // readList appends into the list that the field initializer has already created, so the
        // item starts with exactly the parcelled tags.
        source.readList(categoryTag, null);
        note=source.readString();
        highLight=source.readString();
    }

    /**
     * Leaves idx as a fresh DBIndex and categoryTag as an empty list, never null.
     */
    public CustomizeListItem() {
    }


}
