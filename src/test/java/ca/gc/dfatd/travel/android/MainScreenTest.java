/*
 * Checks the main TravelActivity: drawer navigation to each page and to external links, the unread
 * badge on the destinations row, the up arrow and back order, relaunch, rotation and the wait
 * overlay. setUp gives each test a new process, the server and a returning user, so startMain
 * reaches the main screen without the terms or the onboarding. Tests read the shown fragment with
 * page(main) and tap drawer rows with drawer(main, id). settle(main) follows steps that queue
 * fragment work, so the next assertion sees the result.
 */
package ca.gc.dfatd.travel.android;

import static ca.gc.dfatd.travel.android.ShellSupport.drawer;
import static ca.gc.dfatd.travel.android.ShellSupport.page;
import static ca.gc.dfatd.travel.android.ShellSupport.startMain;
import static ca.gc.dfatd.travel.android.ShellSupport.tapHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ca.gc.dfatd.travel.android.assistance.AssistanceAbroadFragment;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.destinations.DestinationsFragment;
import ca.gc.dfatd.travel.android.nav.NavMenuView;
import ca.gc.dfatd.travel.android.nav.NavNotificationView;
import ca.gc.dfatd.travel.android.screens.SettingsDetailFragment;
import ca.gc.dfatd.travel.android.screens.SettingsFragment;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.waittime.BorderWaitTimesFragment;

