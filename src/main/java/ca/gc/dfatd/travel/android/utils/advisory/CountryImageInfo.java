/*
 * Carries one country image, whether stored or downloaded: the country it belongs to, its date,
 * its type label and the raw image bytes.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import java.util.Date;

public final class CountryImageInfo {

    public Integer countryId;
    public Date date;
    public String type;
    public byte[] image;

    public CountryImageInfo() {}

    public CountryImageInfo(Integer countryId, Date date, String type, byte[] image) {
        this.countryId = countryId;
        this.date = date;
        this.type = type;
        this.image = image;
    }

    @Override
    public String toString() {
        return "CountryImageInfo{" +
                "countryId=" + countryId +
                ", date='" + date + '\'' +
                ", type='" + type + '\'' +
                ", base64ImageString='" + CountryImages.encodeBase64(image) +
                "'}";
    }
}
