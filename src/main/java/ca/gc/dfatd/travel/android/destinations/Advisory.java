/*
 * Holds one country's advisory record (country id, state code, tab change index and four
 * timestamps) and moves it between Android components as a Parcel. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them: three ints, then four longs, with a
 * null date sent as 0. The setters copy each date, so later changes to the caller's Date object do
 * not reach the record. isUnread compares the read and update timestamps.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Advisory implements Parcelable {
    private static final String TAG = Advisory.class.getSimpleName();

    /**
     * Rebuilds instances through the Parcel constructor, so any field added to writeToParcel must
     * be read there in the same position.
     */
    public static final Creator<Advisory> CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel source) {
            return new Advisory(source);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Advisory[size];
        }
    };

    public int countryId;
    public int advisoryState;
    public Date lastUpdated;
    public Date retrievalDate;
    public Date readDate;
    public int tabChangeIndex;
    /**
     * Package-private, unlike the other dates, but still copied, parcelled and printed with them.
     */
    Date originalDate;


    public Advisory() {
    }

    public Advisory(int aCountryId) {
        this.countryId = aCountryId;
    }

    /**
     * Copies every field, including originalDate, through the private constructor, whose setters
     * create fresh Date objects rather than sharing the source's.
     */
    public Advisory(Advisory advisory) {
        this(advisory.countryId, advisory.advisoryState, advisory.tabChangeIndex, advisory.lastUpdated, advisory.originalDate, advisory.retrievalDate, advisory.readDate);
    }

    private Advisory(int aCountryId, int aAdvisoryState, int aTabChangeIndex, Date aLastUpdated, Date aOriginalDate, Date aRetrievalDate, Date aReadDate) {
        this.countryId = aCountryId;
        this.advisoryState = aAdvisoryState;
        this.tabChangeIndex = aTabChangeIndex;
        this.setLastUpdated(aLastUpdated);
        this.setOriginalDate(aOriginalDate);
        this.setRetrievalDate(aRetrievalDate);
        this.setReadDate(aReadDate);
    }

    public Advisory(Parcel in) {
        this.countryId = in.readInt();
        this.advisoryState = in.readInt();
        this.tabChangeIndex = in.readInt();

        // A stored 0 means the date was null when written, so a real date at the epoch (0 ms) also
        // comes back as null.
        long date = in.readLong();
        if (date != 0) {
            this.setLastUpdated(new Date(date));
        }

        date = in.readLong();
        if (date != 0) {
            this.setOriginalDate(new Date(date));
        }

        date = in.readLong();
        if (date != 0) {
            this.setRetrievalDate(new Date(date));
        }

        date = in.readLong();
        if (date != 0) {
            this.setReadDate(new Date(date));
        }
    }

    /**
     * A null argument is ignored rather than clearing the field, so through these setters a date
     * can be replaced but never reset to null.
     */
    public final void setLastUpdated(Date aLastUpdated) {
        if (aLastUpdated != null)
            this.lastUpdated = new Date(aLastUpdated.getTime());
    }

    public final void setOriginalDate(Date aOriginalDate) {
        if (aOriginalDate != null)
            this.originalDate = new Date(aOriginalDate.getTime());
    }

    public final void setRetrievalDate(Date aRetrievalDate) {
        if (aRetrievalDate != null)
            this.retrievalDate = new Date(aRetrievalDate.getTime());
    }

    public final void setReadDate(Date aReadDate) {
        if (aReadDate != null)
            this.readDate = new Date(aReadDate.getTime());
    }

    @Override
    public String toString() {
        return "Advisory{" +
                "countryId='" + this.countryId + '\'' +
                ", advisoryState='" + this.advisoryState + '\'' +
                ", advisoryTabChangeIndex='" + this.tabChangeIndex + '\'' +
                ", lastUpdated='" + this.lastUpdated + '\'' +
                ", originalDate='" + this.originalDate + '\'' +
                ", retrievalDate='" + this.retrievalDate + '\'' +
                ", readDate='" + this.readDate + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.countryId);
        dest.writeInt(this.advisoryState);
        dest.writeInt(this.tabChangeIndex);
        if (this.lastUpdated != null)
            dest.writeLong(this.lastUpdated.getTime());
        else
            dest.writeLong(0L);
        if (this.originalDate != null)
            dest.writeLong(this.originalDate.getTime());
        else
            dest.writeLong(0L);
        if (this.retrievalDate != null)
            dest.writeLong(this.retrievalDate.getTime());
        else
            dest.writeLong(0L);
        if (this.readDate != null)
            dest.writeLong(this.readDate.getTime());
        else
            dest.writeLong(0L);
    }

    /**
     * Unread unless a read date exists and the advisory either has no update time or was updated
     * strictly before it. Example: read at 10:00 and updated at 09:00 gives false, while updated
     * at 10:00 or 11:00 gives true, because before is strict.
     */
    public final boolean isUnread() {
        if (readDate != null) {
            if (lastUpdated == null || lastUpdated.before(readDate)) {
                // Item was read
                return false;
            }
        }
        return true;
    }
}
