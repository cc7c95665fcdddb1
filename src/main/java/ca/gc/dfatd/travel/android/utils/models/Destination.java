/*
 * Holds one language's view of a country's advisory data, namely its id, code, name, update time,
 * latest advisory, emergency numbers and opening and closing texts, and passes it between
 * components as a Parcelable. The Parcel constructor reads back what writeToParcel writes, in the
 * same order, and CREATOR uses that constructor to rebuild objects.
 */
package ca.gc.dfatd.travel.android.utils.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class Destination implements Parcelable {
    /**
     * The first five fields have package access, so outside this package they can be set only
     * through the constructors; the last three are public.
     */
    int countryId;
    String twoDigitCode;
    String name;
    Date lastUpdatedTime;
    String latestAdvisory;
    public String emergencyNumbers;
    public String openingText;
    public String closingText;

    /**
     * Leaves all fields at their defaults: countryId 0 and every reference null.
     */
    public Destination() {
        // no op
    }

    public Destination(int countryId, String twoDigitCode, String name, Date lastUpdatedTime, String latestAdvisory,
                       String emergencyNumbers, String openingText, String closingText) {
        this.countryId = countryId;
        this.twoDigitCode = twoDigitCode;
        this.name = name;
        this.lastUpdatedTime = lastUpdatedTime;
        this.latestAdvisory = latestAdvisory;
        this.emergencyNumbers = emergencyNumbers;
        this.openingText = openingText;
        this.closingText = closingText;
    }

    @Override
    public String toString() {
        return "AssistanceDestination {" +
                "countryId='" + countryId + '\'' +
                "twoDigitCode='" + twoDigitCode + '\'' +
                ", name='" + name + '\'' +
                ", lastUpdatedTime='" + lastUpdatedTime + '\'' +
                ", latestAdvisory='" + latestAdvisory + '\'' +
                ", emergencyNumbers='" + emergencyNumbers + '\'' +
                ", openingText='" + openingText + '\'' +
                ", closingText='" + closingText + '\'' +
                '}';
    }

    /*---------------------------------------------------------------------------*/
    /* Parcelable stuff.                                                         */
    /*---------------------------------------------------------------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract: the framework reads this static field to recreate
     * objects and arrays, delegating to the Parcel constructor.
     */
    public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator() {
        @Override
        public Destination createFromParcel(Parcel source) {
            return new Destination(source);
        }

        @Override
        public Destination[] newArray(int size) {
            return new Destination[size];
        }
    };

    public Destination(Parcel source) {
        this.countryId = source.readInt();
        this.twoDigitCode = source.readString();
        this.name = source.readString();

        // 0 stands for no date, so lastUpdatedTime is left null. For example, a time written as
        // 1500 is read back as new Date(1500).
        long t = source.readLong();
        if (t != 0) {
            this.lastUpdatedTime = new Date(t);
        }

        this.latestAdvisory = source.readString();
        this.emergencyNumbers = source.readString();
        this.openingText = source.readString();
        this.closingText = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: the int id, two strings, the time as a
        // long, then the four text strings.
        dest.writeInt(this.countryId);
        dest.writeString(this.twoDigitCode);
        dest.writeString(this.name);
        // A null time is written as 0, the value the reader treats as missing.
        if (this.lastUpdatedTime != null) {
            dest.writeLong(this.lastUpdatedTime.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeString(this.latestAdvisory);
        dest.writeString(this.emergencyNumbers);
        dest.writeString(this.openingText);
        dest.writeString(this.closingText);
    }
}
