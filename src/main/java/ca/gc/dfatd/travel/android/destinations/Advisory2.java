package ca.gc.dfatd.travel.android.destinations;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country entry of an advisory group, with its names, location and descriptive text.
 */
public final class Advisory2 implements Parcelable {

    public String id;
    public String nameEn;
    public String nameFr;
    private String slug;
    private String code;
    private String description;
    private String summary;
    public double latitude;
    public double longitude;
    private boolean hasAdvisory;
    private boolean isVisible;
    private boolean isFavourite;
    public boolean isSelected;
    public String imageUrl;
    public String thumbnailUrl;
    public String capital;
    private String currency;
    public String language;
    public String timezone;
    public String dialingCode;
    public String region;
    public String notes;

    public Advisory2(String code, String id, String nameEn, String nameFr, String slug, double latitude, double longitude, boolean hasAdvisory, boolean isVisible, boolean isFavourite, boolean isSelected, String imageUrl, String thumbnailUrl, String description, String summary, String capital, String currency, String language, String timezone, String dialingCode, String region, String notes) {
        this.code = code;
        this.id = id;
        this.nameEn = nameEn;
        this.nameFr = nameFr;
        this.slug = slug;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasAdvisory = hasAdvisory;
        this.isVisible = isVisible;
        this.isFavourite = isFavourite;
        this.isSelected = isSelected;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
        this.summary = summary;
        this.capital = capital;
        this.currency = currency;
        this.language = language;
        this.timezone = timezone;
        this.dialingCode = dialingCode;
        this.region = region;
        this.notes = notes;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. A new field needs the same
     * position in both methods.
     */
    public Advisory2(final Parcel in) {
        this.code = in.readString();
        this.id = in.readString();
        this.nameEn = in.readString();
        this.nameFr = in.readString();
        this.slug = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // readBooleanArray requires the array length to match the written length of four, or it
        // throws. The initial values here are only placeholders and are overwritten.
        boolean[] b = new boolean[]{this.hasAdvisory, this.isVisible, this.isFavourite, this.isSelected};
        in.readBooleanArray(b);
        this.hasAdvisory = b[0];
        this.isVisible = b[1];
        this.isFavourite = b[2];
        this.isSelected = b[3];
        this.imageUrl = in.readString();
        this.thumbnailUrl = in.readString();
        this.description = in.readString();
        this.summary = in.readString();
        this.capital = in.readString();
        this.currency = in.readString();
        this.language = in.readString();
        this.timezone = in.readString();
        this.dialingCode = in.readString();
        this.region = in.readString();
        this.notes = in.readString();
        // id is repeated at the end of the parcel
        this.id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.id);
        dest.writeString(this.nameEn);
        dest.writeString(this.nameFr);
        dest.writeString(this.slug);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // The flag order hasAdvisory, isVisible, isFavourite, isSelected must match the indexes
        // used in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{this.hasAdvisory, this.isVisible, this.isFavourite, this.isSelected});
        dest.writeString(this.imageUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.description);
        dest.writeString(this.summary);
        dest.writeString(this.capital);
        dest.writeString(this.currency);
        dest.writeString(this.language);
        dest.writeString(this.timezone);
        dest.writeString(this.dialingCode);
        dest.writeString(this.region);
        dest.writeString(this.notes);
        // id is repeated at the end of the parcel
        dest.writeString(this.id);
    }

    public static final Parcelable.Creator<Advisory2> CREATOR = new Parcelable.Creator() {
        public Advisory2 createFromParcel(Parcel in) {
            return new Advisory2(in);
        }

        public Advisory2[] newArray(int size) {
            return new Advisory2[size];
        }
    };

}
