/*
 * Mutable record of one office from an advisory group, passed between Android components as a
 * Parcelable. The parcel holds the fields in a fixed sequence: five strings, the two coordinates,
 * one array of four flags, eleven strings and a second copy of countryName. The Parcel constructor
 * reads that sequence back, and CREATOR is the hook Android uses to rebuild an instance.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One office listed in an advisory group, with its country, address, location, contacts and hours.
 */
public final class AdvisoryOffice implements Parcelable {

    public String countryName;
    public String cityName;
    public String address;
    private String postalAddress;
    private String countryCode;
    private String emergencyPhone;
    private String fax;
    /**
     * Public and mutable, so code holding an instance can move the office; whatever values are set
     * are what writeToParcel sends.
     */
    public double latitude;
    public double longitude;
    private boolean isPrimary;
    private boolean isHonorary;
    private boolean isPartner;
    public boolean hasPassportServices;
    public String officeType;
    public String phone;
    public String email;
    private String url;
    public String facebook;
    public String facebookLabel;
    public String twitter;
    public String twitterLabel;
    public String notes;

    /**
     * Stores each argument as given, with no checks. Unlike AssistanceOffice, it has a single
     * email and one notes string.
     */
    public AdvisoryOffice(String countryCode, String countryName, String cityName, String address, String postalAddress, double latitude, double longitude, boolean isPrimary, boolean isHonorary, boolean isPartner, boolean hasPassportServices, String officeType, String phone, String emergencyPhone, String fax, String email, String url, String facebook, String facebookLabel, String twitter, String twitterLabel, String notes) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.cityName = cityName;
        this.address = address;
        this.postalAddress = postalAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isPrimary = isPrimary;
        this.isHonorary = isHonorary;
        this.isPartner = isPartner;
        this.hasPassportServices = hasPassportServices;
        this.officeType = officeType;
        this.phone = phone;
        this.emergencyPhone = emergencyPhone;
        this.fax = fax;
        this.email = email;
        this.url = url;
        this.facebook = facebook;
        this.facebookLabel = facebookLabel;
        this.twitter = twitter;
        this.twitterLabel = twitterLabel;
        this.notes = notes;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. A new field needs the same
     * position in both methods.
     */
    public AdvisoryOffice(final Parcel in) {
        // Reads must follow writeToParcel's sequence field for field. One read out of place makes
        // every later read take the wrong value or type.
        this.countryCode = in.readString();
        this.countryName = in.readString();
        this.cityName = in.readString();
        this.address = in.readString();
        this.postalAddress = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // readBooleanArray requires the array length to match the written length of four, or it
        // throws. The initial values here are only placeholders and are overwritten.
        boolean[] b = new boolean[]{this.isPrimary, this.isHonorary, this.isPartner, this.hasPassportServices};
        in.readBooleanArray(b);
        this.isPrimary = b[0];
        this.isHonorary = b[1];
        this.isPartner = b[2];
        this.hasPassportServices = b[3];
        this.officeType = in.readString();
        this.phone = in.readString();
        this.emergencyPhone = in.readString();
        this.fax = in.readString();
        this.email = in.readString();
        this.url = in.readString();
        this.facebook = in.readString();
        this.facebookLabel = in.readString();
        this.twitter = in.readString();
        this.twitterLabel = in.readString();
        // notes is the last distinct field. The string read after it is the second copy of
        // countryName, which replaces the value read at the start.
        this.notes = in.readString();
        // countryName is repeated at the end of the parcel
        this.countryName = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed and come back as null from readString.
        dest.writeString(this.countryCode);
        dest.writeString(this.countryName);
        dest.writeString(this.cityName);
        dest.writeString(this.address);
        dest.writeString(this.postalAddress);
        // Latitude comes before longitude, the same order the Parcel constructor uses with
        // readDouble.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // The flag order isPrimary, isHonorary, isPartner, hasPassportServices must match the
        // indexes used in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{this.isPrimary, this.isHonorary, this.isPartner, this.hasPassportServices});
        // Strings resume after the flag array in the sequence officeType through notes, and the
        // Parcel constructor reads them back in that order.
        dest.writeString(this.officeType);
        dest.writeString(this.phone);
        dest.writeString(this.emergencyPhone);
        dest.writeString(this.fax);
        dest.writeString(this.email);
        dest.writeString(this.url);
        dest.writeString(this.facebook);
        dest.writeString(this.facebookLabel);
        dest.writeString(this.twitter);
        dest.writeString(this.twitterLabel);
        dest.writeString(this.notes);
        // countryName is repeated at the end of the parcel
        dest.writeString(this.countryName);
    }

    /**
     * Android looks up this public static field by the name CREATOR to unparcel an AdvisoryOffice,
     * for example from an Intent extra or a saved Bundle.
     */
    public static final Parcelable.Creator<AdvisoryOffice> CREATOR = new Parcelable.Creator() {
        public AdvisoryOffice createFromParcel(Parcel in) {
            return new AdvisoryOffice(in);
        }

        public AdvisoryOffice[] newArray(int size) {
            // Returns an array of the requested size with null entries, as Parcelable.Creator
            // expects.
            return new AdvisoryOffice[size];
        }
    };

}
