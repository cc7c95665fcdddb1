/*
 * Pairs an assistance office with a distance so the pair can be sorted and sent through a Parcel.
 * writeToParcel writes the office and then the float, and CREATOR reads them back in that same
 * order.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.os.Parcel;
import android.os.Parcelable;

public final class OfficeDistance implements Parcelable {

     public static final Creator<OfficeDistance> CREATOR = new Creator<OfficeDistance>() {
        public final OfficeDistance createFromParcel(Parcel in) {
            return new OfficeDistance(new AssistanceOffice(in), in.readFloat());
        }

        public final OfficeDistance[] newArray(int size) {
            return new OfficeDistance[size];
        }
    };

    AssistanceOffice office;
    float distance;

    public OfficeDistance(AssistanceOffice office, float distance) {
        this.office = office;
        this.distance = distance;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        office.writeToParcel(parcel, flags);
        parcel.writeFloat(distance);
    }

    public final int hashCode() {
        // The hash comes from coordinates only: latitude 45.4 and longitude -75.7 give 1407.4 -
        // 75.7 = 1331.7, truncated to 1331. equals compares these values.
        return (int)(31.0 * office.latitude + office.longitude);
    }

    public final boolean equals(Object obj) {
        return obj instanceof OfficeDistance ? this.hashCode() == obj.hashCode() : false;
    }
}
