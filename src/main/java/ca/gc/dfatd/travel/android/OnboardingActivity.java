/*
 * Runs a one-time paged introduction. Unless the stored SHOW_ONBOARDING flag is false, it builds a
 * pager whose pages come from matching image, title and description resource arrays, with one
 * indicator dot per page. Each page change updates the shared currentPage field, the dots, the
 * background colour and which of the next, skip and finish buttons is visible; the next button
 * moves currentPage itself. Skip, finish and the early return all go through finishOnboarding,
 * which clears the flag, opens TravelActivity and closes this screen. The inner adapter reads
 * imageResIds, so that array must be filled before the adapter is attached to the pager.
 */
package ca.gc.dfatd.travel.android;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.utils.PreferenceHelper;

public class OnboardingActivity extends AppCompatActivity {
    private static final String TAG = OnboardingActivity.class.getSimpleName();
    private OnboardingPagerAdapter pagerAdapter;
    private int[] imageResIds;
    private ImageView[] indicators;
    private ViewPager viewPager;
    private ImageButton nextButton;
    private Button skipButton;
    private Button finishButton;

    /**
     * Index of the page on screen. It is written by onPageSelected and by the next button, and
     * read when the pager is first set up so that it opens on page 0.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // The default is true when nothing is stored, so onboarding keeps showing until
        // finishOnboarding saves false.
        boolean showOnboarding = (boolean) PreferenceHelper.getPrefWithDefault(this, "ca.gc.dfatd.travel.android.userinfo.prefs", "SHOW_ONBOARDING", Boolean.class, true);
        if (!showOnboarding) {
            finishOnboarding();
            return;
        }

        // The adapter is created before imageResIds is filled. This works because nothing reads
        // that array until setAdapter is called further down.
        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());

        nextButton = (ImageButton) findViewById(R.id.intro_button_next);
        // On API 21 and lower the chevron drawable is set in code through ContextCompat; later
        // versions keep what the layout supplies.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            nextButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_chevron_right));
        }
        skipButton = (Button) findViewById(R.id.intro_button_skip);
        finishButton = (Button) findViewById(R.id.intro_button_finish);

        LinearLayout layout = (LinearLayout) findViewById(R.id.intro_indicator);
        assert layout != null;

        // Page images come from a resource array; one indicator dot is created per page.
        TypedArray images = getResources().obtainTypedArray(R.array.onboarding_images);
        // Both arrays take their size from the resource array, so the page count, the dot count
        // and the adapter count always agree.
        imageResIds = new int[images.length()];
        indicators = new ImageView[imageResIds.length];
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = new ImageView(this);
            // getResourceId returns -1 for an entry that is not a resource, and that -1 is then
            // used as the page image.
            imageResIds[i] = images.getResourceId(i, -1);

            // The MATCH_PARENT values are replaced at once: each dot gets a fixed square size from
            // indicator_dimension, the same left and right margin, and no vertical margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.width = (int) getResources().getDimension(R.dimen.indicator_dimension);
            params.height = (int) getResources().getDimension(R.dimen.indicator_dimension);
            params.setMargins(
                    (int) getResources().getDimension(R.dimen.indicator_margin),
                    0,
                    (int) getResources().getDimension(R.dimen.indicator_margin),
                    0
            );
            indicators[i].setLayoutParams(params);
            indicators[i].setBackgroundResource(R.drawable.onboarding_indicator_deselected);

            layout.addView(indicators[i]);
        }
        // The ids have already been copied into imageResIds, so the TypedArray can be released
        // here.
        images.recycle();

        viewPager = (ViewPager) findViewById(R.id.container);
        assert viewPager != null;
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        // The page listener is attached only below, so the first dot has to be marked selected by
        // this direct call.
        updateIndicators(currentPage);

        // Page colours cycle by index modulo three. A fourth page would reuse onboarding_1.
        final int colors[] = new int[]{
                ContextCompat.getColor(this, R.color.onboarding_1),
                ContextCompat.getColor(this, R.color.onboarding_2),
                ContextCompat.getColor(this, R.color.onboarding_3)
        };
        final ArgbEvaluator evaluator = new ArgbEvaluator();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blends from the current page's colour toward the next page's colour by the swipe
                // fraction. For example, position 1 at offset 0.5 gives the midpoint of
                // onboarding_2 and onboarding_3; from the third page the next colour wraps to
                // colors[0].
                int colorUpdate = (Integer) evaluator.evaluate(positionOffset, colors[position % colors.length], colors[(position + 1) % colors.length]);
                viewPager.setBackgroundColor(colorUpdate);
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateIndicators(currentPage);
                // Sets the exact page colour so that no blended value is left once the page
                // settles.
                viewPager.setBackgroundColor(colors[position % colors.length]);
                // On the last page only finish is shown, and next and skip are hidden, so finish
                // is the only button left to leave from there.
                boolean isLastItem = (position == (indicators.length - 1));
                nextButton.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
                finishButton.setVisibility(isLastItem ? View.VISIBLE : View.GONE);
                skipButton.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smooth scroll then fires onPageSelected, which stores the same index again
                // and refreshes the dots and buttons.
                currentPage += 1;
                viewPager.setCurrentItem(currentPage, true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnboarding();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnboarding();
            }
        });
    }

    /**
     * Saving false first means any later start of this activity passes straight through here. The
     * intent carries this class name under fromActivity, and finish takes onboarding off the back
     * stack.
     */
    private void finishOnboarding() {
        PreferenceHelper.putPref(this, "ca.gc.dfatd.travel.android.userinfo.prefs", "SHOW_ONBOARDING", false);
        Intent intent = new Intent(this, TravelActivity.class);
        intent.putExtra("fromActivity", OnboardingActivity.class.getName());
        startActivity(intent);
        finish();
    }

