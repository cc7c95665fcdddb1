/*
 * Tests the action rows on the assistance office detail page. Each row tap is read back from
 * Robolectric's queue of started activities through next(), which flattens the intent to "action
 * scheme:part" so that one string compares both the action and the target. The first test opens
 * the Paris office from the list and walks through directions, a call with a permission grant,
 * email, two links and the emergency numbers sheet. The second test opens offices directly through
 * the fragment navigator and checks a denied call permission and an already granted one.
 */
package ca.gc.dfatd.travel.android.assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class OfficeDetailTest {

    /**
     * This single-element array is used both to grant CALL_PHONE and as the permissions argument
     * of the simulated permission result.
     */
    static final String[] CALL = {Manifest.permission.CALL_PHONE};

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    /**
     * Taps the view with that id, then reads what it started.
     */
    private static String started(TravelActivity activity, int row) {
        activity.findViewById(row).performClick();
        return next(activity);
    }

    /** The next activity started other than the permission prompt, as "action scheme:part", or null. */
    private static String next(TravelActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A started intent that has no data and is not a chooser is taken to be the permission
        // prompt, so the one after it is read instead.
        if (intent != null && intent.getData() == null && !Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // A chooser carries the real intent in EXTRA_INTENT; it is unwrapped so that email and
        // links compare by their own action and data.
        if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // For example, ACTION_VIEW with geo:48.8683,2.3026?q=... gives "android.intent.action.VIEW
        // geo:48.8683,2.3026?q=..."; the result is null when nothing was started.
        return intent == null ? null : intent.getAction() + " " + intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void officeRowsGiveDirectionsCallEmailLinksAndEmergencyNumbers() throws Exception {
        Assist.returningUser("ASSISTANCE");
        TravelActivity activity = Assist.launch().get();
        Assist.rowsOnceShown(activity);
        Assist.tapRow(activity, "France, Paris|Embassy");
        assertTrue(Assist.text(activity.findViewById(R.id.closing_text_content)).contains("serves all of France"));
        assertEquals("Services|Passport services available", Assist.text(activity.findViewById(R.id.services)));

        assertEquals(Intent.ACTION_VIEW + " geo:48.8683,2.3026?q=48.8683,2.3026 (Embassy)", started(activity, R.id.directions));
        activity.findViewById(R.id.call).performClick();
        // Item 1 of the number dialog is the second number. Without the permission, the app asks
        // with request code 999, and the test grants it and delivers the result by hand, after
        // which ACTION_CALL goes to that number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL);
        activity.onRequestPermissionsResult(999, CALL, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CALL + " tel:+33 1 00 00 00 01", next(activity));
        assertEquals(Intent.ACTION_SENDTO + " mailto:paris@example.org", started(activity, R.id.email));
        assertEquals(Intent.ACTION_VIEW + " https://social.example/paris", started(activity, R.id.facebook));
        assertEquals(Intent.ACTION_VIEW + " https://microblog.example/paris", started(activity, R.id.twitter));

        activity.findViewById(R.id.emergencyNumbers).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        WebView numbers = sheet.findViewById(R.id.content_webview);
        assertTrue(shadowOf(numbers).getLastLoadDataWithBaseURL().data.contains("<summary>Police</summary><p>17</p>"));
    }

    @Test
    public void callDialsTheNumberAfterTheLastColonAndStopsAskingOnceRefused() throws Exception {
        // A null page stores no fragmentDefault, and the first French office is opened directly as
        // the fragment's argument.
        Assist.returningUser(null);
        TravelActivity activity = Assist.launch().get();
        Bundle office = new Bundle();
        office.putParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY, TravelDatabaseHelper.getAssistanceOfficesByCountry("en", "FR").get(0));
        Assist.open(activity, AssistanceDetailFragment2.class, office);
        activity.findViewById(R.id.call).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // After the denial nothing starts; the second tap on the same number starts ACTION_DIAL
        // instead of asking again.
        activity.onRequestPermissionsResult(999, CALL, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(next(activity));
        activity.findViewById(R.id.call).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_DIAL + " tel:+33 1 00 00 00 00", next(activity));

        // Once CALL_PHONE is granted, the first CI office is called with ACTION_CALL right after
        // the tap, with no number dialog clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL);
        office.putParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY, TravelDatabaseHelper.getAssistanceOfficesByCountry("en", "CI").get(0));
        Assist.open(activity, AssistanceDetailFragment2.class, office);
        activity.findViewById(R.id.call).performClick();
        assertEquals(Intent.ACTION_CALL + " tel:+225 00 00 00 00", next(activity));
    }
}
