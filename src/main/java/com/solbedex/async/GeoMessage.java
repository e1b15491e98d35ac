/*
 * Carries one geo message: a title, a site URL, text, an image URL, an id and a latitude and
 * longitude kept as strings. It can be sent between components as a Parcel. The constructor reads
 * the fields in exactly the order writeToParcel writes them, and CREATOR rebuilds a message
 * through that constructor.
 */
package com.solbedex.async;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoMessage implements Parcelable {
	
	public String title;
	public String siteURL;
	public String message;
	public String imageURL;
	public int id;
	public String latitude;
	public String longitude;
	
	/**
	 * The reads must match writeToParcel field for field, with id last, or every later field is
	 * read from the wrong place.
	 */
	public GeoMessage(Parcel in) {
		
		title = in.readString();
		siteURL = in.readString();
		message = in.readString();
		imageURL = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		id = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(title);
		dest.writeString(siteURL);
		dest.writeString(message);
		dest.writeString(imageURL);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeInt(id);
	}
	
    /**
     * Android finds this field by the name CREATOR when it unpacks a GeoMessage from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GeoMessage createFromParcel(Parcel in) {
            return new GeoMessage(in);
        }

        public GeoMessage[] newArray(int size) {
            return new GeoMessage[size];
        }
    };

}