    /**
     * Only the dot whose index equals page is marked selected. A page outside 0 to length-1 leaves
     * every dot deselected.
     */
    private void updateIndicators(int page) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(i == page ? R.drawable.onboarding_indicator_selected : R.drawable.onboarding_indicator_deselected);
        }
    }

    /**
     * Not static, so it can read the activity's imageResIds and resources. Its page count follows
     * imageResIds.
     */
    public final class OnboardingPagerAdapter extends FragmentPagerAdapter {

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Titles and descriptions are looked up with the same position. Those string arrays
         * therefore need at least as many entries as onboarding_images, or this throws
         * ArrayIndexOutOfBoundsException.
         */
        @Override
        public final Fragment getItem(int position) {
            return OnboardingPageFragment.newInstance(
                    imageResIds[position],
                    getResources().getStringArray(R.array.onboarding_title)[position],
                    getResources().getStringArray(R.array.onboarding_description)[position]);
        }

        @Override
        public final int getCount() {
            return imageResIds.length;
        }
    }

    /**
     * Shows a single onboarding page: image, title and description.
     */
    public static final class OnboardingPageFragment extends Fragment {

        /**
         * The values go into the arguments Bundle rather than into fields, so the fragment
         * framework can hand them back when it recreates the fragment.
         */
        public static OnboardingPageFragment newInstance(int imageResId, String title, String description) {
            OnboardingPageFragment fragment = new OnboardingPageFragment();
            Bundle args = new Bundle();
            args.putInt("page_image", imageResId);
            args.putString("page_title", title);
            args.putString("page_description", description);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);
            ImageView pageImage = (ImageView) rootView.findViewById(R.id.page_image);
            TextView pageTitle = (TextView) rootView.findViewById(R.id.page_title);
            TextView pageDescription = (TextView) rootView.findViewById(R.id.page_description);
            // Reads the keys written by newInstance; the key strings here must match the ones used
            // there.
            pageImage.setImageResource(getArguments().getInt("page_image"));
            pageTitle.setText(getArguments().getString("page_title"));
            pageDescription.setText(getArguments().getString("page_description"));
            return rootView;
        }
    }
}
