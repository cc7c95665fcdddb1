package ca.gc.dfatd.travel.android.destinations;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The help-abroad section of an advisory: its offices, closing text and emergency numbers.
 */
public class AdvisoryGroup implements Parcelable {

    public String emergencyNumbers;
    public String closingText;
    public List<AdvisoryOffice> offices;

    public AdvisoryGroup(){}

    /**
     * Only closingText and offices are parcelled, so emergencyNumbers is null after unparcelling.
     * The read order must match writeToParcel.
     */
    public AdvisoryGroup(Parcel in) {
        this.closingText = in.readString();
        this.offices = new ArrayList<>();
        in.readTypedList(offices, AdvisoryOffice.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(closingText);
        dest.writeTypedList(offices);
    }

    public static final Parcelable.Creator<AdvisoryGroup> CREATOR = new Parcelable.Creator() {
        public AdvisoryGroup createFromParcel(Parcel in) {
            return new AdvisoryGroup(in);
        }

        public AdvisoryGroup[] newArray(int size) {
            return new AdvisoryGroup[size];
        }
    };

}