/** Job 3: the main screen with its toolbar, drawer, badge, up and back, and overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
        ShellSupport.returningUser(true);
    }

    /**
     * A drawer row counts as selected when the text colour of its tvTitle equals travel_dark_blue;
     * any other colour means it is not highlighted.
     */
    private static boolean highlighted(TravelActivity main, int item) {
        int color = ((TextView) main.findViewById(item).findViewById(R.id.tvTitle)).getCurrentTextColor();
        return color == main.getResources().getColor(R.color.travel_dark_blue);
    }

    @Test
    public void drawerItemsOpenTheirPagesAndLinks() throws Exception {
        ShellSupport.installBrowser();
        TravelActivity main = startMain().get();
        // Destinations is the page the main screen opens on when nothing else is asked for.
        assertTrue(page(main) instanceof DestinationsFragment);

        // items and pages are parallel arrays: entry i of items must open entry i of pages. The
        // list ends on destinations, so the loop ends back on the default page.
        int[] items = {R.id.nav_border_wait, R.id.nav_assistance, R.id.nav_settings, R.id.nav_destinations};
        Class<?>[] pages = {BorderWaitTimesFragment.class, AssistanceAbroadFragment.class, SettingsFragment.class,
                DestinationsFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            assertEquals(pages[i], page(main).getClass());
            assertFalse(main.navDrawer.isNavOpen());
            assertTrue(highlighted(main, items[i]));
            // (i + 1) % items.length picks the next row and wraps on the last pass: with 4 rows, i
            // = 3 checks items[0]. Only the selected row may carry the highlight.
            assertFalse(highlighted(main, items[(i + 1) % items.length]));
        }

        // Contact and feedback start other activities instead of swapping the page, so they are
        // checked through the started intents.
        drawer(main, R.id.nav_contact);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://advisories.example/contact-us", link.getDataString());
        drawer(main, R.id.nav_feedback);
        // The started intent wraps the email, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT extra.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@advisories.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void badgeCountsTheUnreadAdvisoriesOfTrackedCountries() throws Exception {
        TravelActivity main = startMain().get();
        // Selecting a country needs the country table filled, which happens after start, so
        // waitFor polls until it has rows.
        TestSupport.waitFor("countries", () -> TravelDatabaseHelper.getAllCountries().size() > 0);
        TravelDatabaseHelper.setCountrySelected(75, true);
        Advisory tracked = new Advisory(75);
        Advisory untracked = new Advisory(140);
        // Both advisories get a lastUpdated and no readDate, so each counts as unread. Only the
        // one for the selected country should reach the badge.
        tracked.lastUpdated = untracked.lastUpdated = new Date();
        ((TravelApplication) main.getApplication()).advisoryRepository.advisories.add(tracked);
        ((TravelApplication) main.getApplication()).advisoryRepository.advisories.add(untracked);

        // The badge is read after tapHome opens the drawer on the root page.
        tapHome(main);
        View item = main.findViewById(R.id.nav_destinations);
        TextView count = (TextView) item.findViewById(R.id.tvCount);
        ImageView icon = (ImageView) item.findViewById(R.id.ivIcon);
        // Two unread advisories, one of them for a tracked country, give a count of "1" and the
        // notification variant of the icon.
        assertEquals("1", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(R.drawable.drawer_destinations_notification, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A readDate one second after lastUpdated marks the tracked advisory read. The drawer is
        // then closed with back and opened again, so the row is drawn from the new state.
        tracked.readDate = new Date(tracked.lastUpdated.getTime() + 1000);
        main.onBackPressed();
        ShellSupport.settle(main);
        tapHome(main);
        // With no unread tracked advisory the count is INVISIBLE, not GONE, and the plain icon
        // comes back.
        assertEquals(View.INVISIBLE, count.getVisibility());
        assertEquals(R.drawable.drawer_destinations, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerRowMadeWithoutIconsShowsNone() {
        // Rows built from a context alone, with no attributes, must leave both image views empty.
        NavNotificationView row = new NavNotificationView(ShellSupport.app());
        assertNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
        assertNull(((ImageView) row.findViewById(R.id.ivImage)).getDrawable());
        assertNull(((ImageView) new NavMenuView(ShellSupport.app()).findViewById(R.id.ivIcon)).getDrawable());
    }

    @Test
    public void stackedPagesShowTheUpArrowAndBackClosesTheDrawerFirst() {
        TravelActivity main = startMain().get();
        drawer(main, R.id.nav_settings);
        ListView about = (ListView) main.findViewById(R.id.listViewSettingsGroup2);
        // Row 0 of the second settings group opens a detail page stacked on Settings, which swaps
        // the drawer indicator for the up arrow.
        about.performItemClick(about.getChildAt(0), 0, 0);
        ShellSupport.settle(main);
        assertTrue(page(main) instanceof SettingsDetailFragment);
        assertFalse(main.navDrawer.getDrawerToggle().isDrawerIndicatorEnabled());

        // On a stacked page home acts as up and pops back to Settings; on the root page the same
        // tap opens the drawer.
        tapHome(main);
        assertTrue(page(main) instanceof SettingsFragment);
        assertTrue(main.navDrawer.getDrawerToggle().isDrawerIndicatorEnabled());
        tapHome(main);
        assertTrue(main.navDrawer.isNavOpen());
        // Back first closes an open drawer and stays on the page; only the next back, with the
        // drawer shut and nothing stacked, finishes the activity.
        main.onBackPressed();
        ShellSupport.settle(main);
        assertFalse(main.navDrawer.isNavOpen());
        assertTrue(page(main) instanceof SettingsFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void relaunchAfterBackInTheSameProcessOpensTheDefaultPageUnstacked() {
        ActivityController<TravelActivity> first = startMain();
        first.get().onBackPressed();
        assertTrue(first.get().isFinishing());
        // The first instance is finished and destroyed, but the process is kept, so the second
        // start runs on what the first one left in it.
        first.pause().stop().destroy();

        TravelActivity main = startMain().get();
        ShellSupport.settle(main);
        // The second start must still open on Destinations with the drawer indicator rather than a
        // stacked page, and a single back must finish it.
        assertTrue(page(main) instanceof DestinationsFragment);
        assertTrue(main.navDrawer.getDrawerToggle().isDrawerIndicatorEnabled());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rotationRedrawsThePageInTheNewOrientation() {
        ActivityController<TravelActivity> controller = startMain();
        TravelActivity main = controller.get();
        drawer(main, R.id.nav_settings);
        View before = page(main).getView();
        // A copy of the current configuration with only the orientation changed, so the change is
        // to landscape alone.
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        ShellSupport.settle(main);
        // The activity instance is the same after the change, yet the page must have a new view
        // and the landscape orientation must be stored under "orientation".
        assertSame(main, controller.get());
        assertTrue(page(main) instanceof SettingsFragment);
        assertNotSame(before, page(main).getView());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                ((TravelApplication) main.getApplication()).keyValueStore.get("orientation"));
    }

    @Test
    public void waitOverlayHidesWhenItsTaskEndsAfterTheUserCameBack() {
        // A page that leaves the overlay to the task below.
        ((TravelApplication) ShellSupport.app()).keyValueStore.put("fragmentDefault", "SETTINGS");
        // The page is chosen through fragmentDefault before start, so the main screen opens on
        // Settings.
        ActivityController<TravelActivity> controller = startMain();
        TravelActivity main = controller.get();
        View overlay = main.overlayView.findViewById(R.id.framelayout);
        DialogUtils.showWait(main, "Loading");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The full pause, stop, restart and resume cycle must not hide the overlay; only hideWait
        // does.
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        DialogUtils.hideWait(main);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
