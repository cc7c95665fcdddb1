/*
 * Checks the settings page reached through the drawer: its rows, the location switch with its
 * consent dialog and permission request, and Delete all destinations against the server.
 * settings(locationOn) sets the GPS provider state before startMain, so the switch is built
 * against that state. Permission answers are delivered by calling onRequestPermissionsResult
 * directly. waitFor polls for work the app finishes later, such as the device registration and the
 * unsubscribe.
 */
package ca.gc.dfatd.travel.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static ca.gc.dfatd.travel.android.ShellSupport.click;
import static ca.gc.dfatd.travel.android.ShellSupport.consent;
import static ca.gc.dfatd.travel.android.ShellSupport.page;
import static ca.gc.dfatd.travel.android.ShellSupport.press;
import static ca.gc.dfatd.travel.android.ShellSupport.settle;
import static ca.gc.dfatd.travel.android.ShellSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.gc.dfatd.travel.android.destinations.DeviceRegistrar;
import ca.gc.dfatd.travel.android.screens.AssistanceDetailFragment;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.TrackingConfig;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import stubs.server.TravelDataServer;

/** Jobs 22 and 23: the settings and Delete all destinations. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
        ShellSupport.returningUser(true);
    }

    /**
     * The GPS provider state must be set before the main screen starts; with it off, the switch is
     * disabled.
     */
    private static TravelActivity settings(boolean locationOn) {
        LocationManager location = (LocationManager) ShellSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        TravelActivity main = ShellSupport.startMain().get();
        ShellSupport.drawer(main, R.id.nav_settings);
        return main;
    }

    private static void tapRow(TravelActivity main, int list, int row) {
        ListView rows = (ListView) main.findViewById(list);
        // position and id are both passed as row for the visible child at that index, and settle
        // lets the page change the click queued complete.
        rows.performItemClick(rows.getChildAt(row), row, row);
        settle(main);
    }

    /**
     * Permissions are granted before the answer arrives, so later checks agree with it; both
     * requested permissions get the same answer, with request code 123.
     */
    private static void allowLocation(TravelActivity main, boolean granted) {
        if (granted) {
            shadowOf(main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        }
        int answer = granted ? PERMISSION_GRANTED : PERMISSION_DENIED;
        main.onRequestPermissionsResult(123, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[] {answer, answer});
    }

    @Test
    public void rowsOpenTheTermsTheInformationPagesAndTheLinks() {
        TravelActivity main = settings(false);
        assertFalse(main.findViewById(R.id.settingsGroup1Switch).isEnabled());

        // Row 0 of the second group shows the terms text with the same three links as the launch
        // dialog.
        tapRow(main, R.id.listViewSettingsGroup2, 0);
        TextView terms = (TextView) main.findViewById(R.id.settings_detail_text);
        assertTrue(terms.getText().toString().startsWith("By using this app"));
        assertEquals(3, ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class).length);
        main.onBackPressed();
        settle(main);

        // Each pair is a page title and a phrase from its text; rows 1 and 2 use pages[0] and
        // pages[1].
        String[][] pages = {{"Comments", "Tell us what you think"}, {"Help and FAQ", "How do I add a destination?"}};
        for (int row = 1; row <= 2; row++) {
            tapRow(main, R.id.listViewSettingsGroup2, row);
            assertTrue(page(main) instanceof AssistanceDetailFragment);
            assertEquals(pages[row - 1][0], main.getSupportActionBar().getTitle());
            WebView web = (WebView) main.findViewById(R.id.webview);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(pages[row - 1][1]));
            main.onBackPressed();
            settle(main);
        }

        // Row 3 opens the url_ask_travel link, and row 1 of the first group opens the system
        // locale settings.
        tapRow(main, R.id.listViewSettingsGroup2, 3);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ask.getAction());
        assertEquals(main.getString(R.string.url_ask_travel), ask.getDataString());
        tapRow(main, R.id.listViewSettingsGroup1, 1);
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void locationSwitchWithoutPermissionAsksAndFollowsTheAnswer() {
        TravelActivity main = settings(true);
        SwitchCompat location = (SwitchCompat) main.findViewById(R.id.settingsGroup1Switch);
        assertFalse(location.isChecked());

        location.performClick();
        settle(main);
        // The switch first shows a consent dialog; agreeing leads to the permission request that
        // allowLocation answers.
        press(consent(main).getDialog(), R.id.agreeButton);
        allowLocation(main, false);
        // A denied answer leaves the switch off; the second try with a granted answer turns it on
        // and enables tracking.
        assertFalse(location.isChecked());

        location.performClick();
        settle(main);
        press(consent(main).getDialog(), R.id.agreeButton);
        allowLocation(main, true);
        assertTrue(location.isChecked());
        assertTrue(PreferenceHelper.isTracking(main));
    }

    @Test
    public void locationSwitchWithPermissionStoresTheLevel() {
        // Permission, consent flag and GEO_TRACKING level are all set before start, so the switch
        // starts checked.
        shadowOf((Application) ShellSupport.app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        PreferenceHelper.setGeoTrackingGranted(ShellSupport.app(), true);
        PreferenceHelper.setPrivacyOptions(ShellSupport.app(), TrackingConfig.TrackingLevel.GEO_TRACKING.value);
        TravelActivity main = settings(true);
        SwitchCompat location = (SwitchCompat) main.findViewById(R.id.settingsGroup1Switch);
        assertTrue(location.isChecked());

        location.performClick();
        settle(main);
        assertFalse(PreferenceHelper.isTracking(main));
        assertFalse(PreferenceHelper.isGeoTrackingGranted(main));
        // Turning it off clears tracking and the consent flag without showing any consent dialog.
        assertTrue(ShellSupport.consents(main).isEmpty());
    }

    @Test
    public void deleteAllUnsubscribesTheDeviceAndDeselectsEveryCountry() throws Exception {
        TravelActivity main = settings(true);
        // The registration id is not there right after start, so waitFor polls until it is set.
        TestSupport.waitFor("registration", () -> PreferenceHelper.getGcmRegId(main) != null);
        String device = PreferenceHelper.getGcmRegId(main);
        TravelDatabaseHelper.setCountrySelected(75, true);
        TravelDatabaseHelper.setCountrySelected(140, true);
        // Registering with two selected countries gives the server two entries for this device
        // before Delete all.
        DeviceRegistrar.registerDevice(main, device);
        assertEquals(2, TravelDataServer.registeredCountries(device).size());

        click(main, R.id.deselectButton);
        // button1 confirms; the unsubscribe finishes later, so waitFor polls the server until the
        // device has no countries left.
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        TestSupport.waitFor("unsubscribed", () -> {
            try {
                return TravelDataServer.registeredCountries(device).isEmpty();
            } catch (Exception e) {
                // The server query throws checked exceptions, which the lambda cannot pass on, so
                // they are rethrown as AssertionError.
                throw new AssertionError(e);
            }
        });
        assertTrue(TravelDatabaseHelper.getSelectedCountries().isEmpty());
        assertTrue(texts(main.getWindow().getDecorView()).contains("All destinations were deleted"));
    }

    @Test
    public void deleteAllWithNothingTrackedSaysSoAndOfflineShowsTheNoNetworkNotice() throws Exception {
        TravelActivity main = settings(true);
        // With nothing selected, the button shows a notice in the overlay instead of a confirm
        // dialog, and the overlay's button hides it.
        click(main, R.id.deselectButton);
        View overlay = main.overlayView.findViewById(R.id.framelayout);
        assertTrue(texts(overlay).contains("You have no destinations to delete."));
        click(main, R.id.button);
        assertEquals(View.GONE, overlay.getVisibility());

        TestSupport.waitFor("countries", () -> TravelDatabaseHelper.getAllCountries().size() > 0);
        TravelDatabaseHelper.setCountrySelected(75, true);
        // Going offline after selecting a country still shows the confirm dialog, but the delete
        // ends with one connectivity notice and the selection kept.
        TestSupport.offline();
        click(main, R.id.deselectButton);
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals(1, ShellSupport.notices(main, ConnectivityErrorDialog.class).size());
        assertEquals(1, TravelDatabaseHelper.getSelectedCountries().size());
    }
}
