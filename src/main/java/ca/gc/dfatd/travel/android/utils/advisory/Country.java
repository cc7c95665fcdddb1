/*
 * Holds one country's identity, its names in two languages, a selection flag and the latest
 * advisory texts, and can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, and CREATOR calls that
 * constructor. Display names are picked by the device language and have their HTML markup
 * stripped.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import ca.gc.dfatd.travel.android.utils.LocaleUtils;

import java.util.Date;

public final class Country
implements Parcelable {
	public Date lastUpdatedTime;
	public int countryId;
	public String twoDigitCode, enName, frName;
	public String latestAdvisoryEn;
	public String latestAdvisoryFr;
	/**
	 * Callers set this as UI state; it is parceled, but the full constructor does not set it.
	 */
	public boolean isSelected;
	
	public Country() {}
	
	public Country(int countryId, String twoDigitCode, String enName, String frName, Date lastUpdatedTime, String latestAdvisoryEn, String latestAdvisoryFr) {
		this.countryId = countryId;
		this.twoDigitCode = twoDigitCode;
		this.enName = enName;
		this.frName = frName;
		this.lastUpdatedTime = lastUpdatedTime;
		this.latestAdvisoryEn = latestAdvisoryEn;
		this.latestAdvisoryFr = latestAdvisoryFr;
	}

	public int describeContents() { return 0; }

	public String toString() {
		return "Country2{"
			+ "countryId='" + countryId + "'"
			+ "twoDigitCode='" + twoDigitCode + "', "
			+ "enName='" + enName + "', "
			+ "frName='" + frName + "', "
			+ "isSelected=" + isSelected + ", "
			+ "lastUpdatedTime='" + lastUpdatedTime + "', "
			+ "latestAdvisoryEn='" + latestAdvisoryEn + "'}";
	}
	
	public final String getName(Context context) {
		// Html.fromHtml turns tags and entities in the stored name into plain text, so
		// "C&ocirc;te" is shown as "Côte".
		return LocaleUtils.isEnglish(context) ? Html.fromHtml(this.enName).toString() : Html.fromHtml(this.frName).toString();
	}
	
	public final String getPlainName(Context context) {
		// Picks the language the same way as getName, but removes accents from the raw name before
		// the HTML is parsed.
		return LocaleUtils.isEnglish(context) ? Html.fromHtml(LocaleUtils.AccentRemover.removeAccents(this.enName)).toString() : Html.fromHtml(LocaleUtils.AccentRemover.removeAccents(this.frName)).toString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(countryId);
		dest.writeString(twoDigitCode);
		dest.writeString(enName);
        dest.writeString(frName);
		// The flag is written as a one-element boolean array, and the constructor reads it back
		// into an array of the same length.
		dest.writeBooleanArray(new boolean[] {isSelected});
		// A missing date is written as 0, which the constructor turns back into null.
		if (lastUpdatedTime != null) {
			dest.writeLong(lastUpdatedTime.getTime());
		} else {
			dest.writeLong(0L);
		}
		dest.writeString(latestAdvisoryEn);
		dest.writeString(latestAdvisoryFr);
	}

	public Country(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel wrote them; a change on one side must be
		// made on the other, or every later field is read wrongly.
		this.countryId = parcel.readInt();
		this.twoDigitCode = parcel.readString();
		this.enName = parcel.readString();
		this.frName = parcel.readString();
		boolean[] array = new boolean[1];
		parcel.readBooleanArray(array);
		this.isSelected = array[0];
		long timestamp = parcel.readLong();
		// Zero means no date, so a real timestamp of exactly 0 (the epoch) also comes back as
		// null.
		if (timestamp != 0) {
			this.lastUpdatedTime = new Date(timestamp);
		}
		this.latestAdvisoryEn = parcel.readString();
		this.latestAdvisoryFr = parcel.readString();

	}

	/**
	 * Android uses this creator to rebuild Country objects, one at a time or as arrays, when
	 * unparceling.
	 */
	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel source) {
			return new Country(source);
		}

		public Object[] newArray(int size) {
			return new Country[size];
		}
	};
}
