/*
 * Shows one settings detail text chosen by an index passed as a string argument. Index 0 loads the
 * English or French terms and conditions from raw resources with tappable links; index 1 shows the
 * welcome title string. Only the terms page sets a title, which onResume reports to analytics as a
 * screen view.
 */
package ca.gc.dfatd.travel.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelApplication;
import ca.gc.dfatd.travel.android.nav.LinkifyHelper;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.RawResourceReader;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;

public class SettingsDetailFragment  extends android.support.v4.app.Fragment {

    private static final String TAG = SettingsDetailFragment.class.getSimpleName();

    /**
     * Argument key for the item index, which is stored as a string rather than an int.
     */
    public static String SETTINGS_GROUP2_INDEX_KEY = "settingsGroup2Index";

    private TextView detailText ;

    protected String title = null;

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.getTravelApplication().fragmentNavigator.enableOptionsMenu(this);


    }

    @Override
    public void onResume() {

        super.onResume();

        // title is set in onActivityCreated, which runs before the first onResume, so the terms
        // page is tracked from its first showing; other indexes leave it null and are not tracked.
        if (title != null) {
            TravelApplication application = (TravelApplication) getActivity().getApplication();
            AnalyticsTracker.trackScreen(application, title);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_detail, container, false);
        detailText = (TextView) view.findViewById(R.id.settings_detail_text);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();

        // Arguments must be set and hold a decimal integer string under the key; parseInt throws
        // on a missing or non-numeric value.
        int itemClicked = Integer.parseInt(extras.getString(SettingsDetailFragment.SETTINGS_GROUP2_INDEX_KEY));

        // Indexes other than 0 and 1 leave the text view as inflated.
        if ( itemClicked == 0) {
            detailText.setMovementMethod(LinkMovementMethod.getInstance());
            String terms;
            // Any locale that is not English gets the French text.
            if(LocaleUtils.isEnglish(getContext())){
                 terms = RawResourceReader.readRawResource(getContext(), R.raw.settings_terms_and_conditions_en);
            }
            else{
                terms = RawResourceReader.readRawResource(getContext(), R.raw.settings_terms_and_conditions_fr);
            }
            // The linked text only responds to taps because LinkMovementMethod was set on the view
            // above.
            CharSequence cs = LinkifyHelper.linkify(terms.toString(), getActivity());

            detailText.setText( cs );
            detailText.setLinksClickable(true);
            detailText.setAutoLinkMask(Linkify.ALL);
            title = "Terms and Conditions";
        }
        else if (itemClicked == 1){
            detailText.setText(getResources().getString(R.string.title_welcome_travel));
        }
    }

}
