package ca.gc.dfatd.travel.android;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @Test
    public void freshInstallShowsTheTermsAndLoadsTheCountries() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        TestSupport.waitFor("countries", () -> TravelDatabaseHelper.getAllCountries().size() > 0);
    }

    @Test
    public void secondTestStartsAsANewProcess() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        TestSupport.waitFor("countries", () -> TravelDatabaseHelper.getAllCountries().size() > 0);
    }
}
