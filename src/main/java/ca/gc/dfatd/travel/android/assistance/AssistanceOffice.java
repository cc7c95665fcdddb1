/*
 * Immutable record of one assistance office that can travel between Android components as a
 * Parcelable. Instances come from the field constructor or from a parcel. The Parcel constructor
 * reads exactly the sequence that writeToParcel produces, and CREATOR is the hook Android uses to
 * rebuild an instance. ContactUtils builds map, call, email and link actions from these fields,
 * and a selection key from countryCode and cityName.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One assistance office as stored in ASSISTANCE_OFFICE. assistanceCountryCode is the country whose
 * list holds the office; countryCode is the country the office stands in. A latitude or longitude
 * of 0.0 means the office has no position.
 */
public final class AssistanceOffice implements Parcelable {

    public final String assistanceCountryCode;
    public final String countryCode;
    public final String countryName;
    public final String cityName;
    public final String address;
    public final String postalCode;
    public final double latitude;
    public final double longitude;
    public final boolean isHonorary;
    public final boolean passportServices;
    public final String officeType;
    public final String phone;
    public final String emergencyPhone;
    public final String fax;
    public final String email1;
    public final String email2;
    public final String email3;
    public final String url;
    public final String facebook;
    public final String facebookLabel;
    public final String twitter;
    public final String twitterLabel;
    public final String consularDistrict;
    public final String note1Title;
    public final String note1Text;
    public final String note2Title;
    public final String note2Text;
    public final String note3Title;
    public final String note3Text;

    /**
     * Stores every argument as given, with no checks, so any string may be null. The parameter
     * order is also the order in which the Parcel constructor reads.
     */
    public AssistanceOffice(String assistanceCountryCode, String countryCode, String countryName, String cityName,
                            String address, String postalCode, double latitude, double longitude, boolean isHonorary,
                            boolean passportServices, String officeType, String phone, String emergencyPhone, String fax,
                            String email1, String email2, String email3, String url, String facebook, String facebookLabel,
                            String twitter, String twitterLabel, String consularDistrict, String note1Title,
                            String note1Text, String note2Title, String note2Text, String note3Title, String note3Text) {
        this.assistanceCountryCode = assistanceCountryCode;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.cityName = cityName;
        this.address = address;
        this.postalCode = postalCode;
        // ContactUtils.openMap treats either coordinate being 0.0 as no position and searches the
        // map by address, city and country instead.
        this.latitude = latitude;
        this.longitude = longitude;
        this.isHonorary = isHonorary;
        this.passportServices = passportServices;
        this.officeType = officeType;
        this.phone = phone;
        this.emergencyPhone = emergencyPhone;
        this.fax = fax;
        this.email1 = email1;
        this.email2 = email2;
        this.email3 = email3;
        this.url = url;
        this.facebook = facebook;
        this.facebookLabel = facebookLabel;
        this.twitter = twitter;
        this.twitterLabel = twitterLabel;
        this.consularDistrict = consularDistrict;
        this.note1Title = note1Title;
        this.note1Text = note1Text;
        this.note2Title = note2Title;
        this.note2Text = note2Text;
        this.note3Title = note3Title;
        this.note3Text = note3Text;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public AssistanceOffice(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in parameter order. The two
        // booleans come back from ints, where any nonzero value is true. Moving one read here
        // without the matching write in writeToParcel shifts every later field.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readDouble(), in.readDouble(), in.readInt() != 0, in.readInt() != 0, in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels an
     * AssistanceOffice, for example from an Intent extra or a saved Bundle.
     */
    public static final Parcelable.Creator<AssistanceOffice> CREATOR = new Parcelable.Creator<AssistanceOffice>() {
        @Override
        public AssistanceOffice createFromParcel(Parcel in) {
            return new AssistanceOffice(in);
        }

        @Override
        public AssistanceOffice[] newArray(int size) {
            // Returns an array of the requested size with null entries, as the Creator contract
            // expects for arrays of parcelables.
            return new AssistanceOffice[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written strings may be null, and readString then returns null, so null fields survive a
        // round trip.
        dest.writeString(assistanceCountryCode);
        dest.writeString(countryCode);
        dest.writeString(countryName);
        dest.writeString(cityName);
        dest.writeString(address);
        dest.writeString(postalCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Booleans go out as 1 or 0, matching the readInt() != 0 checks in the Parcel constructor.
        dest.writeInt(isHonorary ? 1 : 0);
        dest.writeInt(passportServices ? 1 : 0);
        dest.writeString(officeType);
        dest.writeString(phone);
        dest.writeString(emergencyPhone);
        dest.writeString(fax);
        dest.writeString(email1);
        dest.writeString(email2);
        dest.writeString(email3);
        dest.writeString(url);
        dest.writeString(facebook);
        dest.writeString(facebookLabel);
        dest.writeString(twitter);
        dest.writeString(twitterLabel);
        dest.writeString(consularDistrict);
        dest.writeString(note1Title);
        dest.writeString(note1Text);
        dest.writeString(note2Title);
        dest.writeString(note2Text);
        dest.writeString(note3Title);
        dest.writeString(note3Text);
    }

    @Override
    public String toString() {
        // Shows only the country code, city and office type, e.g. AssistanceOffice{FR, Paris,
        // Embassy}; the other fields are left out.
        return "AssistanceOffice{" + countryCode + ", " + cityName + ", " + officeType + "}";
    }
}
