/*
 * Holds a two-digit code and a name together and passes them between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must stay in step: the code is written and
 * read first and the name second. CREATOR rebuilds instances through that constructor.
 */
package ca.gc.dfatd.travel.android.utils.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class CityCountrySearch implements Parcelable {
    public String twoDigitCode;
    public String name;

    /**
     * Leaves both fields null, for callers that fill them in afterwards.
     */
    public CityCountrySearch() {
        // no op
    }

    public CityCountrySearch(String twoDigitCode, String name) {
        this.twoDigitCode = twoDigitCode;
        this.name = name;
    }

    @Override
    public String toString() {
        return "AssistanceCityCountrySearch {" +
                "twoDigitCode='" + twoDigitCode + '\'' +
                ", name='" + name + '\'' +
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
     * single objects and arrays of this type.
     */
    public static final Parcelable.Creator<CityCountrySearch> CREATOR = new Parcelable.Creator() {
        @Override
        public CityCountrySearch createFromParcel(Parcel source) {
            return new CityCountrySearch(source);
        }

        @Override
        public CityCountrySearch[] newArray(int size) {
            return new CityCountrySearch[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them; swapping the two reads would put the
     * name into twoDigitCode.
     */
    public CityCountrySearch(Parcel source) {
        this.twoDigitCode = source.readString();
        this.name = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.twoDigitCode);
        dest.writeString(this.name);
    }
}
