package ca.gc.dfatd.travel.android.assistance;

import java.util.Comparator;

 /**
  * Orders OfficeDistance items by distance when enabled, otherwise by country name and then office
  * name.
  */
 public class DistanceComparator implements Comparator {

    private static final String TAG = DistanceComparator.class.getSimpleName();
    boolean sortByDistance = false;
    public DistanceComparator(boolean sortByDistance) {
        this.sortByDistance = sortByDistance;
    }

    @Override
    public int compare(Object o1, Object o2) {
        OfficeDistance officeDistance1 = (OfficeDistance) o1;
        OfficeDistance officeDistance2 = (OfficeDistance) o2;

        float distance1 = officeDistance1.distance;
        float distance2 = officeDistance2.distance;
        // A negative distance (-1) counts as unknown, so that pair falls back to name ordering.
        if (sortByDistance && distance1 >= 0 && distance2 >= 0) {
            // Float.compare keeps distances less than one apart in order, e.g. 3.2 before 3.7.
            return Float.compare(distance1, distance2);
        } else {
            // Country identity is decided by countryCode, but the order comes from countryName.
            if (!officeDistance1.office.countryCode.equals(officeDistance2.office.countryCode)) {
                //different countries: sort by country name
                return officeDistance1.office.countryName.compareTo(officeDistance2.office.countryName);
            } else {
                //sort by office name
                return officeDistance1.office.officeType.compareTo(officeDistance2.office.officeType);
            }
        }
    }
}
