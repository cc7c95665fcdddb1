/*
 * Shows the terms and conditions, in English or French, as a dialog that fills the window, then
 * acts on the user's choice. showEula builds the dialog from raw text and uses a title view from
 * createEulaTitle. Accepting records timing and analytics, saves acceptance in the eula
 * preferences and starts OnboardingActivity. Declining or cancelling finishes the calling
 * activity.
 */
package ca.gc.dfatd.travel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.nav.LinkifyHelper;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.RawResourceReader;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

class EulaPrompt {

    private static final String TAG = EulaPrompt.class.getSimpleName();

    private EulaPrompt() {}

    public static void showEula(final Activity activity) {
        final int padding12 = UiUtils.dipToPx(12, activity);

        //read in Eula string text
        CharSequence message;

        // Any locale that LocaleUtils does not report as English gets the French text.
        message = (LocaleUtils.isEnglish(activity)) ?
                RawResourceReader.readRawResource(activity, R.raw.settings_terms_and_conditions_en)
                :RawResourceReader.readRawResource(activity, R.raw.settings_terms_and_conditions_fr);

        TextView tv = createEulaTitle(activity);
        final AlertDialog.Builder bldBuilder;
        // API 23 and up use the Material light alert theme, and older versions use the device
        // default light dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bldBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            bldBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        }
        bldBuilder.setCancelable(true);
        bldBuilder.setCustomTitle(tv);

        TextView messageView = new TextView(activity);
        // The movement method makes the links that LinkifyHelper adds to the text respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(LinkifyHelper.linkify(message.toString(), activity));
        messageView.setLinksClickable(true);
        messageView.setAutoLinkMask(Linkify.ALL);
        messageView.setPadding(padding12, padding12, padding12, padding12);

        bldBuilder.setView(messageView);

        // This is taken when the dialog is built, so the time sent on accept runs from building to
        // the tap. For example, built at 10,000 ms and accepted at 17,500 ms gives 7,500 ms.
        final long startTime = System.currentTimeMillis();
        Locale locale = LocaleUtils.getAppLocale(activity);
        Log.d(TAG, "####locale here "+locale+" "+locale.getLanguage());

        bldBuilder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long endTime = System.currentTimeMillis();
                        long elapsedTime = endTime - startTime;

                        // do tracking here
                        GoogleAnalytics.getInstance(activity.getApplication()).setAppOptOut(false);

                        final String CATEGORY = "Eula Timing";
                        final String VARIABLE = "Time to Accept Agreement";

                        // Analytics opt-out is cleared just above, so these timing, event and
                        // screen calls run with it off.
                        AnalyticsTracker.trackTiming(activity.getApplication(), CATEGORY, VARIABLE, null, elapsedTime);
                        AnalyticsTracker.trackEvent(activity.getApplication(), "EULA", "Grant Permission", null);
                        AnalyticsTracker.trackScreen(activity.getApplication(), "Terms and Conditions");

                        bldBuilder.setCustomTitle(createEulaTitle(activity));
                        // cancel() also runs the cancel listener set below, which finishes the
                        // activity. The preference write and the onboarding start that follow
                        // still run in this handler.
                        dialog.cancel();

                        // Have the user indicate acceptance of the eula so this doesn't trigger again
                        SharedPreferences.Editor editor = activity
                                .getSharedPreferences("eula", Activity.MODE_PRIVATE)
                                .edit();
                        editor.putBoolean("eulaAccepted", true);
                        // apply() writes the flag in the background, and the in-memory preferences
                        // show it at once.
                        editor.apply();

                        // continue with the onboarding activity
                        Intent intent = new Intent(activity, OnboardingActivity.class);
                        // The extra names this class as the source of the onboarding start.
                        intent.putExtra("fromActivity", EulaPrompt.class.getName());
                        activity.startActivity(intent);
                    }
                });

        // button regarding decision to decline Eula
        bldBuilder.setNegativeButton(R.string.decline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close the application
                        activity.finish();
                    }
                });

        // Every cancel finishes the activity, including the cancel() call in the accept handler.
        bldBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.finish();
            }
        });

        AlertDialog dialog = bldBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This overrides the builder's cancelable setting, so back presses and outside touches do
        // not close the dialog and only the buttons do.
        dialog.setCancelable(false);
        int mflags           = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        Window window = dialog.getWindow();
        // Clearing the dim flag, with the zero dimAmount set below, leaves the screen behind
        // undimmed.
        window.clearFlags(mflags);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setLayout(width, width);
        int white = ContextCompat.getColor(activity, R.color.white);

        // A white background on a window sized to the display makes the dialog cover the screen.
        window.setBackgroundDrawable(new ColorDrawable(white));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.FILL;
        params.dimAmount = 0.0f;  // no dimming behind the dialog
        // Before the dialog is shown, the window takes the display's pixel width and height from
        // the metrics.
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        window.setAttributes(params);
        WindowManager.LayoutParams backup = new WindowManager.LayoutParams();
        backup.copyFrom(window.getAttributes());
        backup.width = WindowManager.LayoutParams.MATCH_PARENT;
        backup.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        // After show, the attributes are replaced by a copy whose width and height are
        // MATCH_PARENT. From then on the window is laid out to fill its parent instead of using
        // fixed pixel sizes.
        window.setAttributes(backup);
    }

    /**
     * Builds a centered title view with the eula_title string and 22 sp text. Its equal padding on
     * all sides comes from UiUtils.dipToPx(4, context).
     */
    private static TextView createEulaTitle(final Context context) {
        final int padding4 = UiUtils.dipToPx(4, context);

        TextView tv = new TextView(context);
        tv.setText(R.string.eula_title);
        tv.setPadding(padding4, padding4, padding4, padding4);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);

        return tv;
    }
}
