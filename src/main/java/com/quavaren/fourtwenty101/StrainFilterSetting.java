/*
 * Holds an immutable set of strain filter choices, a strain type plus fourteen flags for growth
 * type, flowering weeks 6 to 14 and yield, and lets it pass between screens as a Parcelable.
 * writeToParcel writes the type name and then one boolean array. The Parcel constructor reads them
 * back by index, so the field order in both lists must stay the same.
 */
package com.quavaren.fourtwenty101;

import android.os.Parcel;
import android.os.Parcelable;

public class StrainFilterSetting implements Parcelable {
	
	/**
	 * Android calls this to rebuild instances from a Parcel; createFromParcel hands the work to
	 * the private Parcel constructor.
	 */
	public static final Parcelable.Creator<StrainFilterSetting> CREATOR = new Creator<StrainFilterSetting>() {
		
		@Override
		public StrainFilterSetting[] newArray(int size) {
			return new StrainFilterSetting[size];
		}
		
		@Override
		public StrainFilterSetting createFromParcel(Parcel source) {
			return new StrainFilterSetting(source);
		}
	};
	
	public final Type type;
	public final boolean isPhotoperiod;
	public final boolean isAutoflower;
	public final boolean isWeek6;
	public final boolean isWeek7;
	public final boolean isWeek8;
	public final boolean isWeek9;
	public final boolean isWeek10;
	public final boolean isWeek11;
	public final boolean isWeek12;
	public final boolean isWeek13;
	public final boolean isWeek14;
	public final boolean isLowYield;
	public final boolean isAverageYield;
	public final boolean isHighYield;
	
	/**
	 * Default filter: Type.ALL with every growth type, week and yield flag cleared.
	 */
	public StrainFilterSetting() {
		this(Type.ALL, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}
	
	/**
	 * Every argument is positional and all but the first are booleans, so a swapped pair still
	 * compiles; the order matches the parcel array order.
	 */
	public StrainFilterSetting(
			Type type, boolean isPhotoperiod, boolean isAutoflower,
			boolean isWeek6, boolean isWeek7, boolean isWeek8,
			boolean isWeek9, boolean isWeek10, boolean isWeek11,
			boolean isWeek12, boolean isWeek13, boolean isWeek14,
			boolean isLowYield, boolean isAverageYield, boolean isHighYield) {
		this.type = type;
		this.isPhotoperiod = isPhotoperiod;
		this.isAutoflower = isAutoflower;
		this.isWeek6 = isWeek6;
		this.isWeek7 = isWeek7;
		this.isWeek8 = isWeek8;
		this.isWeek9 = isWeek9;
		this.isWeek10 = isWeek10;
		this.isWeek11 = isWeek11;
		this.isWeek12 = isWeek12;
		this.isWeek13 = isWeek13;
		this.isWeek14 = isWeek14;
		this.isLowYield = isLowYield;
		this.isAverageYield = isAverageYield;
		this.isHighYield = isHighYield;
	}
	
	private StrainFilterSetting(Parcel in) {
		// Type.valueOf throws IllegalArgumentException if the stored name matches no constant, for
		// example after a constant is renamed.
		type = Type.valueOf(in.readString());
		// Indices 0 to 13 follow the array built in writeToParcel: the two growth types, weeks 6
		// through 14 at 2 to 10, then the three yields at 11 to 13.
		boolean[] items = in.createBooleanArray();
		isPhotoperiod = items[0];
		isAutoflower = items[1];
		isWeek6 = items[2];
		isWeek7 = items[3];
		isWeek8 = items[4];
		isWeek9 = items[5];
		isWeek10 = items[6];
		isWeek11 = items[7];
		isWeek12 = items[8];
		isWeek13 = items[9];
		isWeek14 = items[10];
		isLowYield = items[11];
		isAverageYield = items[12];
		isHighYield = items[13];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The name is written so the reader can recover the constant with valueOf; type must be
		// non-null here, or name() throws NullPointerException.
		out.writeString(type.name());
		boolean[] items = new boolean[]{
			isPhotoperiod,
			isAutoflower,
			isWeek6,
			isWeek7,
			isWeek8,
			isWeek9,
			isWeek10,
			isWeek11,
			isWeek12,
			isWeek13,
			isWeek14,
			isLowYield,
			isAverageYield,
			isHighYield,
		};
		out.writeBooleanArray(items);
	}
	
	public static enum Type {
		ALL,
		SATIVA,
		INDICA,
		HYBRID
	}

}
