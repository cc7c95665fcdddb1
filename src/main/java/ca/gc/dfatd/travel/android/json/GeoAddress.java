package ca.gc.dfatd.travel.android.json;

/**
 * A reverse-geocoded address for a point. Plain holder with public fields.
 */
public final class GeoAddress {
    public double latitude;
    public double longitude;
    public String addressLine;
    public String locality;
    public String country;
}
