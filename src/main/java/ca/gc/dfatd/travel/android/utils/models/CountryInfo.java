/*
 * Holds one country's travel information and passes it between components as a Parcelable. Names,
 * the latest advisory, emergency numbers, opening and closing texts and office lists each come in
 * English and French versions. writeToParcel and the Parcel constructor share one fixed order: the
 * update time is encoded as a long and the two office lists come last. CREATOR rebuilds objects
 * through that constructor, so any field added to the parcel must be written and read at the same
 * position in both methods.
 */
package ca.gc.dfatd.travel.android.utils.models;

import android.os.Parcel;
import android.os.Parcelable;

import ca.gc.dfatd.travel.android.assistance.AssistanceOffice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CountryInfo implements Parcelable {
    public int countryId;
    public String twoDigitCode;
    public boolean hasWarning;
    public boolean hasAdvisory;
    public boolean hasContent;
    public String enName;
    public String frName;
    /**
     * Null when unknown; in a parcel it travels as milliseconds, with 0 standing for null.
     */
    public Date lastUpdatedTime;
    public String lastUpdateType;
    public int advisoryState;
    public String latestAdvisoryEn;
    public String latestAdvisoryFr;
    public List<AssistanceOffice> offices;
    public List<AssistanceOffice> officesFr;
    public String emergencyNumbersEn;
    public String emergencyNumbersFr;
    public String openingTextEn;
    public String openingTextFr;
    public String closingTextEn;
    public String closingTextFr;

    /**
     * Leaves every field at its default: null references, 0 and false.
     */
    public CountryInfo() {
        // no op
    }

    /**
     * The emergency-number and text arguments come before the two office lists, which is not the
     * order the fields are declared in, so positional calls must follow this signature.
     */
    public CountryInfo(int countryId, String twoDigitCode, boolean hasWarning, boolean hasAdvisory, boolean hasContent,
                       String enName, String frName, Date lastUpdatedTime, String lastUpdateType, int advisoryState,
                       String latestAdvisoryEn, String latestAdvisoryFr,
                       String emergencyNumbersEn, String emergencyNumbersFr,
                       String openingTextEn, String openingTextFr, String closingTextEn, String closingTextFr,
                       List<AssistanceOffice> offices, List<AssistanceOffice> officesFr) {
        this.countryId = countryId;
        this.twoDigitCode = twoDigitCode;
        this.hasWarning = hasWarning;
        this.hasAdvisory = hasAdvisory;
        this.hasContent = hasContent;
        this.enName = enName;
        this.frName = frName;
        this.lastUpdatedTime = lastUpdatedTime;
        this.lastUpdateType = lastUpdateType;
        this.advisoryState = advisoryState;
        this.latestAdvisoryEn = latestAdvisoryEn;
        this.latestAdvisoryFr = latestAdvisoryFr;
        this.offices = offices;
        this.officesFr = officesFr;
        this.emergencyNumbersEn = emergencyNumbersEn;
        this.emergencyNumbersFr = emergencyNumbersFr;
        this.openingTextEn = openingTextEn;
        this.openingTextFr = openingTextFr;
        this.closingTextEn = closingTextEn;
        this.closingTextFr = closingTextFr;
    }

    @Override
    public String toString() {
        // Lists offices and then officesFr inside one bracket, with nothing separating the
        // two lists. The French texts are left out.
        String info = "AssistanceCountryInfo {" +
                "countryId='" + countryId + '\'' +
                ", twoDigitCode='" + twoDigitCode + '\'' +
                ", hasWarning='" + hasWarning + '\'' +
                ", hasAdvisory='" + hasAdvisory + '\'' +
                ", hasContent='" + hasContent + '\'' +
                ", enName='" + enName + '\'' +
                ", frName='" + frName + '\'' +
                ", lastUpdatedTime='" + lastUpdatedTime + '\'' +
                ", lastUpdateType='" + lastUpdateType + '\'' +
                ", advisoryState='" + advisoryState + '\'' +
                ", latestAdvisoryEn='" + latestAdvisoryEn + '\'' +
                ", emergencyNumbersEn='" + emergencyNumbersEn + '\'' +
                ", openingTextEn='" + openingTextEn + '\'' +
                ", closingTextEn='" + closingTextEn + '\'' +
                ", offices=[";
        // A null list adds nothing, so a null list and an empty list print the same way.
        if (offices != null) {
            for (AssistanceOffice off : offices) {
                info += off.toString();
            }
        }
        if (this.officesFr != null) {
            for (AssistanceOffice off : this.officesFr) {
                info += off.toString();
            }
        }
        info += "]" +
                "}";
        return info;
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
    public static final Parcelable.Creator<CountryInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public CountryInfo createFromParcel(Parcel source) {
            return new CountryInfo(source);
        }

        @Override
        public CountryInfo[] newArray(int size) {
            return new CountryInfo[size];
        }
    };

    public CountryInfo(Parcel source) {
         // Reads in the order writeToParcel writes: id, code, English and French names, then the
         // time, then eight texts in English/French pairs.
         this.countryId = source.readInt();
         this.twoDigitCode = source.readString();
         this.enName = source.readString();
         this.frName = source.readString();

        // A value of 0 means no date was written, so lastUpdatedTime stays null, and a Date at
        // exactly 0 ms also comes back null. For example, a time written as 1000 is read back as
        // new Date(1000).
        long t = source.readLong();
        if (t != 0) {
            this.lastUpdatedTime = new Date(t);
        }

        this.latestAdvisoryEn = source.readString();
        this.latestAdvisoryFr = source.readString();
        this.emergencyNumbersEn = source.readString();
        this.emergencyNumbersFr = source.readString();
        this.openingTextEn = source.readString();
        this.openingTextFr = source.readString();
        this.closingTextEn = source.readString();
        this.closingTextFr = source.readString();
        // readTypedList fills an existing list
        this.offices = new ArrayList<AssistanceOffice>();
        this.officesFr = new ArrayList<AssistanceOffice>();
        // Because both lists were created just above, a list that was null before parcelling comes
        // back empty rather than null.
        source.readTypedList(this.offices, AssistanceOffice.CREATOR);
        source.readTypedList(this.officesFr, AssistanceOffice.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads. Changing the order or type of any
        // write without the matching read shifts every field after it.
        dest.writeInt(this.countryId);
        dest.writeString(this.twoDigitCode);
        dest.writeString(this.enName);
        dest.writeString(this.frName);
        // A long cannot hold null, so null is encoded as 0, the value the reader treats as no
        // date.
        if (this.lastUpdatedTime != null) {
            dest.writeLong(this.lastUpdatedTime.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeString(this.latestAdvisoryEn);
        dest.writeString(this.latestAdvisoryFr);
        dest.writeString(this.emergencyNumbersEn);
        dest.writeString(this.emergencyNumbersFr);
        dest.writeString(this.openingTextEn);
        dest.writeString(this.openingTextFr);
        dest.writeString(this.closingTextEn);
        dest.writeString(this.closingTextFr);
        // Both lists are written after all the strings, and offices comes before officesFr.
        // A null list is also encoded here, which is why the reader always finds a list in each
        // slot.
        dest.writeTypedList(this.offices);
        dest.writeTypedList(this.officesFr);
    }
}
