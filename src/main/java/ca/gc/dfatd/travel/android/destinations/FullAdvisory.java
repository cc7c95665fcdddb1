/*
 * Holds an advisory's full text in English and French, section by section, on top of the base
 * Advisory fields. getHelpAbroadLocalized picks the help-abroad group for the context's language
 * through LocaleUtils. The object is Parcelable: writeToParcel writes the superclass first, then
 * each English field, each French field, and fullText, and the Parcel constructor must read them
 * back in exactly that order. The help-abroad groups are nested Parcelables, so they carry only
 * what AdvisoryGroup itself writes.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ca.gc.dfatd.travel.android.utils.LocaleUtils;

/**
 * FullAdvisory is an advisory with all related textual information
 */
public final class FullAdvisory extends Advisory {

    /**
     * Each En field has a Fr counterpart of the same section; anything that adds a section must
     * also add it to the constructor, toString, the Parcel constructor and writeToParcel.
     */
    public String advisoryInfoEn;
    public String securityEn;
    public String entryExitReqEn;
    public String healthEn;
    public String lawCultureEn;
    public String disasterClimateEn;
    public AdvisoryGroup helpAbroadEn;
    public String advisoryInfoFr;
    public String securityFr;
    public String entryExitReqFr;
    public String healthFr;
    public String lawCultureFr;
    public String disasterClimateFr;
    public AdvisoryGroup helpAbroadFr;
    /**
     * Not set by the field constructor, but carried through parcelling as the last value.
     */
    public String fullText;

    public FullAdvisory(){}

    /**
     * Parameters go in the same English-then-French order as the fields; id is passed on to
     * Advisory.
     */
    public FullAdvisory(final int id,
                        final String advisoryInfoEnglish, final String securityEnglish, final String entryExitReqEnglish, final String healthEnglish,
                        final String lawCultureEnglish, final String disasterClimateEnglish, AdvisoryGroup helpAbroadEnglish,
                        final String advisoryInfoFrench, final String securityFrench, final String entryExitReqFrench, final String healthFrench,
                        final String lawCultureFrench, final String disasterClimateFrench, AdvisoryGroup helpAbroadFrench)
    {
        super(id);
        this.advisoryInfoEn = advisoryInfoEnglish;
        this.securityEn = securityEnglish;
        this.entryExitReqEn = entryExitReqEnglish;
        this.healthEn = healthEnglish;
        this.lawCultureEn = lawCultureEnglish;
        this.disasterClimateEn = disasterClimateEnglish;
        this.helpAbroadEn = helpAbroadEnglish;
        this.advisoryInfoFr = advisoryInfoFrench;
        this.securityFr = securityFrench;
        this.entryExitReqFr = entryExitReqFrench;
        this.healthFr = healthFrench;
        this.lawCultureFr = lawCultureFrench;
        this.disasterClimateFr = disasterClimateFrench;
        this.helpAbroadFr = helpAbroadFrench;
    }

    public AdvisoryGroup getHelpAbroadLocalized(Context ctx) {
        // Any locale that LocaleUtils does not report as English gets the French group.
        boolean isEnglish = LocaleUtils.isEnglish(ctx);
        AdvisoryGroup result = isEnglish ? helpAbroadEn : helpAbroadFr;
        return result;
    }

    @Override
    public String toString() {
        // Includes inherited Advisory fields such as countryId and the dates, but leaves out
        // fullText.
        final StringBuilder sb = new StringBuilder("FullAdvisory{");
        sb.append("countryId='").append(countryId).append('\'');
        sb.append(", advisoryState='").append(advisoryState).append('\'');
        sb.append(", advisoryInfoEn='").append(advisoryInfoEn).append('\'');
        sb.append(", securityEn='").append(securityEn).append('\'');
        sb.append(", entryExitReqEn='").append(entryExitReqEn).append('\'');
        sb.append(", healthEn='").append(healthEn).append('\'');
        sb.append(", lawCultureEn='").append(lawCultureEn).append('\'');
        sb.append(", disasterClimateEn='").append(disasterClimateEn).append('\'');
        sb.append(", helpAbroadEn='").append(helpAbroadEn).append('\'');
        sb.append(", advisoryInfoFr='").append(advisoryInfoFr).append('\'');
        sb.append(", securityFr='").append(securityFr).append('\'');
        sb.append(", entryExitReqFr='").append(entryExitReqFr).append('\'');
        sb.append(", healthFr='").append(healthFr).append('\'');
        sb.append(", lawCultureFr='").append(lawCultureFr).append('\'');
        sb.append(", disasterClimateFr='").append(disasterClimateFr).append('\'');
        sb.append(", helpAbroadFr='").append(helpAbroadFr).append('\'');
        sb.append(", lastUpdated='").append(lastUpdated).append('\'');
        sb.append(", originalDate='").append(originalDate).append('\'');
        sb.append(", retrievalDate='").append(retrievalDate).append('\'');
        sb.append(", readDate='").append(readDate).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public FullAdvisory(Parcel in) {
        // The superclass reads its fields first, matching super.writeToParcel at the start of
        // writeToParcel.
        super(in);
        advisoryInfoEn = in.readString();
        securityEn = in.readString();
        entryExitReqEn = in.readString();
        healthEn = in.readString();
        lawCultureEn = in.readString();
        disasterClimateEn = in.readString();
        // The AdvisoryGroup class loader is passed so that readParcelable can find AdvisoryGroup's
        // CREATOR.
        helpAbroadEn = in.readParcelable(AdvisoryGroup.class.getClassLoader());
        advisoryInfoFr = in.readString();
        securityFr = in.readString();
        entryExitReqFr = in.readString();
        healthFr = in.readString();
        lawCultureFr = in.readString();
        disasterClimateFr = in.readString();
        helpAbroadFr = in.readParcelable(AdvisoryGroup.class.getClassLoader());
        fullText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay first, because the Parcel constructor calls super(in) before reading any of
        // this class's fields.
        super.writeToParcel(dest, flags);
        dest.writeString(advisoryInfoEn);
        dest.writeString(securityEn);
        dest.writeString(entryExitReqEn);
        dest.writeString(healthEn);
        dest.writeString(lawCultureEn);
        dest.writeString(disasterClimateEn);
        // Flags 0 is used for the nested groups whatever flags this call received.
        dest.writeParcelable(helpAbroadEn, 0);
        dest.writeString(advisoryInfoFr);
        dest.writeString(securityFr);
        dest.writeString(entryExitReqFr);
        dest.writeString(healthFr);
        dest.writeString(lawCultureFr);
        dest.writeString(disasterClimateFr);
        dest.writeParcelable(helpAbroadFr, 0);
        dest.writeString(fullText);
    }

    /**
     * Uses the raw Parcelable.Creator type; createFromParcel goes through the Parcel constructor,
     * so the read order there governs.
     */
    public static final Parcelable.Creator<FullAdvisory> CREATOR = new Parcelable.Creator() {
        public FullAdvisory createFromParcel(Parcel in) {
            return new FullAdvisory(in);
        }

        public FullAdvisory[] newArray(int size) {
            return new FullAdvisory[size];
        }
    };
}
