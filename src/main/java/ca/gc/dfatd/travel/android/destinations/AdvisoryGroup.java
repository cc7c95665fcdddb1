package ca.gc.dfatd.travel.android.destinations;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of AdvisoryOffice entries.
 */
public class AdvisoryGroup implements Parcelable {

    public String code;
    public String title;
    public List<AdvisoryOffice> advisories;

    public AdvisoryGroup(){}

    /**
     * Only title and advisories are parcelled, so code is null after unparcelling. The read order
     * must match writeToParcel.
     */
    public AdvisoryGroup(Parcel in) {
        this.title = in.readString();
        this.advisories = new ArrayList<>();
        in.readTypedList(advisories, AdvisoryOffice.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(advisories);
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
