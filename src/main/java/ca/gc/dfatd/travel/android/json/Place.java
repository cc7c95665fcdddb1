/*
 * Plain holder for a place's coordinates, address, name and phone number.
 */
package ca.gc.dfatd.travel.android.json;

public final class Place {
    public double latitude;
    public double longitude;
    public String address;
    public String name;
    public String phone;
}
