/*
 * Immutable set of search filter choices, made of a distance band, a listing type and twelve
 * yes/no flags, that can be passed in a Parcel. The short constructors give the defaults
 * LESS_THAN_50, ALL and every flag off, with only useFeaturedLevel chosen by the caller.
 * writeToParcel stores both enums by name and the twelve flags as one boolean array, and the
 * private Parcel constructor reads them back in the same order.
 */
package com.quavaren.fourtwenty101;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterSetting implements Parcelable {
    
    public enum Distance {
        LESS_THAN_5,
        LESS_THAN_20,
        LESS_THAN_50,
        MORE_THAN_50
        ;
    }
    
    public enum Type {
        ALL,
        DISPENSARY,
        DELIVERY,
        DOCTOR
        ;
    }
    
    public final Distance distance;
    public final Type type;
    public final boolean isLabTested;
    public final boolean takesCreditCards;
    public final boolean hasAtm;
    public final boolean hasSecurity;
    public final boolean isAccessible;
    public final boolean is18Plus;
    public final boolean is21Plus;
    public final boolean hasCoupons;
    public final boolean vendorsOk;
    public final boolean isOrganic;
    public final boolean hasPhotos;
    public final boolean useFeaturedLevel;
    
    public FilterSetting() {
        this(false, Distance.LESS_THAN_50, Type.ALL, false, false, false, false, false, false, false, false, false, false, false);
    }
    
    public FilterSetting(boolean useFeaturedLevel) {
        this(useFeaturedLevel, Distance.LESS_THAN_50, Type.ALL, false, false, false, false, false, false, false, false, false, false, false);
    }
    
    /**
     * useFeaturedLevel comes first in this signature but is the last element of the parcel's flag
     * array.
     */
    public FilterSetting(boolean useFeaturedLevel, Distance distance, Type type, boolean isLabTested, boolean takesCreditCards, 
                boolean hasAtm, boolean hasSecurity, boolean isAccessible, boolean is18Plus, boolean is21Plus, 
                boolean hasCoupons, boolean vendorsOk, boolean isOrganic, boolean hasPhotos) {
        this.useFeaturedLevel = useFeaturedLevel;
        this.distance = distance;
        this.type = type;
        this.isLabTested = isLabTested;
        this.takesCreditCards = takesCreditCards;
        this.hasAtm = hasAtm;
        this.hasSecurity = hasSecurity;
        this.isAccessible = isAccessible;
        this.is18Plus = is18Plus;
        this.is21Plus = is21Plus;
        this.hasCoupons = hasCoupons;
        this.vendorsOk = vendorsOk;
        this.isOrganic = isOrganic;
        this.hasPhotos = hasPhotos;
    }
    
    /**
     * Android looks up this public static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FilterSetting> CREATOR = new Parcelable.Creator<FilterSetting>() {
            @Override
            public FilterSetting createFromParcel(Parcel parcel) {
                return new FilterSetting(parcel);
            }
    
            @Override
            public FilterSetting[] newArray(int size) {
                return new FilterSetting[size];
            }
        };
    
    private FilterSetting(Parcel in) {
        // Enums are matched by name with valueOf, so a name that matches no constant throws
        // IllegalArgumentException.
        distance = Distance.valueOf(in.readString());
        type = Type.valueOf(in.readString());
        // Indexes must follow the order used in writeToParcel; for example items[11] is
        // useFeaturedLevel because it is the last element written there.
        boolean[] items = in.createBooleanArray();
        isLabTested = items[0];
        takesCreditCards = items[1]; 
        hasAtm = items[2];
        hasSecurity = items[3];
        isAccessible = items[4];
        is18Plus = items[5];
        is21Plus = items[6];
        hasCoupons = items[7];
        vendorsOk = items[8];
        isOrganic = items[9];
        hasPhotos = items[10];
        useFeaturedLevel = items[11];
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is distance, type, then the flag array, which is the order the Parcel
        // constructor reads.
        out.writeString(distance.name());
        out.writeString(type.name());
        // A new flag has to be added here and read back at the matching index in the Parcel
        // constructor, or later flags shift by one.
        boolean[] items = {isLabTested, takesCreditCards, hasAtm, hasSecurity, isAccessible, is18Plus,
                                is21Plus, hasCoupons, vendorsOk, isOrganic, hasPhotos, useFeaturedLevel};
        out.writeBooleanArray(items);
    }
}
