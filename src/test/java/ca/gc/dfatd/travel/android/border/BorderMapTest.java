/*
 * Checks the border crossings map from a launched TravelActivity. It covers markers for all
 * crossings in each direction, the info window with its wait times and directions intent, the
 * my-location button, and the map opened from a single list row. Markers are found as ImageView
 * children of the map view. The camera target is read through a chain of private fields.
 */
package ca.gc.dfatd.travel.android.border;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;

@RunWith(RobolectricTestRunner.class)
public class BorderMapTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    /** Job 16: the toolbar map (all crossings, per direction), the info window and its directions, my location; a row's map (that crossing). */
    @Test
    public void mapOfAllCrossingsAndOfOneRow() throws Exception {
        // The fix is fed before launch so the my-location button later has a position to move the
        // camera to. Its latitude is checked near the end.
        TestSupport.feedFix(42.30, -83.03);
        TravelActivity activity = BorderUi.start(true).get();
        BorderUi.openWaitTimes(activity);

        shadowOf(activity).clickMenuItem(R.id.action_border_map);
        // Both direction tabs show the same three crossings as markers.
        TestSupport.waitFor("markers", () -> markers(activity).size() == 3);
        BorderUi.findText(activity.findViewById(R.id.basic_tabs), "Canada-bound").performClick();
        assertEquals(3, markers(activity).size());
        markers(activity).get(0).performClick();
        // Tapping the first marker adds an info window titled with that crossing. Its wait time
        // view sits under the title's parent.
        View window = BorderUi.findText(map(activity), "St-Bernard-de-Lacolle: Highway 15");
        assertEquals("Travellers: 20 min\nCommercial: 10 min", BorderUi.text((View) window.getParent(), R.id.tv_wait_time));
        ((View) window.getParent().getParent()).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:0.0,0.0?q=45.0086,-73.4519 (St-Bernard-de-Lacolle: Highway 15, St-Bernard-de-Lacolle)",
                directions.getData().toString());

        View myLocation = activity.findViewById(R.id.my_location);
        assertEquals(View.VISIBLE, myLocation.getVisibility());
        myLocation.performClick();
        LatLng target = (LatLng) field(map(activity), "map", "cameraTarget");
        assertEquals(42.30, target.latitude, 1e-4);

        activity.onBackPressed();
        // Back returns to the list, and then the third US-bound row's map button shows that
        // crossing alone.
        TestSupport.waitFor("list", () -> BorderUi.page(activity, BorderUi.US_BOUND) != null);
        BorderUi.rows(activity, BorderUi.US_BOUND).get(2).findViewById(R.id.border_view_on_map).performClick();
        TestSupport.waitFor("one marker", () -> markers(activity).size() == 1);
        assertTrue(BorderUi.findText(map(activity), "Douglas (BC)") != null);
    }

    private static MapView map(TravelActivity activity) {
        return activity.findViewById(R.id.map_view);
    }

    /**
     * Collects the map's ImageView children. A missing map view gives an empty list rather than an
     * exception, which lets waitFor poll this method.
     */
    private static List<View> markers(TravelActivity activity) {
        List<View> markers = new ArrayList<>();
        MapView map = map(activity);
        for (int i = 0; map != null && i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView) {
                markers.add(map.getChildAt(i));
            }
        }
        return markers;
    }

    /**
     * Follows a chain of field names, reading each one from the value before it. getDeclaredField
     * finds only fields declared on the exact runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        return owner;
    }
}
