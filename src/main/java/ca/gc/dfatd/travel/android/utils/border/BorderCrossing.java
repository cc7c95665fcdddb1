package ca.gc.dfatd.travel.android.utils.border;

import com.google.android.gms.maps.model.LatLng;

/**
 * One border crossing of the wait-time feed, with the coordinates of both sides and the distances
 * to them. The wait values are the feed's text; the times are their leading minutes.
 */
public class BorderCrossing {
    public String customOffice;
    public String cndCity;
    public String province;
    public String provinceCode;
    public String usCity;
    public String state;
    public String stateCode;
    public String lastUpdated;
    public String commercialFlowCndBound;
    public String commercialFlowUsBound;
    public String travelerFlowCndBound;
    public String travelerFlowUsBound;
    /**
     * Traveller waits in minutes, 0 when the text holds no number.
     */
    public int canadaBoundTime;
    public int usBoundTime;
    /**
     * 1-based position in the feed, also the crossing's id.
     */
    public Integer sortIndex;
    public Integer id;
    public String customOfficeEn;
    /**
     * Canadian (CBSA) side and US side.
     */
    public LatLng cbsaLocation;
    public LatLng usLocation;
    /**
     * Distance to the Canadian side, and to the US side.
     */
    public int cbsaDistanceMeters;
    public String cbsaDistanceText;
    public int usDistanceMeters;
    public String usDistanceText;

    public BorderCrossing(String customOffice, String cndCity, String province, String provinceCode, String usCity,
                          String state, String stateCode, String lastUpdated,
                          String commercialFlowCndBound, String commercialFlowUSBound,
                          String travelerFlowCndBound, String travelerFlowUSBound) {
        this.customOffice = customOffice;
        this.cndCity = cndCity;
        this.province = province;
        this.provinceCode = provinceCode;
        this.usCity = usCity;
        this.state = state;
        this.stateCode = stateCode;
        this.lastUpdated = lastUpdated;
        this.commercialFlowCndBound = commercialFlowCndBound;
        this.commercialFlowUsBound = commercialFlowUSBound;
        this.travelerFlowCndBound = travelerFlowCndBound;
        this.travelerFlowUsBound = travelerFlowUSBound;
        this.canadaBoundTime = toMinutes(travelerFlowCndBound);
        this.usBoundTime = toMinutes(travelerFlowUSBound);
    }

    public String getCustomOffice() {
        return customOffice;
    }

    /**
     * The leading number of a wait such as "15" or "15 min".
     */
    private static int toMinutes(String wait) {
        int minutes = 0;
        wait = wait != null ? wait.trim() : null;
        for (int i = 0; wait != null && i < wait.length() && Character.isDigit(wait.charAt(i)); i++) {
            minutes = minutes * 10 + (wait.charAt(i) - '0');
        }
        return minutes;
    }
}
