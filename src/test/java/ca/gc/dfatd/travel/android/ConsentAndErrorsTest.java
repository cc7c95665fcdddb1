/*
 * Robolectric tests that drive TravelActivity through its location-consent dialog and its error
 * notices. Before each test, setUp prepares a fresh process state and starts the test server. The
 * tests then use ShellSupport helpers to start the activity, press dialog buttons and list the
 * fragments on screen. The consent tests check which permission request the agree button raises,
 * and what agreeing, disagreeing, cancelling and denying store in PreferenceHelper. The error
 * tests check which notice each error code or message produces, and that one-time notices do not
 * come back.
 */
package ca.gc.dfatd.travel.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static ca.gc.dfatd.travel.android.ShellSupport.page;
import static ca.gc.dfatd.travel.android.ShellSupport.press;
import static ca.gc.dfatd.travel.android.ShellSupport.settle;
import static ca.gc.dfatd.travel.android.ShellSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ca.gc.dfatd.travel.android.destinations.SystemUnavailableDialog;
import ca.gc.dfatd.travel.android.nav.ErrorFragment;
import ca.gc.dfatd.travel.android.nav.SystemErrorDialogFragment;
import ca.gc.dfatd.travel.android.utils.DialogHelper;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.UiUtils;

/** Job 4, the location consent, and job 5, the error notices. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndErrorsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @Test
    public void agreeingAsksForTheLocationAndStoresTheGrant() {
        // With returningUser(false), the tests expect the consent dialog to be open right after
        // start.
        ShellSupport.returningUser(false);
        ActivityController<TravelActivity> controller = startMain();
        TravelActivity main = controller.get();
        press(ShellSupport.consent(main).getDialog(), R.id.agreeButton);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The result calls below pass this same code back, so the activity can match them to this
        // request.
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        // Both permissions are granted on the shadow before the result is delivered, so any
        // permission check made while handling the result sees them as granted.
        shadowOf(main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(PreferenceHelper.isTracking(main));
        assertTrue(PreferenceHelper.isGeoTrackingGranted(main));
        // A full leave-and-return cycle checks that, once the grant is stored, the consent dialog
        // does not reopen.
        controller.pause().stop().restart().resume();
        assertTrue(ShellSupport.consents(main).isEmpty());
    }

    @Test
    public void aCancelledRequestStoresNothingAndADeniedOneNoTracking() {
        ShellSupport.returningUser(false);
        TravelActivity main = startMain().get();
        press(ShellSupport.consent(main).getDialog(), R.id.agreeButton);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;

        // An empty result array is how a cancelled permission request arrives. It must not mark
        // the question as asked.
        main.onRequestPermissionsResult(123, asked, new int[0]);
        assertFalse(PreferenceHelper.isGeoTrackingRequested(main));
        // Denying both permissions marks the question as asked but leaves tracking off.
        main.onRequestPermissionsResult(123, asked, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertTrue(PreferenceHelper.isGeoTrackingRequested(main));
        assertFalse(PreferenceHelper.isTracking(main));
    }

    @Test
    public void theQuestionShowsOnceUntilAnsweredAndDisagreeStoresNoTracking() {
        ShellSupport.returningUser(false);
        ActivityController<TravelActivity> controller = startMain();
        TravelActivity main = controller.get();
        // The user leaves with the question open and comes back to it.
        controller.pause().stop().restart().resume();
        press(ShellSupport.consent(main).getDialog(), R.id.disagreeButton);
        // Disagreeing must not raise any permission request.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(PreferenceHelper.isGeoTrackingRequested(main));
        assertFalse(PreferenceHelper.isTracking(main));
        // Once the question is answered, a later return to the screen shows no consent dialog.
        controller.pause().stop().restart().resume();
        assertTrue(ShellSupport.consents(main).isEmpty());
    }

    @Test
    public void theNoNetworkNoticeShowsOncePerProcess() {
        ShellSupport.returningUser(true);
        // With the device offline, the test expects exactly one ConnectivityErrorDialog after
        // start.
        TestSupport.offline();
        ActivityController<TravelActivity> controller = startMain();
        TravelActivity main = controller.get();
        press(ShellSupport.notices(main, ConnectivityErrorDialog.class).get(0).getDialog(), R.id.dismiss);
        assertTrue(ShellSupport.notices(main, ConnectivityErrorDialog.class).isEmpty());
        // Returning to the screen within the same process must not show the notice again, even
        // though it was dismissed.
        controller.pause().stop().restart().resume();
        assertTrue(ShellSupport.notices(main, ConnectivityErrorDialog.class).isEmpty());
    }

    @Test
    public void errorsShowTheNoticeForTheirCode() {
        ShellSupport.returningUser(true);
        TravelActivity main = startMain().get();
        FragmentNavigator.showError(main, 503, null);
        settle(main);
        FragmentNavigator.showError(main, 404, null);
        settle(main);
        // A 503 followed by a 404 must leave only one SystemUnavailableDialog, so the second error
        // does not add another.
        assertEquals(1, ShellSupport.notices(main, SystemUnavailableDialog.class).size());
        FragmentNavigator.showError(main, 500, null);
        settle(main);
        // The 500 notice is a SystemErrorDialogFragment, and its dismiss button removes it.
        press(ShellSupport.notices(main, SystemErrorDialogFragment.class).get(0).getDialog(), R.id.dismiss);
        assertTrue(ShellSupport.notices(main, SystemErrorDialogFragment.class).isEmpty());

        FragmentNavigator.showError(main, -100, "The advisory could not be loaded");
        // The -100 code with a message shows that text in the activity's overlay frame, and the
        // overlay's button hides the frame again.
        View overlay = main.overlayView.findViewById(R.id.framelayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(ShellSupport.texts(overlay).contains("The advisory could not be loaded"));
        main.overlayView.findViewById(R.id.button).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // showFragment puts an ErrorFragment in place as the page, with the message in tvError.
        UiUtils.showFragment(main, "The page could not be loaded");
        settle(main);
        assertTrue(page(main) instanceof ErrorFragment);
        assertEquals("The page could not be loaded", ((TextView) main.findViewById(R.id.tvError)).getText().toString());
        // The framework recreates a page from its class and arguments, as after the process was let go.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                Fragment.instantiate(main, ErrorFragment.class.getName(), page(main).getArguments())).commit();
        settle(main);
        // The rebuilt page gets only the class and the old arguments, so the message must come
        // from the arguments for this check to pass.
        assertEquals("The page could not be loaded", ((TextView) main.findViewById(R.id.tvError)).getText().toString());

        DialogHelper.showDialogOnce(main.getSupportFragmentManager());
        settle(main);
        DialogHelper.showDialogOnce(main.getSupportFragmentManager());
        settle(main);
        // Two calls to showDialogOnce must leave exactly one NoGeoErrorDialog.
        assertEquals(1, ShellSupport.notices(main, NoGeoErrorDialog.class).size());
    }
}
